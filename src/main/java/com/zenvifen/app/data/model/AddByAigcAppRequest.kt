package com.zenvifen.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 将市场智能体添加到当前用户：POST api/userConfig/addByAigcApp。
 * id is the market item's id as a string; userId goes out as a JSON number.
 */
data class AddByAigcAppRequest(
    @SerializedName("id") val id: String,
    @SerializedName("userId") val userId: Int
)
