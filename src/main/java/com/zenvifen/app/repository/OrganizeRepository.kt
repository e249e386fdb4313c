/*
 * Manages a signed-in user's folders and the "iot" conversation records filed under them, through
 * the service created for the AI domain. Each public suspend method reads the session user id,
 * checks its input, calls the service and wraps any thrown error in a Result through runCatching,
 * so callers never see exceptions. Writes pass their response to ensureCode200, which checks the
 * HTTP status and then the JSON "code" envelope. Reads parse the raw body with the org.json
 * helpers in the companion, which need no instance. The only shared input is the session user id;
 * the class keeps no state of its own.
 */
package com.zenvifen.app.repository

import com.zenvifen.app.data.model.OrganizeFolderRecord
import com.zenvifen.app.data.model.VisitUserAddRequest
import com.zenvifen.app.data.model.VisitUserDismissRequest
import com.zenvifen.app.data.model.VisitUserFolderItem
import com.zenvifen.app.data.model.VisitUserUpdateRequest
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.APIDomain
import com.zenvifen.app.network.ApiClient
import com.zenvifen.app.network.OrganizeAiApiService
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

class OrganizeRepository {

    /**
     * The getter runs on every access, so each call asks ApiClient for a service again; nothing is
     * cached in this class.
     */
    private val api: OrganizeAiApiService
        get() = ApiClient.retrofit(APIDomain.AI).create(OrganizeAiApiService::class.java)

    suspend fun fetchFolders(
        visitName: String?,
        page: Int,
        limit: Int,
    ): Result<List<VisitUserFolderItem>> =
        runCatching {
            val uid = UserSessionManager.apiUserId
            // Whitespace-only input is dropped so the query carries no name filter: "  " trims to
            // "", then takeIf yields null.
            val name = visitName?.trim().takeIf { it.isNullOrEmpty().not() }
            val resp = api.visitUserQuery(uid, page, limit, name)
            // The body can be read only once, so it is read here before the status check; Retrofit
            // leaves body() null on an HTTP error, which makes raw "".
            val raw = resp.body()?.string().orEmpty()
            if (!resp.isSuccessful) {
                error("网络错误(${resp.code()})")
            }
            // A null from the parser (bad JSON, non-200 code or no list found) becomes a failure,
            // while an empty list is still a success.
            parseFolderItems(raw) ?: error("数据解析失败")
        }

    suspend fun addFolder(name: String): Result<Unit> =
        runCatching {
            val uid = UserSessionManager.apiUserId
            // A user id of zero or below is treated as not signed in, and no request is sent.
            if (uid <= 0) error("请先登录")
            val n = name.trim()
            if (n.isEmpty()) error("文件夹名为空")
            // The add and update requests carry the user id as a string, while the dismiss request
            // passes it as a number.
            ensureCode200(api.visitUserAdd(VisitUserAddRequest(visitName = n, userId = uid.toString())))
        }

    suspend fun updateFolder(visitUserId: Int, name: String): Result<Unit> =
        runCatching {
            val uid = UserSessionManager.apiUserId
            if (uid <= 0) error("请先登录")
            val n = name.trim()
            if (n.isEmpty()) error("文件夹名为空")
            if (visitUserId <= 0) error("无效的文件夹")
            ensureCode200(
                api.visitUserUpdate(
                    VisitUserUpdateRequest(visitName = n, userId = uid.toString(), visitUserId = visitUserId),
                ),
            )
        }

    suspend fun dismissFolder(visitUserId: Int): Result<Unit> =
        runCatching {
            val uid = UserSessionManager.apiUserId
            if (uid <= 0) error("请先登录")
            if (visitUserId <= 0) error("无效的文件夹")
            ensureCode200(api.visitUserDismiss(VisitUserDismissRequest(visitUserId = visitUserId, userId = uid)))
        }

    suspend fun fetchFolderRecords(
        visitUserId: Int,
        page: Int,
        limit: Int,
    ): Result<List<OrganizeFolderRecord>> =
        runCatching {
            val uid = UserSessionManager.apiUserId
            // msgType is fixed to "iot", so only that message type is listed for the folder.
            val resp = api.wxConversationPage(uid, page, limit, msgType = "iot", visitUserId = visitUserId)
            val raw = resp.body()?.string().orEmpty()
            if (!resp.isSuccessful) {
                error("网络错误(${resp.code()})")
            }
            // Unlike fetchFolders, a malformed or non-200 body yields an empty list and still
            // counts as success.
            parseWxPageRecords(raw)
        }

    /** 将会话移出文件夹：`visitUserId` 为 JSON null */
    suspend fun rebindRemoveFromFolder(conversationId: String): Result<Unit> =
        runCatching {
            val uid = UserSessionManager.apiUserId
            if (uid <= 0) error("请先登录")
            val id = conversationId.trim()
            if (id.isEmpty()) error("会话ID为空")
            // The body is built by hand because org.json drops a key that is put with a Kotlin
            // null; JSONObject.NULL keeps "visitUserId": null in the output.
            val json =
                JSONObject()
                    .put("id", id)
                    .put("userId", uid)
                    .put("visitUserId", JSONObject.NULL)
            val body = json.toString().toRequestBody(JSON_MEDIA)
            ensureCode200(api.rebindVisitUser(body))
        }

    /**
     * Passes when the HTTP status is 2xx and the body is either blank or has code 200; otherwise
     * it throws. For example, {"code":500,"message":"busy"} fails with "busy", and unparseable
     * text gets code -1 and fails with the raw text itself as the message.
     */
    private fun ensureCode200(response: Response<ResponseBody>) {
        val raw = response.body()?.string().orEmpty()
        if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
        if (raw.isNotBlank()) {
            val obj =
                runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
            // A code that Gson cannot read as an int throws here; the caller's runCatching turns
            // that into a failure as well.
            val code = obj?.get("code")?.asInt ?: -1
            if (code != 200) {
                val msg = obj?.get("message")?.asString ?: raw
                error(msg)
            }
        }
    }

