// Stand-in for the app's API server (both the IOT and the AI domain; the real server is not rebuilt):
// one in-memory HTTP server on 127.0.0.1 serving every path the app calls, plus a stand-in for the
// recording device, which uploads a plain-text transcript (POST stub/device/upload or uploadTranscript).
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private class ApiError(val code: Int, override val message: String) : Exception(message)
private class Unauthorized : Exception()

/** A response that is not a JSON envelope: a file (export) or an SSE stream of text chunks. */
private class Raw(val bytes: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap())
private class Stream(val chunks: List<String>)

private enum class Auth { NONE, OPTIONAL, REQUIRED }

private class Route(val payloadKey: String, val auth: Auth, val handler: (Call) -> Any?)

private class Call(val query: Map<String, String>, val body: JsonObject, val user: User?) {
    fun me(): User = user ?: throw Unauthorized()
    fun q(k: String): String? = query[k]?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
    fun qi(k: String): Int? = q(k)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
    fun s(k: String): String? = body.str(k)
    fun i(k: String): Int? = body.str(k)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
}

private fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

private class User(val userId: Int, val phone: String, val createTime: String) {
    var name = "用户" + phone.takeLast(4)
    var email = ""
    var avatar = ""
    var loginTime = createTime
    var smartAnalysis = true
    var quotaMonth = ""
    var quotaUsed = 0
}

private class MarketApp(val idJson: JsonElement, val name: String, val des: String, val statement: String, val type: String) {
    val id: String get() = idJson.asString
}

/** A user's agent (userConfig), copied from a market app. */
private class Agent(val id: Int, val userId: Int, val app: MarketApp, val createTime: String) {
    var lastTime = createTime
}

private class Device(val deviceId: String, val userId: Int, var configId: Int, val bindTime: String, val ccid: String) {
    var lastLogin = bindTime
}

private class Folder(val id: Int, val userId: Int, var name: String, val createTime: String)

/** An uploaded session and its AI record (one conversation with one message). */
private class Record(
    val convId: String, val msgId: Int, val sessionId: String, val userId: Int, val deviceId: String,
    val t: Transcript, val createdAt: Long, val readyAt: Long, var appId: String, var title: String, var message: String,
) {
    val createTime = fmt(createdAt)
    var updateTime = createTime
    var folderId: Int? = null
    var mindMapStatus: Int? = null
    var mindMapReadyAt = 0L
    val ready: Boolean get() = System.currentTimeMillis() >= readyAt
}

private class Chat(val chatId: String, val userId: Int, val sourceMsgId: Int, val visitUserId: Int?, val title: String) {
    val msgs = ArrayList<Pair<String, String>>()
}

private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
private fun fmt(ms: Long): String = TIME.format(Instant.ofEpochMilli(ms))
private fun now(): Long = System.currentTimeMillis()

private fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().apply { v.forEach { add(js(it)) } }
    else -> JsonPrimitive(v.toString())
}

/** A JSON object; null values are left out (the app reads JSON null strings as "null"). */
private fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (k, v) -> if (v != null) add(k, js(v)) } }

private fun <T> List<T>.page(page: Int?, limit: Int?): List<T> {
    val size = (limit ?: 20).coerceAtLeast(1)
    val from = ((page ?: 1).coerceAtLeast(1) - 1).toLong() * size
    return if (from >= this.size) emptyList() else subList(from.toInt(), minOf(this.size, from.toInt() + size))
}

