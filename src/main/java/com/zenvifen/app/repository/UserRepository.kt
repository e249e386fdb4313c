/*
 * Wraps the user and quota HTTP calls: sending an SMS captcha, logging in by SMS, fetching and
 * updating the user profile, and reading the AI quota balance. Each method reads the raw body as a
 * JSON object and treats any top-level code other than 200 as a failure carrying the server's
 * message. Every method runs inside runCatching, so network, parsing and business errors come back
 * as a failed Result rather than being thrown. Login stores the session in UserSessionManager. The
 * profile fetch and update read the token and userId from there, so they only succeed after a
 * login.
 */
package com.zenvifen.app.repository

import com.zenvifen.app.data.model.AIQuotaBalanceResult
import com.zenvifen.app.data.model.LoginBySmsRequest
import com.zenvifen.app.data.model.RegisterLoginData
import com.zenvifen.app.data.model.SendSmsCaptchaRequest
import com.zenvifen.app.data.model.UpdateUserProfileRequest
import com.zenvifen.app.data.model.UserInfo
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.AIQuotaApiService
import com.zenvifen.app.network.APIDomain
import com.zenvifen.app.network.ApiClient
import com.zenvifen.app.network.UserApiService
import com.google.gson.Gson
import com.google.gson.JsonObject

class UserRepository {
    /**
     * One Gson serves both for parsing whole bodies and for mapping the data or result element
     * onto model classes.
     */
    private val gson = Gson()

    companion object {
        /** 为 true 时可从发短信接口的 data.code 自动填入验证码 */
        const val AUTO_FILL_SMS_CAPTCHA_FROM_RESPONSE = true
    }

    /**
     * A new service proxy is created from the IOT-domain Retrofit on every call, not kept in a
     * field.
     */
    private fun getIotService(): UserApiService =
        ApiClient.retrofit(APIDomain.IOT).create(UserApiService::class.java)

    private fun getAiQuotaService(): AIQuotaApiService =
        ApiClient.retrofit(APIDomain.AI).create(AIQuotaApiService::class.java)

    /**
     * 发送短信验证码。成功时返回 data.code（没有时为 null）。
     */
    suspend fun sendSmsCaptcha(phone: String): Result<String?> = runCatching {
        val resp = getIotService().sendSmsCaptcha(SendSmsCaptchaRequest(phone))
        // For a non-2xx HTTP status, Retrofit's body() is null, so the call fails with the
        // empty-response error rather than a server message.
        val root = parseBodyAsJson(resp.body()?.string())
        // A missing code becomes -1 and so fails; for example, {"code":500,"message":"busy"} fails
        // with "busy", and {"code":500} fails with the code-500 fallback text.
        val businessCode = root.get("code")?.asInt ?: -1
        if (businessCode != 200) {
            throw IllegalStateException(root.get("message")?.asString ?: "请求失败(code: $businessCode)")
        }
        val dataObj = root.getAsJsonObject("data")
        // Returns null when data or its code is absent, JSON null or not a primitive, and a
        // numeric code such as 1234 comes back as "1234".
        dataObj?.takeIf { it.has("code") && !it.get("code").isJsonNull }
            ?.get("code")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
    }

    /**
     * 短信验证码登录。成功后写入 UserSessionManager。
     */
    suspend fun loginBySms(phone: String, code: String): Result<RegisterLoginData> = runCatching {
        val resp = getIotService().loginBySms(LoginBySmsRequest(phone, code))
        val root = parseBodyAsJson(resp.body()?.string())
        val businessCode = root.get("code")?.asInt ?: -1
        if (businessCode != 200) {
            throw IllegalStateException(root.get("message")?.asString ?: "请求失败(code: $businessCode)")
        }
        val dataElement = root.get("data") ?: throw IllegalStateException("响应缺少 data")
        val data = gson.fromJson(dataElement, RegisterLoginData::class.java)
        // The session and last phone are written only after the data element has been parsed, so a
        // failed login leaves the stored session unchanged.
        UserSessionManager.saveLogin(data)
        UserSessionManager.setLastLoginPhone(phone)
        data
    }

    /**
     * 根据已保存的 userId 拉取最新用户信息。需已登录（存在有效 userId）。
     */
    suspend fun fetchUserByUserId(): Result<UserInfo> = runCatching {
        val userId = UserSessionManager.apiUserId
        // These checks run before any request, so a caller with no session fails without a network
        // call.
        if (!UserSessionManager.hasToken || userId <= 0) {
            throw IllegalStateException("请先登录")
        }
        val resp = getIotService().getByUserId(userId)
        val root = parseBodyAsJson(resp.body()?.string())
        val businessCode = root.get("code")?.asInt ?: -1
        if (businessCode != 200) {
            throw IllegalStateException(root.get("message")?.asString ?: "请求失败(code: $businessCode)")
        }
        val dataElement = root.get("data") ?: throw IllegalStateException("响应缺少 data")
        gson.fromJson(dataElement, UserInfo::class.java)
    }

    /**
     * 查询算力点余额，调用成功后返回 [AIQuotaBalanceResult]（result 为空时为 null）。
     * 调用参数为当前userId（String类型）。
     */
    suspend fun fetchQuotaBalance(): Result<AIQuotaBalanceResult?> = runCatching {
        val userId = UserSessionManager.apiUserId
        // The numeric userId is sent as decimal text, so 42 becomes "42".
        val resp = getAiQuotaService().fetchQuotaBalance(userId.toString())
        val root = parseBodyAsJson(resp.body()?.string())
        val businessCode = root.get("code")?.asInt ?: -1
        if (businessCode != 200) {
            throw IllegalStateException(root.get("message")?.asString ?: "请求失败(code: $businessCode)")
        }
        // This endpoint puts its payload under result, not data; an absent or null result counts
        // as success with a null value.
        val resultElement = root.get("result")
        if (resultElement == null || resultElement.isJsonNull) {
            null
        } else {
            gson.fromJson(resultElement, AIQuotaBalanceResult::class.java)
        }
    }

    /**
     * 修改用户基础资料（名称）。
     */
    suspend fun updateUserProfile(name: String): Result<Unit> = runCatching {
        val userId = UserSessionManager.apiUserId
        if (!UserSessionManager.hasToken || userId <= 0) {
            throw IllegalStateException("请先登录")
        }
        // The phone number, email and avatar are copied from the cached user, or sent as empty
        // strings when none is cached, so only the name is taken from the caller.
        val current = UserSessionManager.currentUser
        val req = UpdateUserProfileRequest(
            userId,
            name,
            current?.tel.orEmpty(),
            current?.email.orEmpty(),
            current?.avatar.orEmpty()
        )
        val resp = getIotService().updateUserProfile(req)
        val root = parseBodyAsJson(resp.body()?.string())
        val businessCode = root.get("code")?.asInt ?: -1
        // Only the business code is checked; any returned data is ignored, and the cached user in
        // the session is not updated here.
        if (businessCode != 200) {
            throw IllegalStateException(root.get("message")?.asString ?: "请求失败(code: $businessCode)")
        }
    }

    private fun parseBodyAsJson(raw: String?): JsonObject {
        // A null or whitespace-only body fails here, and a body that is not a JSON object fails
        // inside Gson.
        if (raw.isNullOrBlank()) throw IllegalStateException("响应为空")
        return gson.fromJson(raw, JsonObject::class.java)
    }
}
