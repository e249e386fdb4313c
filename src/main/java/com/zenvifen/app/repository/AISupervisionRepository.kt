/*
 * Creates AI supervision question conversations tied to a source message and reads back their
 * message history. Both calls send the session's user id as text and parse the raw body with
 * org.json. They require a code of 200 and take the payload from "result", else "data". The
 * firstString helper accepts several possible key names for each field.
 */
package com.zenvifen.app.repository

import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.AISupervisionApiService
import com.zenvifen.app.network.APIDomain
import com.zenvifen.app.network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AISupervisionRepository {

    /**
     * A custom getter, so a new service is created on every access rather than cached.
     */
    private val api: AISupervisionApiService
        get() = ApiClient.retrofit(APIDomain.AI).create(AISupervisionApiService::class.java)

    suspend fun addQuestionConversation(
        sourceMsgId: Int,
        visitUserId: Int? = null,
        title: String? = null
    ): Result<SupervisionConversation> = runCatching {
        // The user id is sent as a string in the JSON body.
        val userId = UserSessionManager.apiUserId.toString()
        val body = JSONObject().apply {
            put("userId", userId)
            put("sourceMsgId", sourceMsgId)
            // Optional fields are only added when present, and a blank or whitespace-only title is
            // left out.
            visitUserId?.let { put("visitUserId", it) }
            title?.trim()?.takeIf { it.isNotEmpty() }?.let { put("title", it) }
        }.toString().toRequestBody("application/json".toMediaType())

        val resp = api.addQuestionConversation(body)
        val raw = resp.body()?.string() ?: throw Exception("空响应")
        val root = JSONObject(raw)
        // A missing code defaults to -1, so a reply without one counts as a failure.
        if (root.optInt("code", -1) != 200) {
            throw Exception(root.optString("message", "创建会话失败"))
        }
        val result = root.optJSONObject("result") ?: root.optJSONObject("data") ?: throw Exception("无会话数据")
        // The id is taken from whichever of these keys has a value first, so "id" wins over
        // "chatId".
        val chatId = result.firstString("id", "chatId", "conversationId") ?: throw Exception("缺少会话 id")
        // A missing state gives -1 from optInt, which becomes null, as does any negative value.
        val stateVal = result.optInt("state", -1).takeIf { it >= 0 }
        SupervisionConversation(chatId = chatId, state = stateVal)
    }

    suspend fun fetchQuestionMessages(
        sourceMsgId: Int,
        chatId: String? = null
    ): Result<List<SupervisionHistoryMessage>> = runCatching {
        val userId = UserSessionManager.apiUserId.toString()
        val resp = api.fetchQuestionMessages(userId, sourceMsgId, chatId)
        val raw = resp.body()?.string() ?: throw Exception("空响应")
        val root = JSONObject(raw)
        if (root.optInt("code", -1) != 200) {
            throw Exception(root.optString("message", "查询消息失败"))
        }
        // Unlike creation, a reply with no payload or no msgList yields an empty list rather than
        // an error.
        val result = root.optJSONObject("result") ?: root.optJSONObject("data") ?: return@runCatching emptyList()
        // Used as the chat id for messages that lack their own, and becomes an empty string if the
        // payload has none.
        val cid = result.firstString("id", "chatId", "conversationId") ?: ""
        val arr = result.optJSONArray("msgList") ?: return@runCatching emptyList()
        buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val chat = obj.firstString("chatId") ?: cid
                val role = obj.firstString("role") ?: ""
                val msg = obj.firstString("msg", "message", "content", "text") ?: ""
                // Blank messages are dropped and the rest are stored trimmed.
                if (msg.isNotBlank()) add(SupervisionHistoryMessage(chat, role, msg.trim()))
            }
        }
    }

    /**
     * Returns the first key whose value is a non-blank string, trimmed, or a number in text form;
     * null if none match.
     */
    private fun JSONObject.firstString(vararg keys: String): String? {
        for (k in keys) {
            optString(k, "").trim().takeIf { it.isNotEmpty() }?.let { return it }
            opt(k)?.let { v -> if (v is Number) return v.toString() }
        }
        return null
    }
}
