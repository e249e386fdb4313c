/*
 * Stores the login token, token type, expiration and signed-in user in one private
 * SharedPreferences file, and reads each value back on every call rather than caching it.
 * saveLogin writes or removes those four keys in a single editor, and logout removes the same
 * four. Text getters trim the value and turn a blank value into null, so hasToken and
 * getAuthorizationHeaderValue only see a non-empty token. The preferences are opened lazily from
 * AppGlobals.appContext, so that context must be set before first use.
 */
package com.zenvifen.app.data.session

import android.content.Context
import android.content.SharedPreferences
import com.zenvifen.app.app.AppGlobals
import com.zenvifen.app.data.model.RegisterLoginData
import com.zenvifen.app.data.model.UserInfo
import com.google.gson.Gson

/**
 * 用户会话管理器
 * 保存与读取用户登录后用于后续接口鉴权的 Token、TokenType 以及用户信息。
 */
object UserSessionManager {
    private const val PREF_NAME = "zenvifen_user_session"

    private const val KEY_TOKEN = "app_token"
    private const val KEY_TOKEN_TYPE = "app_token_type"
    private const val KEY_EXPIRATION = "app_token_expiration_seconds"
    private const val KEY_USER_JSON = "app_user"
    /** 上次登录所使用的手机号，便于预填 */
    private const val KEY_LAST_LOGIN_PHONE = "app_last_login_phone"

    private val gson = Gson()

    private val prefs: SharedPreferences by lazy {
        AppGlobals.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    val hasToken: Boolean
        get() = !getCurrentToken().isNullOrBlank()

    /**
     * A stored "  " yields null and " abc " yields "abc", so callers never get a blank token.
     */
    fun getCurrentToken(): String? = prefs.getString(KEY_TOKEN, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun getCurrentTokenType(): String? = prefs.getString(KEY_TOKEN_TYPE, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The contains check tells a stored 0 apart from a missing key, because getInt would also
     * return 0 when nothing is stored.
     */
    fun getTokenExpirationSeconds(): Int? =
        if (prefs.contains(KEY_EXPIRATION)) prefs.getInt(KEY_EXPIRATION, 0) else null

    /** 读取上次用于登录的手机号 */
    fun getLastLoginPhone(): String? =
        prefs.getString(KEY_LAST_LOGIN_PHONE, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * 记录最近一次登录使用的手机号，便于下次自动填充。
     * 传入空白串或 null 时清除该项。
     */
    fun setLastLoginPhone(phone: String?) {
        val p = phone?.trim()
        val e = prefs.edit()
        // A phone of "  " trims to empty and removes the key instead of storing a blank value.
        if (p.isNullOrEmpty()) {
            e.remove(KEY_LAST_LOGIN_PHONE)
        } else {
            e.putString(KEY_LAST_LOGIN_PHONE, p)
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        e.apply()
    }

    var currentUser: UserInfo?
    get() {
        val json = prefs.getString(KEY_USER_JSON, null) ?: return null
        // Malformed or incompatible JSON yields null instead of throwing, and the stored string is
        // left in place.
        return runCatching { gson.fromJson(json, UserInfo::class.java) }.getOrNull()
    }

    /** 保存当前用户信息；传入 null 时清除 */
    set(user) {
        val e = prefs.edit()
        if (user == null) {
            e.remove(KEY_USER_JSON)
        } else {
            e.putString(KEY_USER_JSON, gson.toJson(user))
        }
        e.apply()
    }

    /**
     * Yields 0 whenever currentUser is null, so 0 has to be read as no user.
     */
    val apiUserId: Int get() = currentUser?.userId ?: 0

    /**
     * 拼接 `Authorization` 头的值。
     * 未登录时返回 null。若缺少 TokenType，则默认使用 Bearer。
     */
    fun getAuthorizationHeaderValue(): String? {
        val token = getCurrentToken() ?: return null
        // A token "abc" with no stored type gives "Bearer abc".
        val type = getCurrentTokenType()?.takeIf { it.isNotBlank() } ?: "Bearer"
        return "$type $token"
    }

    fun saveLogin(data: RegisterLoginData) {
        prefs.edit().apply {
            // Each field either overwrites its key or removes it, so a response without a field
            // clears the old value instead of keeping it.
            data.token?.trim()?.takeIf { it.isNotEmpty() }?.let { putString(KEY_TOKEN, it) }
                ?: remove(KEY_TOKEN)
            data.tokenType?.trim()?.takeIf { it.isNotEmpty() }?.let { putString(KEY_TOKEN_TYPE, it) }
                ?: remove(KEY_TOKEN_TYPE)
            data.expiration?.let { putInt(KEY_EXPIRATION, it) }
                ?: remove(KEY_EXPIRATION)
            data.user?.let { putString(KEY_USER_JSON, gson.toJson(it)) }
                ?: remove(KEY_USER_JSON)
            apply()
        }
    }

    /**
     * The last login phone is not removed, so it stays available for prefill after logout.
     */
    fun logout() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_TOKEN_TYPE)
            .remove(KEY_EXPIRATION)
            .remove(KEY_USER_JSON)
            .apply()
    }
}