class StubServer(port: Int = 0) {
    private val requestedPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("StubServer is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** How long an uploaded recording reports processing before its record is listed. */
    @Volatile var processingMillis: Long = 3000

    /** How long a mind map stays processing after generate. */
    @Volatile var mindMapMillis: Long = 2000

    private val lock = Any()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val market: List<MarketApp> = loadMarket()
    private val users = LinkedHashMap<Int, User>()
    private val smsCodes = HashMap<String, Pair<String, Long>>()
    private val tokens = HashMap<String, Int>()
    private val agents = LinkedHashMap<Int, Agent>()
    private val devices = LinkedHashMap<String, Device>()
    private val folders = LinkedHashMap<Int, Folder>()
    private val records = LinkedHashMap<String, Record>()
    private val chats = LinkedHashMap<String, Chat>()
    private var nextUserId = 10001
    private var nextAgentId = 201
    private var nextFolderId = 301
    private var nextMsgId = 100001
    private var nextConvId = 5000001
    private val routes = HashMap<String, Route>()

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 50)
        val ex = Executors.newFixedThreadPool(6) { r -> Thread(r, "stubserver").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The recording-device stand-in: makes a session and its record for a bound device; returns the sessionId. */
    fun uploadTranscript(deviceId: String, transcript: String): String =
        synchronized(lock) {
            try {
                createRecord(deviceId, transcript).sessionId
            } catch (e: ApiError) {
                throw IllegalArgumentException(e.message)
            }
        }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/')
            val route = routes["${ex.requestMethod} $path"]
            if (route == null) {
                send(ex, 404, obj("code" to 404, "message" to "接口不存在: ${ex.requestMethod} /$path"))
                return
            }
            val query = parseQuery(ex.requestURI.rawQuery)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
            val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.substringAfterLast(' ')?.takeIf { it.isNotBlank() }
            val out = synchronized(lock) {
                val user = if (route.auth == Auth.NONE || token == null) null else tokens[token]?.let { users[it] } ?: throw Unauthorized()
                if (route.auth == Auth.REQUIRED && user == null) throw Unauthorized()
                route.handler(Call(query, body, user))
            }
            when (out) {
                is Raw -> {
                    ex.responseHeaders.set("Content-Type", out.contentType)
                    out.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
                    ex.sendResponseHeaders(200, out.bytes.size.toLong())
                    ex.responseBody.use { it.write(out.bytes) }
                }
                is Stream -> stream(ex, out)
                else -> send(ex, 200, obj("code" to 200, "message" to "success", route.payloadKey to out))
            }
        } catch (e: Unauthorized) {
            send(ex, 401, obj("code" to 401, "message" to "登录已失效，请重新登录"))
        } catch (e: ApiError) {
            // The stream client only sees errors as non-2xx statuses; everything else reads code/message from a 200.
            val sse = ex.requestURI.path.endsWith("/question/completions")
            send(ex, if (sse) 400 else 200, obj("code" to e.code, "message" to e.message))
        } catch (e: Exception) {
            runCatching { send(ex, 500, obj("code" to 500, "message" to (e.message ?: e.toString()))) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** SSE: one `data:` line per chunk, sent in two writes (a network read may end inside a character), then [DONE]. */
    private fun stream(ex: HttpExchange, s: Stream) {
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            for (chunk in s.chunks) {
                val event = "data: ${gson.toJson(obj("content" to chunk))}\n\n".toByteArray(Charsets.UTF_8)
                for ((from, to) in listOf(0 to event.size / 2, event.size / 2 to event.size)) {
                    out.write(event, from, to - from)
                    out.flush()
                    Thread.sleep(15)
                }
            }
            out.write("data: [DONE]\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun on(method: String, path: String, key: String, auth: Auth, handler: (Call) -> Any?) {
        routes["$method $path"] = Route(key, auth, handler)
    }

    private fun loadMarket(): List<MarketApp> {
        val prop = System.getProperty("stubserver.market")?.let { File(it) }
        val file = prop ?: generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/market.json") }.firstOrNull { it.isFile }
        val text = file?.readText() ?: javaClass.getResource("/stubs/market.json")?.readText()
            ?: error("stubs/market.json not found (set -Dstubserver.market=<path>)")
        return JsonParser.parseString(text).asJsonArray.map { e ->
            val o = e.asJsonObject
            MarketApp(o.get("id"), o.str("name").orEmpty(), o.str("des").orEmpty(), o.str("statement").orEmpty(), o.str("type").orEmpty())
        }
    }

    // ---- model helpers (called under lock) ----

    private fun userJson(u: User) = obj(
        "userId" to u.userId, "username" to u.phone, "name" to u.name, "tel" to u.phone, "email" to u.email,
        "limit" to 800, "createTime" to u.createTime, "totalMessage" to records.values.count { it.userId == u.userId && it.ready },
        "aliveNumber" to 0, "totalDevice" to devices.values.count { it.userId == u.userId }, "avatar" to u.avatar,
        "state" to "1", "isAdmin" to "0", "wxOpenid" to "", "loginIp" to "127.0.0.1", "code" to "", "loginTime" to u.loginTime,
    )

    private fun charge(u: User, points: Int) {
        val month = fmt(now()).take(7)
        if (u.quotaMonth != month) { u.quotaMonth = month; u.quotaUsed = 0 }
        u.quotaUsed += points
    }

    private fun agentOf(u: User, id: Int?): Agent =
        agents[id ?: -1]?.takeIf { it.userId == u.userId } ?: throw ApiError(404, "智能体不存在")

    private fun deviceOf(u: User, id: String?): Device =
        devices[id.orEmpty()]?.takeIf { it.userId == u.userId } ?: throw ApiError(404, "设备不存在或未绑定")

    private fun folderOf(u: User, id: Int?): Folder =
        folders[id ?: -1]?.takeIf { it.userId == u.userId } ?: throw ApiError(404, "文件夹不存在")

    /** A record by conversation id or by its message id. */
    private fun recordOf(u: User, id: String?): Record =
        (records[id.orEmpty()] ?: records.values.firstOrNull { it.msgId.toString() == id })
            ?.takeIf { it.userId == u.userId } ?: throw ApiError(404, "记录不存在")

    private fun sessionOf(u: User, sessionId: String?): Record =
        records.values.firstOrNull { it.sessionId == sessionId && it.userId == u.userId } ?: throw ApiError(404, "会话不存在")

    private fun createRecord(deviceId: String, transcript: String): Record {
        val d = devices[deviceId.trim()] ?: throw ApiError(404, "设备未绑定: $deviceId")
        val u = users.getValue(d.userId)
        val t = Transcript(transcript)
        if (t.segments.isEmpty()) throw ApiError(400, "转写内容为空")
        val agent = agents[d.configId]
        val at = now()
        val r = Record(
            convId = (nextConvId++).toString(), msgId = nextMsgId++, sessionId = UUID.randomUUID().toString().replace("-", ""),
            userId = u.userId, deviceId = d.deviceId, t = t, createdAt = at, readyAt = at + processingMillis,
            appId = agent?.app?.id.orEmpty(), title = t.title,
            message = t.composeMessage(agent?.app?.name, agent?.app?.let { "${it.des} ${it.statement}" }),
        )
        records[r.convId] = r
        d.lastLogin = fmt(at)
        agent?.lastTime = fmt(at)
        charge(u, ((t.durationMs + 59_999) / 60_000).toInt().coerceAtLeast(1))
        return r
    }

    private fun rowJson(r: Record): JsonObject {
        val f = r.folderId?.let { folders[it] }
        return obj(
            "id" to r.convId, "sessionId" to r.sessionId, "userId" to r.userId, "title" to r.title,
            "msgList" to listOf(obj("id" to r.msgId, "message" to r.message, "createTime" to r.createTime)),
            "summary" to r.t.summary, "visitUserId" to f?.id, "visitUserName" to f?.name.orEmpty(), "appId" to r.appId,
            "deviceId" to r.deviceId, "createTime" to r.createTime, "updateTime" to r.updateTime,
        )
    }

    private fun chatJson(c: Chat) = obj(
        "id" to c.chatId, "chatId" to c.chatId, "sourceMsgId" to c.sourceMsgId, "visitUserId" to c.visitUserId,
        "title" to c.title, "state" to 0,
        "msgList" to c.msgs.map { (role, msg) -> obj("chatId" to c.chatId, "role" to role, "msg" to msg) },
    )

    /** Tokens as a language model streams them: a space starts one, a newline is one, none passes 12 characters. */
    private fun chunks(text: String): List<String> {
        val out = ArrayList<String>()
        var from = 0
        for (i in 1 until text.length) {
            val cut = text[i] == ' ' || text[i] == '\n' || text[i - 1] == '\n' || i - from >= 12
            if (cut && !Character.isHighSurrogate(text[i - 1])) {
                out += text.substring(from, i); from = i
            }
        }
        out += text.substring(from)
        return out
    }

    init {
        // ---- IOT domain: payload under "data" ----
        on("POST", "api/user/sendSmsCaptcha", "data", Auth.NONE) { c ->
            val phone = c.s("phone") ?: throw ApiError(400, "请输入手机号")
            if (!Regex("1[3-9]\\d{9}").matches(phone)) throw ApiError(400, "手机号格式不正确")
            val code = "%06d".format(random.nextInt(1_000_000))
            smsCodes[phone] = code to now() + 5 * 60_000
            obj("code" to code)
        }
        on("POST", "api/user/app/loginBySms", "data", Auth.NONE) { c ->
            val phone = c.s("phone") ?: throw ApiError(400, "请输入手机号")
            val (code, expires) = smsCodes[phone] ?: throw ApiError(400, "请先获取验证码")
            if (now() > expires) throw ApiError(400, "验证码已过期，请重新获取")
            if (c.s("code") != code) throw ApiError(400, "验证码错误")
            smsCodes.remove(phone)
            val u = users.values.firstOrNull { it.phone == phone }
                ?: User(nextUserId++, phone, fmt(now())).also { users[it.userId] = it }
            u.loginTime = fmt(now())
            val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            tokens[token] = u.userId
            obj("token" to token, "tokenType" to "Bearer", "expiration" to 7 * 24 * 3600, "user" to userJson(u))
        }
        on("GET", "api/user/getByUserId", "data", Auth.REQUIRED) { c -> userJson(c.me()) }
        on("POST", "api/user/update", "data", Auth.REQUIRED) { c ->
            val u = c.me()
            u.name = c.s("name") ?: throw ApiError(400, "昵称不能为空")
            c.body.str("email")?.let { u.email = it }
            c.body.str("avatar")?.let { u.avatar = it }
            null
        }
        on("GET", "api/user/smartAnalysisStatus", "data", Auth.REQUIRED) { c -> obj("smartAnalysisEnabled" to c.me().smartAnalysis) }
        on("POST", "api/userConfig/update", "data", Auth.REQUIRED) { c ->
            c.me().smartAnalysis = when (c.s("smartAnalysisEnabled")?.lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> throw ApiError(400, "smartAnalysisEnabled 无效")
            }
            null
        }
        on("GET", "api/jwAigcApp/query", "data", Auth.OPTIONAL) { c ->
            val name = c.q("name")?.lowercase()
            val type = c.q("type")
            val added = agents.values.filter { it.userId == c.user?.userId }.map { it.app.id }.toSet()
            val hits = market.filter { (name == null || it.name.lowercase().contains(name)) && (type == null || it.type == type) }
            obj("total" to hits.size, "list" to hits.page(c.qi("page"), c.qi("limit")).map {
                obj("id" to it.idJson, "name" to it.name, "des" to it.des, "statement" to it.statement, "type" to it.type,
                    "has_add_flag" to (it.id in added))
            })
        }
        on("POST", "api/userConfig/addByAigcApp", "data", Auth.REQUIRED) { c ->
            val u = c.me()
            val id = c.s("id") ?: c.s("appId") ?: c.s("aigcAppId")
            val app = market.firstOrNull { it.id == id } ?: throw ApiError(404, "智能体不存在")
            if (agents.values.any { it.userId == u.userId && it.app.id == app.id }) throw ApiError(409, "已添加该智能体")
            val a = Agent(nextAgentId++, u.userId, app, fmt(now()))
            agents[a.id] = a
            obj("id" to a.id)
        }
        on("GET", "api/userConfig/query", "data", Auth.REQUIRED) { c ->
            val u = c.me()
            obj("list" to agents.values.filter { it.userId == u.userId }.map { a ->
                obj("id" to a.id, "userId" to a.userId, "lastTime" to a.lastTime, "createTime" to a.createTime,
                    "deviceId" to devices.values.firstOrNull { it.configId == a.id }?.deviceId.orEmpty(),
                    "smartAnalysisEnabled" to if (u.smartAnalysis) "1" else "0",
                    "modelConfig" to obj("configName" to a.app.name, "configDesc" to a.app.des.ifBlank { Transcript.cut(a.app.statement, 40) },
                        "appId" to a.app.id, "type" to a.app.type))
            })
        }
        on("POST", "api/userConfig/delete", "data", Auth.REQUIRED) { c ->
            val a = agentOf(c.me(), c.i("id"))
            agents.remove(a.id)
            devices.values.removeIf { it.configId == a.id }
            null
        }
        on("GET", "api/device/wx/bindInfoGroup", "data", Auth.REQUIRED) { c ->
            val u = c.me()
            val only = c.qi("userConfigId")
            obj("list" to devices.values.filter { it.userId == u.userId && (only == null || it.configId == only) }.map { d ->
                obj("deviceId" to d.deviceId, "macAddress" to d.deviceId, "deviceName" to "录音设备 ${d.deviceId.takeLast(4)}",
                    "lastLogin" to d.lastLogin, "version" to "1.0.0", "ccid" to d.ccid, "userConfigId" to d.configId,
                    "agentName" to agents[d.configId]?.app?.name.orEmpty(), "bindTime" to d.bindTime)
            })
        }
        on("POST", "api/device/wx/add", "data", Auth.REQUIRED) { c ->
            val u = c.me()
            val code = c.s("code") ?: throw ApiError(400, "请输入设备码")
            if (code.any { it.isWhitespace() }) throw ApiError(400, "设备码格式不正确")
            val a = agentOf(u, c.i("userConfigId"))
            devices[code]?.let { throw ApiError(409, if (it.userId == u.userId) "设备已绑定" else "设备已被其他账号绑定") }
            if (devices.values.any { it.configId == a.id }) throw ApiError(409, "该智能体已绑定设备")
            devices[code] = Device(code, u.userId, a.id, fmt(now()), "8986" + (1..16).joinToString("") { random.nextInt(10).toString() })
            obj("deviceId" to code)
        }
        on("POST", "api/device/wx/delete", "data", Auth.REQUIRED) { c ->
            devices.remove(deviceOf(c.me(), c.s("deviceId")).deviceId)
            null
        }
        on("POST", "api/device/wx/updateUserConfig", "data", Auth.REQUIRED) { c ->
            val u = c.me()
            val d = deviceOf(u, c.s("deviceId"))
            val a = agentOf(u, c.i("userConfigId"))
            // The target agent's current device (if any) takes this device's old agent: each agent has one device.
            devices.values.firstOrNull { it.configId == a.id && it !== d }?.configId = d.configId
            d.configId = a.id
            null
        }
        on("GET", "api/message/wx/detail", "data", Auth.REQUIRED) { c ->
            val r = sessionOf(c.me(), c.q("sessionId"))
            val startAbs = r.createdAt - r.t.durationMs
            obj("list" to listOf(obj(
                "sessionId" to r.sessionId, "message" to r.t.plainText, "createTime" to r.createTime,
                "transcriptSegments" to r.t.segments.map { s ->
                    obj("text" to s.text, "speakerLabel" to "speaker#${s.speakerNo}", "speakerId" to s.speakerNo.toString(),
                        "speakerName" to s.speaker, "startTime" to s.startMs, "endTime" to s.endMs, "endTimeText" to Transcript.mmss(s.endMs),
                        "absoluteEndTime" to startAbs + s.endMs, "absoluteEndTimeText" to fmt(startAbs + s.endMs))
                },
            )))
        }
        on("POST", "api/message/wx/updateMsg", "data", Auth.REQUIRED) { c ->
            val r = recordOf(c.me(), c.s("id"))
            r.message = c.body.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: throw ApiError(400, "内容不能为空")
            r.updateTime = fmt(now())
            null
        }
        on("GET", "api/message/wx/sessionAnalysis", "data", Auth.REQUIRED) { c ->
            val r = sessionOf(c.me(), c.q("sessionId"))
            if (!r.ready) throw ApiError(409, "录音仍在处理中")
            obj("sessionId" to r.sessionId, "chaptersJson" to r.t.chaptersJson(),
                "paragraphSummary" to obj("Summarization" to obj("ParagraphTitle" to r.title, "ParagraphSummary" to r.t.summary)))
        }
        on("GET", "api/message/wx/queryProcessingStatus", "data", Auth.REQUIRED) { c ->
            val u = c.me()
            val busy = records.values.filter { it.userId == u.userId && !it.ready }.sortedByDescending { it.createdAt }
            obj("count" to busy.size, "list" to busy.map { r ->
                val half = now() - r.createdAt < (r.readyAt - r.createdAt) / 2
                obj("processing" to true, "sessionId" to r.sessionId, "deviceId" to r.deviceId, "userId" to r.userId,
                    "stage" to if (half) "transcribing" else "analyzing", "stageText" to if (half) "正在转写录音" else "正在整理录音",
                    "startTime" to r.createTime)
            })
        }
        on("POST", "api/message/wx/generateSessionMindMap", "data", Auth.REQUIRED) { c ->
            val r = sessionOf(c.me(), c.s("sessionId"))
            if (!r.ready) throw ApiError(409, "录音仍在处理中")
            if (!(r.mindMapStatus == 0 && now() < r.mindMapReadyAt)) {
                r.mindMapStatus = 0
                r.mindMapReadyAt = now() + mindMapMillis
            }
            obj("sessionId" to r.sessionId, "status" to 0)
        }
        on("GET", "api/message/wx/sessionMindMap", "data", Auth.REQUIRED) { c ->
            val r = sessionOf(c.me(), c.q("sessionId"))
            if (r.mindMapStatus == 0 && now() >= r.mindMapReadyAt) r.mindMapStatus = 1
            obj("sessionId" to r.sessionId, "status" to r.mindMapStatus,
                "mindMapContent" to if (r.mindMapStatus == 1) r.t.mindMapJson() else null)
        }

        // ---- AI domain: payload under "result" ----
        on("GET", "api/ai/quota/balance", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            charge(u, 0)
            val free = (800 - u.quotaUsed).coerceAtLeast(0)
            obj("deviceCount" to devices.values.count { it.userId == u.userId }, "monthlyInitialQuota" to 800, "freeRemain" to free,
                "paidRemain" to 0, "totalRemain" to free, "paidProgressBaseQuota" to 500, "month" to u.quotaMonth)
        }
        on("GET", "api/aigc/conversation/wx/page", "result", Auth.OPTIONAL) { c ->
            val u = c.user ?: return@on obj("rows" to emptyList<Any>(), "total" to 0)
            val folder = c.qi("visitUserId")?.takeIf { it > 0 }
            val kw = c.q("keyword")?.lowercase()
            val appType = c.q("appType")
            val rows = records.values.filter { r ->
                r.userId == u.userId && r.ready && (folder == null || r.folderId == folder) &&
                    (kw == null || r.title.lowercase().contains(kw) || r.message.lowercase().contains(kw)) &&
                    (appType == null || r.appId == appType || market.firstOrNull { it.id == r.appId }?.type == appType)
            }.sortedWith(compareByDescending<Record> { it.createdAt }.thenByDescending { it.msgId })
            obj("total" to rows.size, "rows" to rows.page(c.qi("page"), c.qi("limit")).map { rowJson(it) })
        }
        on("POST", "api/aigc/conversation/wx/deleteChatRecord", "result", Auth.REQUIRED) { c ->
            val r = recordOf(c.me(), c.s("id"))
            records.remove(r.convId)
            chats.values.removeIf { it.userId == r.userId && it.sourceMsgId == r.msgId }
            null
        }
        on("POST", "api/aigc/conversation/wx/rebindVisitUser", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            val r = recordOf(u, c.s("messageId") ?: c.s("id"))
            r.folderId = c.i("visitUserId")?.takeIf { it > 0 }?.let { folderOf(u, it).id }
            r.updateTime = fmt(now())
            null
        }
        on("GET", "api/aigc/conversation/wx/export", "result", Auth.REQUIRED) { c ->
            val r = recordOf(c.me(), c.q("conversationId"))
            val lines = Export.lines(r.title, r.createTime, r.folderId?.let { folders[it]?.name }, r.message, r.t)
            val (ext, bytes, type) = when (c.q("format")?.lowercase()) {
                "md" -> Triple("md", Export.markdown(lines), "text/markdown; charset=utf-8")
                "docx" -> Triple("docx", Export.docx(lines), "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                else -> throw ApiError(400, "不支持的导出格式")
            }
            val utf8Name = URLEncoder.encode("${r.title}.$ext", "UTF-8").replace("+", "%20")
            Raw(bytes, type, mapOf("Content-Disposition" to "attachment; filename=\"record-${r.convId}.$ext\"; filename*=UTF-8''$utf8Name"))
        }
        on("PUT", "api/aigc/conversation", "result", Auth.REQUIRED) { c ->
            val r = recordOf(c.me(), c.s("id"))
            r.title = c.s("title") ?: throw ApiError(400, "标题不能为空")
            r.updateTime = fmt(now())
            null
        }
        on("POST", "api/aigc/wx/chat/resetAnswer", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            val r = recordOf(u, c.s("chatId"))
            val appId = c.s("appId")
            val app = agents.values.firstOrNull { it.userId == u.userId && it.app.id == appId }?.app
                ?: market.firstOrNull { it.id == appId } ?: throw ApiError(404, "智能体不存在")
            r.appId = app.id
            r.message = r.t.composeMessage(app.name, "${app.des} ${app.statement}")
            r.updateTime = fmt(now())
            charge(u, 2)
            obj("id" to r.convId, "message" to r.message)
        }
        on("GET", "api/visitUser/query", "result", Auth.OPTIONAL) { c ->
            val u = c.user ?: return@on obj("list" to emptyList<Any>(), "total" to 0)
            val name = c.q("visitName")?.lowercase()
            val list = folders.values.filter { it.userId == u.userId && (name == null || it.name.lowercase().contains(name)) }.reversed()
            obj("total" to list.size, "list" to list.page(c.qi("page"), c.qi("limit")).map { f ->
                obj("id" to f.id, "visitUserId" to f.id, "userId" to f.userId, "visitName" to f.name, "createTime" to f.createTime,
                    "iotConversationCount" to records.values.count { it.folderId == f.id && it.ready })
            })
        }
        on("POST", "api/visitUser/add", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            val name = c.s("visitName") ?: throw ApiError(400, "文件夹名不能为空")
            if (folders.values.any { it.userId == u.userId && it.name == name }) throw ApiError(409, "文件夹已存在")
            val f = Folder(nextFolderId++, u.userId, name, fmt(now()))
            folders[f.id] = f
            obj("id" to f.id)
        }
        on("POST", "api/visitUser/update", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            val f = folderOf(u, c.i("visitUserId") ?: c.i("id"))
            val name = c.s("visitName") ?: throw ApiError(400, "文件夹名不能为空")
            if (folders.values.any { it.userId == u.userId && it.name == name && it !== f }) throw ApiError(409, "文件夹已存在")
            f.name = name
            null
        }
        on("POST", "api/visitUser/dismiss", "result", Auth.REQUIRED) { c ->
            val f = folderOf(c.me(), c.i("visitUserId") ?: c.i("id"))
            folders.remove(f.id)
            records.values.filter { it.folderId == f.id }.forEach { it.folderId = null }
            null
        }
        on("GET", "api/aigc/wx/chat/question/messages", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            val chat = c.q("chatId")?.let { id -> chats[id]?.takeIf { it.userId == u.userId } }
                ?: chats.values.firstOrNull { it.userId == u.userId && it.sourceMsgId == c.qi("sourceMsgId") }
            chat?.let { chatJson(it) } ?: obj("msgList" to emptyList<Any>())
        }
        on("POST", "api/aigc/conversation/wx/addQuestionConversation", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            val src = c.i("sourceMsgId") ?: throw ApiError(400, "sourceMsgId 无效")
            val r = recordOf(u, src.toString())
            val chat = chats.values.firstOrNull { it.userId == u.userId && it.sourceMsgId == r.msgId }
                ?: Chat(UUID.randomUUID().toString().replace("-", ""), u.userId, r.msgId, c.i("visitUserId")?.takeIf { it > 0 },
                    c.s("title") ?: r.title).also { chats[it.chatId] = it }
            chatJson(chat)
        }
        on("POST", "api/aigc/wx/chat/question/completions", "result", Auth.REQUIRED) { c ->
            val u = c.me()
            val chat = chats[c.s("chatId").orEmpty()]?.takeIf { it.userId == u.userId } ?: throw ApiError(404, "会话不存在")
            val question = c.s("message") ?: throw ApiError(400, "问题不能为空")
            val r = records.values.firstOrNull { it.userId == u.userId && it.msgId == chat.sourceMsgId } ?: throw ApiError(404, "记录不存在")
            val answer = r.t.answer(question)
            chat.msgs += "user" to question
            chat.msgs += "assistant" to answer
            charge(u, 1)
            Stream(chunks(answer))
        }

        // ---- recording-device stand-in ----
        on("POST", "stub/device/upload", "data", Auth.NONE) { c ->
            val r = createRecord(c.s("deviceId") ?: throw ApiError(400, "deviceId 为空"), c.body.get("transcript")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty())
            obj("sessionId" to r.sessionId, "conversationId" to r.convId, "messageId" to r.msgId, "readyAt" to fmt(r.readyAt))
        }
    }
}

/** Runs the stand-in alone: `stubserver.StubServerKt [port]` (default 8089). */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toIntOrNull() ?: 8089).start()
    println("StubServer listening on ${server.baseUrl}")
    CountDownLatch(1).await()
}
