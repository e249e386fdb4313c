/*
 * Keeps the selected API environment in private SharedPreferences and reads it again on every
 * access of current.
 */
package com.zenvifen.app.network

import android.content.Context
import com.zenvifen.app.app.AppGlobals

/**
 * API 环境（生产 / 测试），当前选择保存在 SharedPreferences 中。
 */
enum class APIEnvironment(
    val raw: String,
    val displayName: String
) {
    PRODUCTION("production", "生产环境"),
    DEVELOPMENT("development", "测试环境");

    companion object {
        private const val PREF_NAME = "zenvifen_api_environment"
        private const val KEY_CURRENT = "app_api_environment_raw"

        var current: APIEnvironment
            get() {
                val sp = AppGlobals.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                val saved = sp.getString(KEY_CURRENT, null)
                // A missing or unrecognized stored value falls back to PRODUCTION.
                return entries.firstOrNull { it.raw == saved } ?: PRODUCTION
            }
            set(value) {
                val prev = current
                val sp = AppGlobals.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                sp.edit().putString(KEY_CURRENT, value.raw).apply()
                // The previous value is read before writing, and cached Retrofit instances are
                // cleared only when the environment actually changes; apply writes to disk
                // asynchronously.
                if (prev != value) ApiClient.clearRetrofitCache()
            }
    }
}
