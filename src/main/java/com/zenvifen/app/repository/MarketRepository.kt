/*
 * Fetches the agent market list and adds a market item for the signed-in user through the IOT
 * domain API. Both calls return Result, and they turn HTTP errors or a business code other than
 * 200 into IllegalStateException. That exception carries the server message when one exists.
 */
package com.zenvifen.app.repository

import com.zenvifen.app.data.model.AddByAigcAppRequest
import com.zenvifen.app.data.model.MarketAgentItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.APIDomain
import com.zenvifen.app.network.AgentMarketApiService
import com.zenvifen.app.network.ApiClient
import com.google.gson.JsonParser

class MarketRepository {
    /**
     * The getter builds a fresh service each time it is read.
     */
    private val api: AgentMarketApiService get() = ApiClient.retrofit(APIDomain.IOT).create(AgentMarketApiService::class.java)

    suspend fun fetchMarketList(
        page: Int,
        limit: Int,
        name: String?,
        type: String?
    ): Result<List<MarketAgentItem>> = runCatching {
        val userId = UserSessionManager.apiUserId
        // Blank or whitespace-only filters are sent as null instead of empty strings.
        val nameQ = name?.trim()?.ifEmpty { null }
        val typeQ = type?.trim()?.ifEmpty { null }
        val resp = api.queryMarket(
            page,
            page,
            limit,
            userId,
            nameQ,
            typeQ
        )
        if (!resp.isSuccessful) {
            throw IllegalStateException("网络错误(${resp.code()})")
        }
        val body = resp.body() ?: throw IllegalStateException("空响应")
        if (body.code != 200) {
            throw IllegalStateException(body.message ?: "请求失败")
        }
        // A missing data object or list gives an empty list.
        body.data?.list ?: emptyList()
    }

    /** 成功：code==200；失败：HTTP 错误或业务 code 非 200 时抛出。 */
    suspend fun addByAigcApp(id: String): Result<Unit> = runCatching {
        val userId = UserSessionManager.apiUserId
        // The login check runs before any request, so a token-less session or a user id of 0 fails
        // at once.
        if (!UserSessionManager.hasToken || userId <= 0) {
            throw IllegalStateException("请先登录")
        }
        val resp = api.addByAigcApp(AddByAigcAppRequest(id, userId))
        // The body is read before the status check and becomes "" if absent.
        val raw = resp.body()?.string().orEmpty()
        if (!resp.isSuccessful) {
            throw IllegalStateException("网络错误(${resp.code()})")
        }
        // An empty body on a successful HTTP status counts as success.
        if (raw.isNotBlank()) {
            val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
            // If parsing fails or there is no code, -1 is used, and the error message falls back
            // to the raw body text.
            val code = root?.get("code")?.asInt ?: -1
            if (code != 200) {
                val msg = root?.get("message")?.asString ?: raw
                throw IllegalStateException(msg)
            }
        }
        Unit
    }
}