    companion object {
        private val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()

        fun parseFolderItems(raw: String): List<VisitUserFolderItem>? {
            val root =
                try {
                    JSONObject(raw)
                } catch (_: Exception) {
                    return null
                }
            // optInt gives 0 when "code" is missing or not numeric, so such bodies are rejected.
            val code = root.optInt("code")
            if (code != 200) return null
            val resultAny = root.opt("result") ?: return null
            // The result may be the array itself or an object that holds it under "list" or
            // "rows"; "list" is checked first, and any other shape returns null.
            val arr: JSONArray =
                when (resultAny) {
                    is JSONArray -> resultAny
                    is JSONObject -> when {
                        resultAny.has("list") -> resultAny.optJSONArray("list")
                        resultAny.has("rows") -> resultAny.optJSONArray("rows")
                        else -> null
                    }
                    else -> null
                } ?: return null
            val out = ArrayList<VisitUserFolderItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The first non-blank name among these alias keys wins; a JSON null counts as
                // absent. Rows with no name are skipped.
                val nm =
                    listOf(
                        "visitName",
                        "name",
                        "visitUserName",
                        "title",
                        "folderName",
                    ).map { if (o.isNull(it)) "" else o.optString(it) }
                        .firstOrNull { it.isNotBlank() }?.trim() ?: continue
                // Prefers "id" and falls back to "visitUserId"; the folder id stays null when
                // neither key holds a usable integer.
                val id = jsonInt(o, "id") ?: jsonInt(o, "visitUserId")
                val cnt = jsonInt(o, "iotConversationCount")
                out.add(VisitUserFolderItem(visitUserId = id, title = nm, fileCount = cnt))
            }
            return out
        }

        /** 避免把 "null" 当成真实内容。 */
        private fun safeOptString(obj: JSONObject, key: String): String? {
            if (obj.has(key).not() || obj.isNull(key)) return null
            val v = obj.optString(key, "").trim()
            if (v.isEmpty() || v == "null") return null
            return v
        }

        /** 优先最后一条 msgList，再 content，再 summary。 */
        private fun bodyTextFromRow(row: JSONObject): String {
            val arr = row.optJSONArray("msgList")
            if (arr != null && arr.length() > 0) {
                // Only the last msgList entry is checked; if its message is blank or "null", the
                // method moves on to content without looking at earlier entries.
                val last = arr.optJSONObject(arr.length() - 1)
                val msg = last?.optString("message")?.trim().orEmpty()
                if (msg.isNotEmpty() && msg != "null") return msg
            }
            val content = row.optString("content", "").trim()
            if (content.isNotEmpty() && content != "null") return content
            // Returns "" when msgList, content and summary all give nothing usable.
            return row.optString("summary", "").trim().let { if (it == "null") "" else it }
        }

        fun parseWxPageRecords(raw: String): List<OrganizeFolderRecord> {
            val root =
                try {
                    JSONObject(raw)
                } catch (_: Exception) {
                    return emptyList()
                }
            // Any mismatch in the envelope (a code other than 200, or a missing result or rows)
            // gives an empty list rather than an error.
            if (root.optInt("code") != 200) return emptyList()
            val result = root.optJSONObject("result") ?: return emptyList()
            val rows = result.optJSONArray("rows") ?: return emptyList()
            val out = ArrayList<OrganizeFolderRecord>()
            for (i in 0 until rows.length()) {
                val o = rows.optJSONObject(i) ?: continue
                val cid = safeOptString(o, "id")
                // The message id comes from the first msgList entry, while bodyTextFromRow takes
                // its text from the last one.
                val midFromMsg =
                    o.optJSONArray("msgList")?.takeIf { it.length() > 0 }
                        ?.optJSONObject(0)
                        ?.let { safeOptString(it, "id") }
                // When the first message has no usable id, the record falls back to the
                // conversation id, so messageId can equal conversationId or be null.
                val recordId = midFromMsg ?: cid
                val sessionId = safeOptString(o, "sessionId")
                var title = o.optString("title", "")
                if (title == "null") title = ""
                val display = bodyTextFromRow(o)
                var vn = o.optString("visitUserName", "")
                if (vn == "null") vn = ""
                vn = vn.trim()
                // A blank or "null" visitUserName is replaced by a fixed default category label,
                // so category is never empty.
                if (vn.isEmpty()) vn = "未分类"
                // createTime wins over updateTime; when both are blank the time is "".
                val ts =
                    listOf(o.optString("createTime"), o.optString("updateTime"))
                        .firstOrNull { it.isNotBlank() }
                        .orEmpty()
                out.add(
                    OrganizeFolderRecord(
                        conversationId = cid,
                        messageId = recordId,
                        sessionId = sessionId,
                        title = title,
                        body = display,
                        category = vn,
                        time = ts,
                    ),
                )
            }
            return out
        }

        /**
         * Accepts Int, Long (narrowed with toInt) and numeric strings; "12" gives 12, while "abc",
         * a decimal or a nested value gives null.
         */
        private fun jsonInt(row: JSONObject, key: String): Int? {
            if (!row.has(key) || row.isNull(key)) return null
            val v = row.get(key)
            return when (v) {
                is Int -> v
                is Long -> v.toInt()
                is String -> v.toIntOrNull()
                else -> null
            }
        }
    }
}
