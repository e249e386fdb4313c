package com.zenvifen.app.data.model

import com.google.gson.annotations.SerializedName

/** 注册接口 data：含 token、tokenType、expiration 与 user。 */
data class RegisterLoginData(
    val token: String?,
    @SerializedName("tokenType") val tokenType: String?,
    val expiration: Int?,
    val user: UserInfo?,
)
