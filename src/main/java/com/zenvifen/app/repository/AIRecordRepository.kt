/*
 * Reads and updates conversation records, visit-user folders, IoT session transcripts, processing
 * status, chapter analysis and mind maps through two Retrofit services, and maps their JSON
 * envelopes to app models. Each public suspend method takes the user id from UserSessionManager,
 * calls one endpoint, reads the raw body as text and passes it to a parser in the companion
 * object. Everything runs inside runCatching, so any error() or parse exception reaches the caller
 * as a failed Result. The parsers treat an envelope "code" of 200 as success and otherwise raise
 * the server's "message" or a fixed fallback text.
 */
package com.zenvifen.app.repository

import com.zenvifen.app.data.model.AIRecordItem
import com.zenvifen.app.data.model.IotSessionAnalysisPayload
import com.zenvifen.app.data.model.IotSessionMindMapJobStatus
import com.zenvifen.app.data.model.IotSessionMindMapResponse
import com.zenvifen.app.data.model.IotWxDetailResult
import com.zenvifen.app.data.model.IotWxDetailSegment
import com.zenvifen.app.data.model.IotWxProcessingStatus
import com.zenvifen.app.data.model.SessionAnalysisChapterItem
import com.zenvifen.app.data.model.UserJwAppItem
import com.zenvifen.app.data.model.VisitUserFolderItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.AIRecordApiService
import com.zenvifen.app.network.APIDomain
import com.zenvifen.app.network.ApiClient
import com.zenvifen.app.network.IotMessageApiService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AIRecordRepository {
    /**
     * A getter, not a stored value: each access asks ApiClient for the AI-domain Retrofit instance
     * and creates a new service proxy from it.
     */
    private val aiApi: AIRecordApiService
        get() = ApiClient.retrofit(APIDomain.AI).create(AIRecordApiService::class.java)
    /**
     * Same pattern as aiApi, but against the IOT domain. The wx, processing-status, analysis,
     * mind-map and config calls go here.
     */
    private val iotApi: IotMessageApiService
        get() = ApiClient.retrofit(APIDomain.IOT).create(IotMessageApiService::class.java)

    /**
     * The export endpoint answers in one of two shapes: a JSON envelope whose result is a download
     * URL, or the file itself. The Content-Disposition header is kept so the caller can pick a
     * file name from it.
     */
    sealed class ExportResult {
        data class Url(val url: String) : ExportResult()
        data class FileBytes(val bytes: ByteArray, val contentDisposition: String?) : ExportResult()
    }

    suspend fun fetchRecords(
        page: Int,
        limit: Int,
        appType: String?,
        keyword: String?,
        visitUserId: Int?,
    ): Result<List<AIRecordItem>> = runCatching {
        val userId = UserSessionManager.apiUserId
        // page and limit are passed through as given. The fixed "iot" argument sits between limit
        // and the optional filters.
        val response = aiApi.wxPage(userId, page, limit, "iot", appType, keyword, visitUserId)
        // The body is read before the status check. For a non-2xx response Retrofit leaves body()
        // null, so raw is empty by the time error() runs.
        val raw = response.body()?.string().orEmpty()
        if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
        // An envelope code other than 200, or a body that is not JSON, is an error rather than an
        // empty list.
        val root = runCatching { JSONObject(raw) }.getOrNull()
        // If the JSON fails to parse, root is null and the comparison is null != 200, so the raw
        // text itself becomes the message. parseRecords then parses the same text a second time.
        if (root?.optInt("code") != 200) error(root?.optString("message") ?: raw)
        parseRecords(raw)
    }

    suspend fun fetchFolders(): Result<List<VisitUserFolderItem>> = runCatching {
        val userId = UserSessionManager.apiUserId
        // Fixed to page 1 with a limit of 200, so at most the first 200 folders are returned.
        val response = aiApi.visitUserQuery(userId, 1, 200)
        val raw = response.body()?.string().orEmpty()
        if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
        // A null from the folder parser becomes an empty list rather than a failure.
        OrganizeRepository.parseFolderItems(raw) ?: emptyList()
    }

    suspend fun deleteChatRecord(conversationId: String): Result<Unit> = runCatching {
        val body = JSONObject().put("id", conversationId).toString()
            .toRequestBody(JSON_MEDIA)
        val response = aiApi.deleteChatRecord(body)
        ensureCode200(response)
    }

    /**
     * The request body carries the target visitUserId, the messageId and the session user id. The
     * envelope is checked by ensureCode200.
     */
    suspend fun rebindVisitUser(visitUserId: Int, messageId: String): Result<Unit> = runCatching {
        val userId = UserSessionManager.apiUserId
        val body = JSONObject()
            .put("visitUserId", visitUserId)
            .put("messageId", messageId)
            .put("userId", userId)
            .toString()
            .toRequestBody(JSON_MEDIA)
        val response = aiApi.rebindVisitUser(body)
        ensureCode200(response)
    }

    suspend fun exportConversation(
        conversationId: String,
        format: String,
    ): Result<ExportResult> = runCatching {
        val userId = UserSessionManager.apiUserId
        val response = aiApi.exportConversation(conversationId, format, userId)
        if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
        val body = response.body() ?: error("导出结果为空")
        val contentType = body.contentType()?.toString().orEmpty()
        // A JSON content type means the server sent a link, not a file. For example,
        // "application/json;charset=UTF-8" takes this branch and any other type is read as bytes.
        if (contentType.contains("json", ignoreCase = true)) {
            val raw = body.string()
            val root = JSONObject(raw)
            if (root.optInt("code") != 200) {
                error(root.optString("message", "导出失败"))
            }
            // A missing or blank result is an error rather than an empty URL.
            return@runCatching ExportResult.Url(root.optString("result", "").trim().ifEmpty { error("导出结果为空") })
        }
        val bytes = body.bytes()
        // A response with zero bytes fails here instead of producing an empty file.
        if (bytes.isEmpty()) error("导出文件为空")
        ExportResult.FileBytes(
            bytes = bytes,
            contentDisposition = response.headers()["Content-Disposition"],
        )
    }

    suspend fun updateConversationTitle(conversationId: String, title: String): Result<Unit> = runCatching {
        val body = JSONObject()
            .put("id", conversationId)
            .put("title", title)
            .toString()
            .toRequestBody(JSON_MEDIA)
        val response = aiApi.updateConversation(body)
        ensureCode200(response)
    }

    suspend fun updateWxMessage(messageId: String, message: String): Result<Unit> = runCatching {
        val body = JSONObject()
            .put("id", messageId)
            .put("message", message)
            .toString()
            .toRequestBody(JSON_MEDIA)
        // Goes to the IoT service rather than the AI one, and sends only the message id and the
        // new text.
        val response = iotApi.updateMsg(body)
        ensureCode200(response)
    }

    suspend fun fetchWxDetail(sessionId: String): Result<IotWxDetailResult> = runCatching {
        val userId = UserSessionManager.apiUserId
        val response = iotApi.wxDetail(sessionId, userId)
        val raw = response.body()?.string().orEmpty()
        if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
        parseWxDetail(raw)
    }

    suspend fun fetchWxProcessingStatus(): Result<IotWxProcessingStatus> = runCatching {
        val userId = UserSessionManager.apiUserId
        // A non-positive id fails before any request is sent.
        if (userId <= 0) {
            error("userId 无效")
        }
        val response = iotApi.queryProcessingStatus(userId)
        // On failure the error body is read as well, because the server may still send a JSON
        // envelope there. The parser then surfaces its message.
        val raw = if (response.isSuccessful) {
            response.body()?.string().orEmpty()
        } else {
            response.errorBody()?.string().orEmpty()
        }
        // Only an empty body gets the generic network error. A non-blank error body goes on to the
        // parser, which raises the envelope message.
        if (raw.isBlank()) {
            error("网络错误(${response.code()})")
        }
        parseWxProcessingStatus(raw)
    }

    suspend fun fetchSessionAnalysis(sessionId: String): Result<IotSessionAnalysisPayload> = runCatching {
        val userId = UserSessionManager.apiUserId
        val response = iotApi.sessionAnalysis(sessionId, userId)
        val raw = if (response.isSuccessful) response.body()?.string().orEmpty() else response.errorBody()?.string().orEmpty()
        if (raw.isBlank()) {
            error("网络错误(${response.code()})")
        }
        // If parsing fails, the server message comes first, with the HTTP code appended. For
        // example, a 500 with {"message":"x"} yields "x" followed by http=500. Failing that, a
        // non-2xx status gives the generic network error. Otherwise the original parse exception
        // is rethrown.
        runCatching { parseSessionAnalysis(raw) }
            .getOrElse { inner ->
                val hint = parseApiMessage(raw)
                if (!hint.isNullOrEmpty()) {
                    error("$hint（http=${response.code()}）")
                }
                if (!response.isSuccessful) {
                    error("网络错误(${response.code()})")
                }
                throw inner
            }
    }

    suspend fun fetchSessionMindMap(sessionId: String): Result<IotSessionMindMapResponse> = runCatching {
        val userId = UserSessionManager.apiUserId
        val response = iotApi.sessionMindMap(sessionId, userId)
        // The body is chosen the same way as in fetchWxProcessingStatus, so a JSON error envelope
        // reaches the parser.
        val raw = if (response.isSuccessful) response.body()?.string().orEmpty() else response.errorBody()?.string().orEmpty()
        if (raw.isBlank()) {
            error("网络错误(${response.code()})")
        }
        parseSessionMindMap(raw)
    }

    suspend fun generateSessionMindMap(sessionId: String): Result<Unit> = runCatching {
        val userId = UserSessionManager.apiUserId
        val body = JSONObject()
            .put("userId", userId)
            .put("sessionId", sessionId)
            .toString()
            .toRequestBody(JSON_MEDIA)
        val response = iotApi.generateSessionMindMap(body)
        val raw = if (response.isSuccessful) {
            response.body()?.string().orEmpty()
        } else {
            response.errorBody()?.string().orEmpty()
        }
        // An empty body after a 2xx response counts as the job having been started.
        if (raw.isBlank()) {
            if (!response.isSuccessful) error("网络错误(${response.code()})")
            return@runCatching
        }
        // If the body is JSON, its code decides, and a missing code reads as -1 and fails. A
        // non-JSON body is accepted on success and is an error only for a non-2xx status.
        val root = runCatching { JSONObject(raw) }.getOrNull()
        if (root != null) {
            if (root.optInt("code", -1) != 200) {
                error(root.optString("message", "生成失败"))
            }
        } else if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
    }

    suspend fun fetchUserJwAppList(): Result<List<UserJwAppItem>> = runCatching {
        val userId = UserSessionManager.apiUserId
        val response = iotApi.userConfigQuery(userId)
        val raw = response.body()?.string().orEmpty()
        if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
        parseUserJwAppList(raw)
    }

    suspend fun resetAnswer(chatId: String, appId: String): Result<Unit> = runCatching {
        val userId = UserSessionManager.apiUserId
        val body = JSONObject()
            .put("chatId", chatId)
            .put("appId", appId)
            .put("userId", userId)
            .toString()
            .toRequestBody(JSON_MEDIA)
        val response = aiApi.resetAnswer(body)
        // Error bodies are inspected too, so a JSON envelope with code 200 counts as success even
        // on a non-2xx response.
        val raw = if (response.isSuccessful) response.body()?.string().orEmpty() else response.errorBody()?.string().orEmpty()
        if (raw.isNotBlank()) {
            val root = runCatching { JSONObject(raw) }.getOrNull()
            // A body that is not JSON gets code -1, which fails with the fixed fallback text
            // because root has no message.
            val code = root?.optInt("code") ?: -1
            if (code != 200) {
                error(root?.optString("message", "")?.takeIf { it.isNotEmpty() } ?: "重新分析失败")
            }
        } else if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
    }

    /**
     * Shared check for the simple mutation calls. A 2xx response with a blank body passes, and a
     * non-blank body must be a JSON envelope with code 200.
     */
    private fun ensureCode200(response: Response<ResponseBody>) {
        val raw = response.body()?.string().orEmpty()
        if (!response.isSuccessful) {
            error("网络错误(${response.code()})")
        }
        if (raw.isNotBlank()) {
            val root = runCatching { JSONObject(raw) }.getOrNull()
            val code = root?.optInt("code") ?: -1
            if (code != 200) {
                // Unparseable body: the raw text becomes the error message.
                error(root?.optString("message") ?: raw)
            }
        }
    }

    companion object {
        /**
         * Media type used for every JSON request body built in this class.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * Unlike the other parsers, this one never throws. Bad JSON, a non-200 code or a missing
         * result or rows all give an empty list, which is why fetchRecords checks the envelope
         * before calling it.
         */
        fun parseRecords(raw: String): List<AIRecordItem> {
            val root = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return emptyList()
            }
            if (root.optInt("code") != 200) return emptyList()
            val result = root.optJSONObject("result") ?: return emptyList()
            val rows = result.optJSONArray("rows") ?: return emptyList()
            return buildList {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val rowId = row.safeOptString("id")
                    // messageId comes from the first msgList entry and falls back to the row id.
                    // conversationId is always the row id.
                    val firstMsg = row.optJSONArray("msgList")?.let { arr ->
                        if (arr.length() > 0) arr.optJSONObject(0) else null
                    }
                    val msgId = firstMsg?.safeOptString("id") ?: rowId
                    val sessionId = row.safeOptString("sessionId")
                    // A JSON null read through optString comes back as the text "null", so that
                    // text is treated as no title.
                    val subject = row.optString("title", "")
                        .takeIf { it != "null" } ?: ""
                    val body = row.bodyTextFromRow()
                    val rawVisitUserName = row.optString("visitUserName", "")
                        .takeIf { it != "null" }
                        ?.trim().orEmpty()
                    val hasVisitUser = rawVisitUserName.isNotEmpty()
                    // A row without a visit-user name goes into the fixed uncategorized folder,
                    // and hasFolder is set to false.
                    val folder = if (hasVisitUser) rawVisitUserName else "未分类"
                    // createTime is used first and updateTime only when createTime is blank. If
                    // neither is set, time is the empty string.
                    val date = listOf(
                        row.optString("createTime"),
                        row.optString("updateTime"),
                    ).firstOrNull { it.isNotBlank() } ?: ""
                    add(
                        AIRecordItem(
                            conversationId = rowId,
                            messageId = msgId,
                            sessionId = sessionId,
                            title = subject,
                            body = body,
                            category = folder,
                            time = date,
                            hasFolder = hasVisitUser,
                            visitUserId = row.optInt("visitUserId").takeIf { it > 0 },
                        ),
                    )
                }
            }
        }

        /**
         * Returns null for a missing key, a JSON null, a blank value or the literal text "null";
         * otherwise it returns the trimmed value.
         */
        private fun JSONObject.safeOptString(key: String): String? {
            if (!has(key) || isNull(key)) return null
            val v = optString(key, "").trim()
            return v.takeIf { it.isNotEmpty() && it != "null" }
        }

        /** 列表「正文」：取 msgList 最后一条消息文案，否则 content / summary。 */
        private fun JSONObject.bodyTextFromRow(): String {
            // The return inside these inline lets returns from bodyTextFromRow itself, so the
            // first usable source wins.
            optJSONArray("msgList")?.takeIf { it.length() > 0 }?.let { arr ->
                arr.optJSONObject(arr.length() - 1)?.optString("message")?.trim()
                    ?.takeIf { it.isNotEmpty() && it != "null" }
                    ?.let { return it }
            }
            optString("content", "").trim().takeIf { it.isNotEmpty() && it != "null" }
                ?.let { return it }
            // The last fallback may still be empty; only the literal "null" is cleared.
            val summary = optString("summary", "").trim()
            return if (summary == "null") "" else summary
        }

        private fun parseWxDetail(raw: String): IotWxDetailResult {
            // The body must be JSON; otherwise the constructor throws and fetchWxDetail fails.
            val root = JSONObject(raw)
            if (root.optInt("code") != 200) {
                error(root.optString("message", "获取来源失败"))
            }
            val data = root.optJSONObject("data")
            val list = data?.optJSONArray("list")
            if (list == null || list.length() == 0) {
                // Fallback: source body in the top-level `result`.
                val result = root.opt("result")
                if (result is String && result.isNotBlank()) {
                    return IotWxDetailResult(plainText = result.trim(), segments = emptyList())
                }
                error("wx/detail 解析失败或正文为空")
            }
            // Messages from all items are collected in list order, and transcript segments from
            // every item are put into one flat list.
            val parts = ArrayList<String>()
            val segments = ArrayList<IotWxDetailSegment>()
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val m = item.optString("message", "").trim()
                if (m.isNotEmpty()) {
                    parts.add(m)
                }
                // An item without transcriptSegments still contributes its message.
                val arr = item.optJSONArray("transcriptSegments") ?: continue
                for (j in 0 until arr.length()) {
                    val seg = arr.optJSONObject(j) ?: continue
                    val line = seg.optString("text", "").trim()
                    if (line.isEmpty()) continue
                    val rel = parseRelativeTime(seg)
                    val abs = parseAbsoluteTime(seg, item)
                    segments.add(
                        IotWxDetailSegment(
                            speakerNumber = parseSpeakerNumber(seg),
                            text = line,
                            relativeTimeDisplay = rel,
                            absoluteTimeDisplay = abs,
                        ),
                    )
                }
            }
            val joined = parts.joinToString("\n\n")
            // Fails only when there is neither message text nor any segment, so a transcript with
            // empty messages is still a result.
            if (joined.isEmpty() && segments.isEmpty()) {
                error("wx/detail 解析失败或正文为空")
            }
            return IotWxDetailResult(plainText = joined, segments = segments)
        }

        private fun parseWxProcessingStatus(raw: String): IotWxProcessingStatus {
            val root = JSONObject(raw)
            if (root.optInt("code") != 200) {
                error(root.optString("message", "获取处理中状态失败"))
            }
            val data = root.optJSONObject("data")
                ?: return IotWxProcessingStatus(0, false, false, null, null, null, null, null, null)
            val count = data.optInt("count", 0)
            val list = data.optJSONArray("list")
            val first = if (list != null && list.length() > 0) list.optJSONObject(0) else null
            // Each field is taken from the first list entry if one exists and falls back to the
            // same key on data. processing defaults to true when the key is absent in the chosen
            // source.
            return IotWxProcessingStatus(
                count = count,
                hasData = count > 0,
                processing = first?.optBoolean("processing", true) ?: data.optBoolean("processing", true),
                sessionId = first?.optString("sessionId", "")?.trim()?.ifEmpty { null }
                    ?: data.optString("sessionId", "").trim().ifEmpty { null },
                deviceId = first?.optString("deviceId", "")?.trim()?.ifEmpty { null }
                    ?: data.optString("deviceId", "").trim().ifEmpty { null },
                userId = (first?.opt("userId") ?: data.opt("userId"))?.anyToLong()?.toInt()?.takeIf { it > 0 },
                stage = first?.optString("stage", "")?.trim()?.ifEmpty { null }
                    ?: data.optString("stage", "").trim().ifEmpty { null },
                stageText = first?.optString("stageText", "")?.trim()?.ifEmpty { null }
                    ?: data.optString("stageText", "").trim().ifEmpty { null },
                startTime = first?.optString("startTime", "")?.trim()?.ifEmpty { null }
                    ?: data.optString("startTime", "").trim().ifEmpty { null },
            )
        }

        /** 优先取 speakerLabel 中的 speaker#N，其次 speakerId（字符串或数字），否则 "?"。 */
        private fun parseSpeakerNumber(seg: JSONObject): String {
            val label = seg.optString("speakerLabel", "").trim()
            if (label.isNotEmpty()) {
                // The match is case-insensitive, so a label of "Speaker#3" yields "3".
                Regex("speaker#(\\d+)", RegexOption.IGNORE_CASE).find(label)?.let {
                    return it.groupValues[1]
                }
            }
            // optString also returns a numeric speakerId as text, so 2 comes back as "2".
            val sid = seg.optString("speakerId", "").trim()
            if (sid.isNotEmpty() && sid != "null") return sid
            val ni = seg.optInt("speakerId", -1)
            if (ni >= 0) return ni.toString()
            return "?"
        }

        private fun parseRelativeTime(seg: JSONObject): String {
            // endTime is read as milliseconds. For example, 3723500 gives 3723 s, which is 1 h, 2
            // min and 3 s, shown as 01:02:03. A missing or negative value falls back to
            // endTimeText.
            val ms = seg.optLong("endTime", -1L)
            if (ms >= 0) {
                val totalSec = ms / 1000
                val h = totalSec / 3600
                val m = (totalSec % 3600) / 60
                val s = totalSec % 60
                return "%02d:%02d:%02d".format(h, m, s)
            }
            val et = seg.optString("endTimeText", "").trim()
            if (et.isNotEmpty()) {
                return normalizeEndTimeText(et)
            }
            return ""
        }

        private fun normalizeEndTimeText(raw: String): String {
            val t = raw.trim()
            // Only a minutes:seconds form is rewritten. For example, "75:09.5" becomes 01:15:09,
            // because the fraction is dropped and 75 minutes splits into 1 h 15 min. Any other
            // shape, such as "01:02:03", is returned trimmed and unchanged.
            val parts = t.split(":")
            if (parts.size == 2) {
                // A non-numeric piece counts as 0 instead of failing.
                val mi = parts[0].toIntOrNull() ?: 0
                val secPiece = parts[1].split(".").firstOrNull() ?: parts[1]
                val sec = secPiece.toIntOrNull() ?: 0
                val h = mi / 60
                val m = mi % 60
                return "%02d:%02d:%02d".format(h, m, sec)
            }
            return t
        }

        /** absoluteEndTime(毫秒) 或绝对字符串，否则用条目 createTime。 */
        private fun parseAbsoluteTime(seg: JSONObject, listRow: JSONObject): String {
            val ms = seg.optLong("absoluteEndTime", -1L)
            // Zero is rejected here, unlike the relative time, which accepts 0. SimpleDateFormat
            // formats in the device's default time zone.
            if (ms > 0) {
                return SimpleDateFormat("yyyy.M.d HH:mm:ss", Locale.CHINA).format(Date(ms))
            }
            val textAbs = seg.optString("absoluteEndTimeText", "").trim()
            if (textAbs.isNotEmpty()) {
                return textAbs
            }
            // Falls back to the list item's createTime, so every segment of that item then shows
            // the same time.
            val create = listRow.optString("createTime", "").trim()
            if (create.isNotEmpty()) {
                return normalizeCreateTimeDisplay(create)
            }
            return ""
        }

        /** 统一为 yyyy.M.d HH:mm:ss。 */
        private fun normalizeCreateTimeDisplay(raw: String): String {
            return try {
                // Input must match the dash-separated pattern. Any parse failure returns the
                // trimmed input unchanged, and the output drops leading zeros from month and day.
                val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw.trim())
                    ?: return raw.trim()
                SimpleDateFormat("yyyy.M.d HH:mm:ss", Locale.CHINA).format(d)
            } catch (_: Exception) {
                raw.trim()
            }
        }

        private fun parseUserJwAppList(raw: String): List<UserJwAppItem> {
            val root = JSONObject(raw)
            if (root.optInt("code") != 200) {
                error(root.optString("message", "获取列表失败"))
            }
            val list = root.optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
            return buildList {
                for (i in 0 until list.length()) {
                    val o = list.optJSONObject(i) ?: continue
                    val id = o.optInt("id", -1)
                    // Entries with a missing or non-positive id are skipped.
                    if (id <= 0) continue
                    val mc = o.optJSONObject("modelConfig")
                    val appId = mc?.optString("appId", "")?.trim()?.ifEmpty { null }
                    // Without a configName, the title is a fixed prefix followed by the id.
                    val title = mc?.optString("configName", "")?.trim()?.ifEmpty { null } ?: "智能体$id"
                    add(UserJwAppItem(id, appId, title))
                }
            }
        }

        private fun parseSessionAnalysis(raw: String): IotSessionAnalysisPayload {
            val root = JSONObject(raw)
            if (root.optInt("code") != 200) {
                error(root.optString("message", "获取章节失败"))
            }
            // A missing data object gives empty chapters and a null narrative rather than an
            // error.
            val data = root.optJSONObject("data") ?: JSONObject()
            // chaptersJson is a JSON document stored as a string and is parsed a second time on
            // its own.
            val chapters = parseChapterItems(data.optString("chaptersJson", ""))
            // paragraphSummary may arrive either as a nested object or as a JSON string.
            val (paraTitle, paraSummary) = parseParagraphNarrative(data.opt("paragraphSummary"))
            return IotSessionAnalysisPayload(
                chapterItems = chapters,
                paragraphNarrativeTitle = paraTitle,
                paragraphNarrativeBody = paraSummary,
            )
        }

        /**
         * Malformed or missing nested JSON silently yields an empty list instead of failing the
         * whole analysis.
         */
        private fun parseChapterItems(chaptersJson: String?): List<SessionAnalysisChapterItem> {
            val raw = chaptersJson?.trim().orEmpty()
            if (raw.isEmpty()) return emptyList()
            val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
            val arr = root.optJSONArray("AutoChapters") ?: return emptyList()
            val out = ArrayList<SessionAnalysisChapterItem>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val headline = item.optString("Headline", "").trim()
                val summary = item.optString("Summary", "").trim()
                // A chapter with neither headline nor summary is dropped. An Id of zero or less
                // becomes a null orderIndex, and a missing Start or End becomes 0.
                if (headline.isEmpty() && summary.isEmpty()) continue
                out.add(
                    SessionAnalysisChapterItem(
                        orderIndex = item.optInt("Id", -1).takeIf { it > 0 },
                        headline = headline,
                        summary = summary,
                        startMs = item.opt("Start")?.anyToLong() ?: 0L,
                        endMs = item.opt("End")?.anyToLong() ?: 0L,
                    ),
                )
            }
            return out
        }

        /**
         * Converts loosely typed JSON numbers. Doubles are truncated, so 1500.9 becomes 1500.
         * Strings must be whole numbers, so "12.5" gives 0, and any other type also gives 0.
         */
        private fun Any.anyToLong(): Long = when (this) {
            is Long -> this
            is Int -> toLong()
            is Double -> toLong()
            is Float -> toLong()
            is String -> trim().toLongOrNull() ?: 0L
            else -> 0L
        }

        private fun parseParagraphNarrative(any: Any?): Pair<String?, String?> {
            // Returns a null title and null summary for null, blank text, unparseable text or a
            // missing Summarization object. Each field is null separately when it is blank.
            if (any == null || any == JSONObject.NULL) return null to null
            val obj = when (any) {
                is JSONObject -> any
                is String -> {
                    val s = any.trim()
                    if (s.isEmpty()) return null to null
                    runCatching { JSONObject(s) }.getOrNull() ?: return null to null
                }
                else -> return null to null
            }
            val s = obj.optJSONObject("Summarization") ?: return null to null
            val title = s.optString("ParagraphTitle", "").trim().ifEmpty { null }
            val summary = s.optString("ParagraphSummary", "").trim().ifEmpty { null }
            return title to summary
        }

        private fun parseApiMessage(raw: String): String? {
            // Used only to build error messages. Non-JSON input or a blank message gives null.
            val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            val m = root.optString("message", "").trim()
            return m.ifEmpty { null }
        }

        /**
         * Status is read from `data.status` / `data.mindMapStatus`, else the top-level `status`;
         * JSON text may come as `rawResultJson` / `mindMapContent`.
         */
        private fun parseSessionMindMap(raw: String): IotSessionMindMapResponse {
            val root = JSONObject(raw)
            if (root.optInt("code") != 200) {
                error(root.optString("message", "获取思维导图失败"))
            }
            val dataObj = root.optJSONObject("data") ?: JSONObject()
            // has() is true even when the value is JSON null, so a null data.status wins over
            // mindMapStatus and maps to NOT_STARTED.
            val statusRaw = when {
                dataObj.has("status") -> dataObj.opt("status")
                dataObj.has("mindMapStatus") -> dataObj.opt("mindMapStatus")
                else -> root.opt("status")
            }
            val status = parseMindMapStatus(statusRaw)
            val rawResultJson = extractJsonTextField(dataObj, "rawResultJson")
            val mindMapContent = extractJsonTextField(dataObj, "mindMapContent")
            // Worked out separately from the two explicit fields, so all three may hold the same
            // text.
            val inferred = inferMindMapJson(dataObj)
            return IotSessionMindMapResponse(
                status = status,
                dataJsonObject = dataObj,
                rawResultJsonUtf8 = rawResultJson,
                mindMapContentUtf8 = mindMapContent,
                inferredMindMapJsonUtf8 = inferred,
            )
        }

        private fun parseMindMapStatus(raw: Any?): IotSessionMindMapJobStatus {
            // An absent or null status means not started, and a value that is not numeric means
            // UNKNOWN. For example, "1" and 1.7 (truncated by toInt) both give COMPLETED, while 5
            // gives UNKNOWN.
            if (raw == null || raw == JSONObject.NULL) return IotSessionMindMapJobStatus.NOT_STARTED
            val n = when (raw) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull()
                else -> null
            } ?: return IotSessionMindMapJobStatus.UNKNOWN
            return when (n) {
                0 -> IotSessionMindMapJobStatus.PROCESSING
                1 -> IotSessionMindMapJobStatus.COMPLETED
                2 -> IotSessionMindMapJobStatus.FAILED
                else -> IotSessionMindMapJobStatus.UNKNOWN
            }
        }

        private fun extractJsonTextField(dataObj: JSONObject, key: String): String? {
            if (!dataObj.has(key) || dataObj.isNull(key)) return null
            val v = dataObj.opt(key) ?: return null
            // Objects and arrays are turned back into text. Numbers, booleans and blank strings
            // give null.
            val s = when (v) {
                is String -> v.trim()
                is JSONObject, is JSONArray -> v.toString().trim()
                else -> return null
            }
            return s.ifEmpty { null }
        }

        private fun inferMindMapJson(dataObj: JSONObject): String? {
            // Keys are tried in this order and the first usable one wins.
            val keys = listOf(
                "mindMapContent",
                "rawResultJson",
                "mindMapJson",
                "mindJson",
                "chineseMindJson",
                "json",
                "content",
                "result",
                "mindMap",
                "data",
            )
            for (k in keys) {
                if (!dataObj.has(k) || dataObj.isNull(k)) continue
                when (val v = dataObj.opt(k)) {
                    is String -> {
                        val t = v.trim()
                        // A string counts only if, once trimmed, it starts with a brace or
                        // bracket. It is not checked to parse, so "  plain text" is skipped while
                        // "{...}" is returned.
                        if (t.startsWith("{") || t.startsWith("[")) return t
                    }
                    is JSONObject, is JSONArray -> return v.toString()
                    else -> Unit
                }
            }
            return null
        }
    }

}
