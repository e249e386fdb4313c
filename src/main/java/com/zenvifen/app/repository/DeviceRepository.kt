/*
 * Wraps the device and agent endpoints of the IOT service for the signed-in user and returns each
 * outcome as a Result. Each public method follows the same steps. It gets the user id from the
 * session through requireUserId and trims and checks its inputs. It then sends one request and
 * reads the body text once. Read calls check the HTTP status and parse the JSON; write calls only
 * require a JSON code of 200. Every error() thrown on the way is caught by runCatching and becomes
 * Result.failure, so callers never see exceptions. The parsers accept loose JSON, where a value
 * may be a number or a string, and null or "null" counts as absent.
 */
package com.zenvifen.app.repository

import com.zenvifen.app.data.model.DeviceAgentItem
import com.zenvifen.app.data.model.DeviceBindItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.network.APIDomain
import com.zenvifen.app.network.ApiClient
import com.zenvifen.app.network.DeviceApiService
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

class DeviceRepository {

    /**
     * This is a getter, so each access builds a new service through ApiClient.retrofit for the IOT
     * domain; the class caches no instance.
     */
    private val api: DeviceApiService
        get() = ApiClient.retrofit(APIDomain.IOT).create(DeviceApiService::class.java)

    /**
     * The HTTP check alone is not enough here, because parseAgentItems also rejects a JSON code
     * other than 200.
     */
    suspend fun fetchAgentList(): Result<List<DeviceAgentItem>> = runCatching {
        val userId = requireUserId()
        val response = api.fetchAgentConfigs(userId)
        // The body is read into raw once and passed to both the check and the parser, because an
        // OkHttp response body can be consumed only once.
        val raw = response.responseBodyString()
        response.ensureRequestSucceeded(raw)
        parseAgentItems(raw)
    }

    suspend fun deleteUserConfig(id: Int): Result<Unit> = runCatching {
        val userId = requireUserId()
        // Zero and negative ids fail before any request is sent.
        if (id <= 0) error("无效的智能体ID")
        val response = api.deleteUserConfig(
            mapOf(
                "id" to id,
                "userId" to userId.toString()
            )
        )
        // The reply counts as success only with an HTTP success status, a non-blank body and a
        // JSON code of exactly 200.
        response.ensureCode200(response.responseBodyString())
        Unit
    }

    suspend fun fetchSmartAnalysisEnabled(): Result<Boolean> = runCatching {
        val userId = requireUserId()
        val response = api.fetchSmartAnalysisStatus(userId)
        val raw = response.responseBodyString()
        response.ensureRequestSucceeded(raw)
        // A null from the parser, meaning the body is not JSON or no recognised flag was found,
        // becomes a failure.
        parseSmartAnalysisEnabled(raw) ?: error("无法解析智能分析状态")
    }

    suspend fun updateSmartAnalysis(enabled: Boolean): Result<Unit> = runCatching {
        val userId = requireUserId()
        val response = api.updateSmartAnalysis(
            mapOf(
                "userId" to userId,
                "smartAnalysisEnabled" to if (enabled) "1" else "0"
            )
        )
        response.ensureCode200(response.responseBodyString())
        Unit
    }

    /**
     * A null userConfigId is passed to the service unchanged.
     */
    suspend fun fetchDeviceList(userConfigId: Int? = null): Result<List<DeviceBindItem>> = runCatching {
        val userId = requireUserId()
        val response = api.fetchBindInfoGroup(userId, userConfigId)
        val raw = response.responseBodyString()
        response.ensureRequestSucceeded(raw)
        parseBindItems(raw)
    }

    suspend fun unbindDevice(deviceId: String): Result<Unit> = runCatching {
        val userId = requireUserId()
        val trimmed = deviceId.trim()
        if (trimmed.isEmpty()) error("deviceId 为空")
        val response = api.unbindDevice(
            mapOf(
                "deviceId" to trimmed,
                "userId" to userId
            )
        )
        response.ensureCode200(response.responseBodyString())
        Unit
    }

    suspend fun bindDevice(code: String, userConfigId: String): Result<Unit> = runCatching {
        val userId = requireUserId()
        val trimmedCode = code.trim()
        if (trimmedCode.isEmpty()) error("设备绑定码为空")
        val trimmedUserConfigId = userConfigId.trim()
        if (trimmedUserConfigId.isEmpty()) error("userConfigId 为空")
        val response = api.bindDevice(
            mapOf(
                "userId" to userId,
                "code" to trimmedCode,
                "userConfigId" to (trimmedUserConfigId.toIntOrNull() ?: trimmedUserConfigId)
            )
        )
        response.ensureCode200(response.responseBodyString())
        Unit
    }

    suspend fun updateUserConfig(deviceId: String, userConfigId: Int): Result<Unit> = runCatching {
        val userId = requireUserId()
        val trimmedDeviceId = deviceId.trim()
        if (trimmedDeviceId.isEmpty()) error("deviceId 为空")
        if (userConfigId <= 0) error("userConfigId 无效")
        val response = api.updateUserConfig(
            mapOf(
                "deviceId" to trimmedDeviceId,
                "userId" to userId,
                "userConfigId" to userConfigId
            )
        )
        response.ensureCode200(response.responseBodyString())
        Unit
    }

    private fun requireUserId(): Int {
        val userId = UserSessionManager.apiUserId
        // The call fails if there is no token or if the stored id is zero or negative, so no
        // request ever carries such an id.
        if (!UserSessionManager.hasToken || userId <= 0) error("请先登录")
        return userId
    }

