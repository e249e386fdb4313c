package com.zenvifen.app.data.model

/** 发送短信验证码请求。 */
data class SendSmsCaptchaRequest(val phone: String)
