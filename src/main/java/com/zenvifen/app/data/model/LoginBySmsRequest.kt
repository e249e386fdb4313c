package com.zenvifen.app.data.model

/**
 * 短信验证码登录请求
 */
data class LoginBySmsRequest(
    val phone: String,
    val code: String
)
