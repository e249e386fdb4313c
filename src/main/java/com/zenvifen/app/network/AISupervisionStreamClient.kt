/*
 * Streams a question-answer chat reply over server-sent events. streamQuestionChat builds a JSON
 * POST from the chat id, the message and the signed-in user, enqueues it on OkHttp, and reads the
 * body line by line on OkHttp's background thread. Each line goes through parseSSELine, which uses
 * extractStreamText and pickString to pull text out of several JSON shapes. Text from one network
 * read is batched and posted to onDelta on the main thread. onComplete is then posted once, after
 * all deltas, with null on a clean end or with the exception that stopped the stream.
 */
package com.zenvifen.app.network

import android.os.Handler
import android.os.Looper
import com.zenvifen.app.data.session.UserSessionManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 问题答疑 SSE 客户端
 */
class AISupervisionStreamClient(
    private val onDelta: (String) -> Unit,
    private val onComplete: (Exception?) -> Unit
) {
    /**
     * Kept so that cancel can abort the request. Cancelling makes OkHttp fail the pending call or
     * the blocked read with an IOException, which reaches finishOnce.
     */
    private var call: okhttp3.Call? = null

    /**
     * In OkHttp a read timeout of 0 means no timeout, so a stream may stay open indefinitely
     * between events; connecting and writing still give up after 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by the first finishOnce and never cleared, so any later completion from any path is
     * dropped and an instance reports completion at most once.
     */
    @Volatile
    private var finished = false

    fun streamQuestionChat(chatId: String, message: String) {
        val userId = UserSessionManager.apiUserId.toString()
        // The display name falls back from name to username to phone, skipping null or blank
        // values after trimming, and finally to a fixed default label.
        val username = (UserSessionManager.currentUser?.name?.trim()?.takeIf { it.isNotEmpty() }
            ?: UserSessionManager.currentUser?.username?.trim()?.takeIf { it.isNotEmpty() }
            ?: UserSessionManager.currentUser?.tel?.trim()?.takeIf { it.isNotEmpty() }
            ?: "用户")

        val payload = JSONObject().apply {
            put("chatId", chatId)
            put("userId", userId)
            put("username", username)
            put("message", message)
        }

        val base = "${APIDomain.AI.baseUrl}api/aigc/wx/chat/question/completions"
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(base)
            .post(body)
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .header("userId", userId)
            .apply {
                // Authorization is sent only when the session has a value, while userId goes both
                // in a header and in the body.
                val auth = UserSessionManager.getAuthorizationHeaderValue()
                if (auth != null) header("Authorization", auth)
            }
            .build()

        call = client.newCall(request)
        call!!.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                finishOnce(e)
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                if (!response.isSuccessful) {
                    // peekBody copies at most 8 KiB without consuming the body, and any error
                    // while reading it becomes null so the unauthorized check still runs.
                    val raw = try { response.peekBody(8 * 1024).string() } catch (_: Exception) { null }
                    UnauthorizedSessionHandler.handleUnauthorizedHttp(response.code, raw)
                    response.close()
                    finishOnce(java.io.IOException("HTTP ${response.code}"))
                    return
                }
                try {
                    val responseBody = response.body ?: run {
                        finishOnce(java.io.IOException("Empty response body"))
                        return
                    }
                    // The reader decodes UTF-8 across reads, so a character split between two
                    // network reads stays whole.
                    val source = responseBody.charStream()
                    // Lines are split out of buffer on '\n', and text after the last newline waits
                    // for the next read. For example, a read ending in a half line such as data:
                    // {"co emits the text of the complete lines before it and keeps the half line
                    // until a later read completes it.
                    val chars = CharArray(8 * 1024)
                    var buffer = ""

                    while (true) {
                        val read = source.read(chars)
                        if (read < 0) break
                        val chunk = String(chars, 0, read)
                        if (chunk.isEmpty()) continue
                        buffer += chunk
                        // batch collects the deltas from every line of one read, so each read
                        // produces at most one onDelta call.
                        var batch = ""
                        while (true) {
                            val idx = buffer.indexOf('\n')
                            if (idx < 0) break
                            // Trimming also strips a trailing '\r', so CRLF line endings parse the
                            // same as '\n'.
                            val line = buffer.substring(0, idx).trim()
                            buffer = buffer.substring(idx + 1)
                            if (line.isEmpty()) continue
                            when (val r = parseSSELine(line)) {
                                is SSEResult.Delta -> batch += r.text
                                is SSEResult.DeltaThenFinish -> {
                                    batch += r.text
                                    flushBatch(batch)
                                    // The stream ends on the terminator line even if the server
                                    // keeps the connection open. The return still runs the finally
                                    // block that closes the response.
                                    finishOnce(null)
                                    return
                                }
                                is SSEResult.StreamFinished -> {
                                    flushBatch(batch)
                                    finishOnce(null)
                                    return
                                }
                                is SSEResult.Noop -> {}
                            }
                        }
                        flushBatch(batch)
                    }
                    // Reaching the end of the body without a terminator still counts as success.
                    // Text left in buffer without a final newline is not parsed.
                    finishOnce(null)
                } catch (e: Exception) {
                    finishOnce(e)
                } finally {
                    response.close()
                }
            }
        })
    }

    /**
     * Does not call finishOnce itself; completion comes from the failure that the cancelled call
     * raises, unless the callback has already finished.
     */
    fun cancel() {
        call?.cancel()
        call = null
    }

    private fun flushBatch(batch: String) {
        if (batch.isEmpty()) return
        mainHandler.post { onDelta(batch) }
    }

    private fun finishOnce(error: Exception?) {
        if (finished) return
        finished = true
        mainHandler.post { onComplete(error) }
    }

    private sealed class SSEResult {
        data class Delta(val text: String) : SSEResult()
        data class DeltaThenFinish(val text: String) : SSEResult()
        data object StreamFinished : SSEResult()
        data object Noop : SSEResult()
    }

    /**
     * Lines starting with ':' are SSE comments, and other fields such as event: or id: are
     * ignored. "data:" is matched case-insensitively, and its 5 characters are cut off. A JSON
     * payload with done true ends the stream and emits its text first if it has any, so data:
     * {"done":true,"content":"x"} gives DeltaThenFinish("x").
     */
    private fun parseSSELine(line: String): SSEResult {
        val s = line.trim()
        if (s.isEmpty() || s.startsWith(":")) return SSEResult.Noop
        if (!s.lowercase().startsWith("data:")) return SSEResult.Noop

        val payload = s.substring(5).trim()
        if (payload == "[DONE]") return SSEResult.StreamFinished
        if (payload.isEmpty()) return SSEResult.Noop

        if (isDonePayload(payload)) {
            val deltaFromDone = extractStreamText(payload)
            return if (deltaFromDone != null) SSEResult.DeltaThenFinish(deltaFromDone) else SSEResult.StreamFinished
        }

        extractStreamText(payload)?.let { return SSEResult.Delta(it) }

        // JSON-looking text that yielded no stream text is dropped. Other plain text is emitted as
        // is, so data: hello gives Delta("hello"), while a bare null is ignored.
        if (payload.contains("{") || payload.contains("[")) return SSEResult.Noop
        if (!payload.equals("null", ignoreCase = true)) return SSEResult.Delta(payload)
        return SSEResult.Noop
    }

    private fun isDonePayload(payload: String): Boolean {
        return try {
            val root = JSONObject(payload)
            root.optBoolean("done", false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the first non-empty text found, in a fixed order: top-level keys, then delta, result
     * and data, and finally each entry of choices. A payload that is not a JSON object throws
     * inside the try and yields null, which sends parseSSELine on to its plain-text checks.
     */
    private fun extractStreamText(payload: String): String? {
        return try {
            val root = JSONObject(payload)
            pickString(root, "content", "text", "message", "answer", "msg", "reasoning")?.let { return it }

            (root.opt("delta"))?.let { d ->
                when (d) {
                    is String -> if (d.isNotEmpty()) return d
                    is JSONObject -> pickString(d, "content", "text", "reasoning_content")?.let { return it }
                }
            }

            (root.opt("result"))?.let { result ->
                when (result) {
                    is String -> if (result.isNotBlank()) return result
                    is JSONObject -> {
                        pickString(result, "content", "message", "text", "answer", "data", "msg")?.let { return it }
                        (result.opt("data"))?.let { d ->
                            when (d) {
                                is String -> if (d.isNotBlank()) return d
                                is JSONObject -> pickString(d, "content", "message", "text")?.let { return it }
                            }
                        }
                    }
                }
            }

            (root.opt("data"))?.let { data ->
                when (data) {
                    is String -> if (data.isNotBlank()) return data
                    is JSONObject -> pickString(data, "content", "message", "text", "answer", "result")?.let { return it }
                }
            }

            // Choices are scanned in order, and entries that are not objects are skipped; within
            // one entry, delta is tried before message.
            root.optJSONArray("choices")?.let { choices ->
                for (i in 0 until choices.length()) {
                    val choice = choices.optJSONObject(i) ?: continue
                    (choice.opt("delta"))?.let { d ->
                        when (d) {
                            is JSONObject -> pickString(d, "content", "text")?.let { return it }
                            is String -> if (d.isNotEmpty()) return d
                        }
                    }
                    choice.optJSONObject("message")?.let { m ->
                        pickString(m, "content", "text")?.let { return it }
                    }
                }
            }

            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Non-string values are stringified, so 3 becomes "3". JSON null, empty text and a literal
     * "null" are skipped. Spaces and newlines are kept, since a streamed token may be just those.
     */
    private fun pickString(obj: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            val v = obj.opt(key) ?: continue
            if (v == JSONObject.NULL) continue
            val s = v.toString()
            if (s.isNotEmpty() && !s.trim().equals("null", ignoreCase = true)) return s
        }
        return null
    }
}
