/*
 * Treats an HTTP 401, or a JSON body whose code field is 401, as an expired login. It then logs
 * out, empties ApiClient's Retrofit cache, brings MainActivity to the front with the tab extra,
 * and dismisses the loading dialog. OkHttp responses arrive through handleUnauthorizedIfNeeded,
 * and other callers use handleUnauthorizedHttp. Both skip the check when the session has no token.
 * The reset runs on the main thread, and an atomic flag drops further triggers until the queued
 * reset finishes.
 */
package com.zenvifen.app.network

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zenvifen.app.MainActivity
import com.zenvifen.app.app.AppGlobals
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.widget.LoadingDialog
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Response
import org.json.JSONObject

/**
 * HTTP 401 或响应体内 `code == 401` 时视为登录态失效：登出 + 清空 Retrofit 缓存 + 返回主界面并切到 AI 记录 Tab。
 */
object UnauthorizedSessionHandler {

    /** AI 记录 Tab 的下标 */
    private const val AI_RECORD_TAB_INDEX = 0

    /**
     * Key of the Int extra that carries the tab index in the intent built below.
     */
    const val EXTRA_NAVIGATE_TO_TAB = "navigate_to_tab"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment a reset is queued until it ends, so simultaneous 401 responses queue
     * only one reset.
     */
    private val handling = AtomicBoolean(false)

    /**
     * 检查 OkHttp 响应：HTTP 401，或 body 的 JSON `code` == 401 时执行统一处理。
     * 调用方：[ApiClient] 的拦截器。
     */
    fun handleUnauthorizedIfNeeded(response: Response) {
        if (!shouldHandleUnauthorized(response)) return
        scheduleOnMainThread()
    }

    /**
     * 非 OkHttp 通路：已知 HTTP code 或从错误体中解析出 401 时调用。
     */
    fun handleUnauthorizedHttp(httpCode: Int, errorBodyPeekUtf8: String?) {
        if (!UserSessionManager.hasToken) return
        if (httpCode == 401) {
            scheduleOnMainThread()
            return
        }
        if (jsonCodeIs401(errorBodyPeekUtf8)) {
            scheduleOnMainThread()
        }
    }

    private fun shouldHandleUnauthorized(response: Response): Boolean {
        if (!UserSessionManager.hasToken) return false
        if (response.code == 401) return true
        return responseBodyBusinessCode401(response)
    }

    /**
     * 只 peek 前 64KB，避免大 body 占用过多内存。
     */
    private fun responseBodyBusinessCode401(response: Response): Boolean {
        if (response.body == null) return false
        val snippet = try {
            // Peeking copies up to 64 KB without consuming the body, so the caller can still read
            // the full response. A read failure counts as not 401.
            response.peekBody(64L * 1024L).string()
        } catch (e: Exception) {
            return false
        }
        return jsonCodeIs401(snippet)
    }

    private fun jsonCodeIs401(jsonSnippet: String?): Boolean {
        if (jsonSnippet.isNullOrBlank()) return false
        val obj = runCatching { JSONObject(jsonSnippet) }.getOrNull() ?: return false
        return jsonCodeValue(obj, "code") == 401
    }

    private fun jsonCodeValue(obj: JSONObject, key: String): Int? {
        if (!obj.has(key) || obj.isNull(key)) return null
        // Accepts 401 as a number or as a numeric string such as " 401 ". Booleans, nested objects
        // and other types give null.
        return when (val el = obj.get(key)) {
            is Number -> el.toInt()
            is String -> el.trim().toIntOrNull()
            else -> null
        }
    }

    private fun scheduleOnMainThread() {
        if (!handling.compareAndSet(false, true)) return
        mainHandler.post {
            try {
                // The token is checked again on the main thread because it may have been cleared
                // after the response was checked. In that case nothing is done, and the finally
                // block still resets the flag.
                if (!UserSessionManager.hasToken) return@post
                UserSessionManager.logout()
                ApiClient.clearRetrofitCache()

                val ctx = AppGlobals.appContext
                val intent = Intent(ctx, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    putExtra(EXTRA_NAVIGATE_TO_TAB, AI_RECORD_TAB_INDEX)
                }
                ctx.startActivity(intent)
                LoadingDialog.dismiss()
            } finally {
                handling.set(false)
            }
        }
    }
}
