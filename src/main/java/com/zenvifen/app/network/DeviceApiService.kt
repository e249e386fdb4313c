package com.zenvifen.app.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 设备相关 API。
 * 认证信息由 [ApiClient] 的 OkHttp 拦截器统一注入。
 */
interface DeviceApiService {

    /** 绑定设备 POST /api/device/wx/add */
    @POST("api/device/wx/add")
    suspend fun bindDevice(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ResponseBody>

    /** 解绑设备 POST /api/device/wx/delete */
    @POST("api/device/wx/delete")
    suspend fun unbindDevice(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ResponseBody>

    /** 更新用户配置 POST /api/device/wx/updateUserConfig */
    @POST("api/device/wx/updateUserConfig")
    suspend fun updateUserConfig(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ResponseBody>

    /** 删除用户配置 POST /api/userConfig/delete */
    @POST("api/userConfig/delete")
    suspend fun deleteUserConfig(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ResponseBody>

    /** 绑定信息分组 GET /api/device/wx/bindInfoGroup?userId=&userConfigId= */
    @GET("api/device/wx/bindInfoGroup")
    suspend fun fetchBindInfoGroup(
        @Query("userId") userId: Int,
        @Query("userConfigId") userConfigId: Int? = null,
    ): Response<ResponseBody>

    /** 智能整理状态查询 GET /api/user/smartAnalysisStatus?userId= */
    @GET("api/user/smartAnalysisStatus")
    suspend fun fetchSmartAnalysisStatus(
        @Query("userId") userId: Int,
    ): Response<ResponseBody>

    /** 查询用户配置 GET /api/userConfig/query?userId= */
    @GET("api/userConfig/query")
    suspend fun fetchAgentConfigs(
        @Query("userId") userId: Int,
    ): Response<ResponseBody>

    /** 智能整理开关 POST /api/userConfig/update */
    @POST("api/userConfig/update")
    suspend fun updateSmartAnalysis(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ResponseBody>
}
