package com.zenvifen.app.data.model

/** 更新用户资料请求。 */
data class UpdateUserProfileRequest(
    val userId: Int,
    val name: String,
    val tel: String,
    val email: String,
    val avatar: String,
)
