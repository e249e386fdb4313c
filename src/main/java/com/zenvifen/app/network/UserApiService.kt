package com.zenvifen.app.network

import com.zenvifen.app.data.model.LoginBySmsRequest
import com.zenvifen.app.data.model.SendSmsCaptchaRequest
import com.zenvifen.app.data.model.UpdateUserProfileRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 路径为相对路径，由 [ApiClient] 按 [APIDomain] 的 baseUrl 拼完整 URL。
 */
interface UserApiService {

    /** 短信验证码登录 */
    @POST("api/user/app/loginBySms")
    suspend fun loginBySms(@Body request: LoginBySmsRequest): Response<ResponseBody>

    /** 发送短信验证码 */
    @POST("api/user/sendSmsCaptcha")
    suspend fun sendSmsCaptcha(@Body request: SendSmsCaptchaRequest): Response<ResponseBody>

    /** 更新用户信息 */
    @POST("api/user/update")
    suspend fun updateUserProfile(@Body request: UpdateUserProfileRequest): Response<ResponseBody>

    /** 获取用户信息 */
    @GET("api/user/getByUserId")
    suspend fun getByUserId(@Query("userId") userId: Int): Response<ResponseBody>
}