    // Falls back to the error body when the regular body is missing or blank.
    private fun Response<ResponseBody>.responseBodyString(): String =
        body()?.string()?.ifBlank { null } ?: errorBody()?.string().orEmpty()

    private fun Response<ResponseBody>.ensureRequestSucceeded(raw: String) {
        if (!isSuccessful) error("网络错误(${code()})")
        if (raw.isBlank()) error("响应为空")
    }

    private fun Response<ResponseBody>.ensureCode200(raw: String) {
        ensureRequestSucceeded(raw)
        // A body that is not JSON fails with the raw text as its message.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: error(raw)
        val code = json.optInt("code", -1)
        if (code != 200) {
            // For example, {"code":500,"message":""} fails with the whole raw body as its message,
            // because the message is blank.
            val msg = json.optString("message").ifBlank { raw }
            error(msg)
        }
    }

    private fun parseAgentItems(raw: String): List<DeviceAgentItem> {
        val json = JSONObject(raw)
        if (json.optInt("code", -1) != 200) {
            error(json.optString("message").ifBlank { "请求失败" })
        }
        val data = json.optJSONObject("data")
        // A missing "data" or "list" gives an empty list rather than an error.
        val list = data?.optJSONArray("list") ?: JSONArray()
        val result = ArrayList<DeviceAgentItem>()
        for (index in 0 until list.length()) {
            // Entries that are not objects, or whose id cannot be read as an Int (such as
            // "id":"abc"), are skipped silently.
            val item = list.optJSONObject(index) ?: continue
            val id = item.jsonInt("id") ?: continue
            val modelConfig = item.optJSONObject("modelConfig")
            result.add(
                DeviceAgentItem(
                id,
                modelConfig?.jsonFlexibleString("configName"),
                modelConfig?.jsonFlexibleString("configDesc"),
                item.jsonFlexibleString("lastTime"),
                item.jsonFlexibleString("deviceId"),
                modelConfig?.jsonFlexibleString("appId"),
                item.jsonFlexibleString("smartAnalysisEnabled")
            ))
        }
        return result
    }

    private fun parseBindItems(raw: String): List<DeviceBindItem> {
        val json = JSONObject(raw)
        if (json.optInt("code", -1) != 200) {
            error(json.optString("message").ifBlank { "请求失败" })
        }
        val data = json.opt("data")
        // "data" may be the array itself or an object that holds "list"; any other shape gives no
        // items.
        val array = when (data) {
            is JSONArray -> data
            is JSONObject -> data.optJSONArray("list") ?: JSONArray()
            else -> JSONArray()
        }
        val result = ArrayList<DeviceBindItem>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            result.add(
                DeviceBindItem(
                deviceName = item.jsonFlexibleString("deviceName"),
                macAddress = item.jsonFlexibleString("macAddress"),
                lastLogin = item.jsonFlexibleString("lastLogin"),
                version = item.jsonFlexibleString("version"),
                ccid = item.jsonFlexibleString("ccid"),
                agentName = item.jsonFlexibleString("agentName"),
                deviceId = item.jsonFlexibleString("deviceId"),
                id = item.jsonFlexibleString("id"),
                deviceCode = item.jsonFlexibleString("deviceCode"),
                equipmentId = item.jsonFlexibleString("equipmentId"),
                bindId = item.jsonFlexibleString("bindId"),
                userDeviceId = item.jsonFlexibleString("userDeviceId")
            ))
        }
        return result
    }

    private fun parseSmartAnalysisEnabled(raw: String): Boolean? {
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val code = json.optInt("code", -1)
        if (code != 200) {
            error(json.optString("message").ifBlank { "请求失败" })
        }
        // The flag may sit under "data", at the root, or under "result".
        val dataFlag = (json.optJSONObject("data")?.opt("smartAnalysisEnabled")).parseBoolFlag()
        if (dataFlag != null) return dataFlag
        val rootFlag = json.opt("smartAnalysisEnabled").parseBoolFlag()
        if (rootFlag != null) return rootFlag
        val result = json.optJSONObject("result")
        return result?.opt("smartAnalysisEnabled").parseBoolFlag()
    }

    /**
     * Numbers are true when non-zero, so 2 gives true. Strings are trimmed and compared without
     * case, so " TRUE " gives true, but "2" or a Double gives null.
     */
    private fun Any?.parseBoolFlag(): Boolean? {
        return when (this) {
            is Boolean -> this
            is Int -> this != 0
            is Long -> this != 0L
            is String -> when (trim().lowercase()) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> null
            }
            else -> null
        }
    }

    private fun JSONObject.jsonFlexibleString(key: String): String? {
        // The has and isNull checks come first because get throws for a missing key.
        if (!has(key) || isNull(key)) return null
        val v = get(key)
        return when (v) {
            is String -> v.normalizeString()
            is Int -> v.toString().normalizeString()
            is Long -> v.toString().normalizeString()
            is Double -> {
                // A whole Double loses its fraction, so 5.0 becomes "5", while 5.5 stays "5.5".
                val l = v.toLong()
                (if (l.toDouble() == v) l.toString() else v.toString()).normalizeString()
            }
            else -> v.toString().normalizeString()
        }
    }

    /**
     * Blank text and the literal word null in any case, such as " NULL ", both give null.
     */
    private fun String?.normalizeString(): String? {
        val text = this?.trim().orEmpty()
        if (text.isEmpty()) return null
        if (text.equals("null", ignoreCase = true)) return null
        return text
    }

    private fun JSONObject.jsonInt(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        val v = get(key)
        // A Long is narrowed with toInt and a decimal string is parsed; any other type, such as
        // the Double 3.0, gives null.
        return when (v) {
            is Int -> v
            is Long -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
    }
}
