// Stand-in for the servers the app talks to: its backend proxy (register, push, props, feedback,
// where, Volc tables, telemetry, and the Volc streaming and batch speech services behind it),
// DashScope (Qwen realtime and batch speech, chat completions) and the offline pack's download host.
// HTTPS and WSS on localhost; speech and model answers are the phrases and replies the run gives it.
package stubs.server

import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.MultipartReader
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okio.Buffer
import org.json.JSONObject

class StandInServer(
    val apiKey: String = "stand-in-key",
    phrases: List<String> = emptyList(),
    replies: List<String> = emptyList(),
    @Volatile var city: String = "杭州",
    props: Map<String, String> = emptyMap(),
    packFiles: Map<String, ByteArray> = emptyMap(),
) : Closeable {
    /** Speech pace: one character of the phrase shows per this many ms of audio. */
    @Volatile var msPerChar = 200

    private val phrases = ConcurrentLinkedQueue(phrases)
    private val replies = ConcurrentLinkedQueue(replies)
    private val props = ConcurrentHashMap(props)
    @Volatile private var propsAt = System.currentTimeMillis()
    private val packFiles = HashMap(packFiles)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var lastToken: String? = null
    private val eventLog = CopyOnWriteArrayList<String>()
    private val acked = HashMap<String, Long>()
    private val feedbackLog = CopyOnWriteArrayList<String>()
    private val pushLog = CopyOnWriteArrayList<String>()
    private val chatLog = CopyOnWriteArrayList<String>()
    private val tagLog = CopyOnWriteArrayList<String>()
    private val configLog = CopyOnWriteArrayList<String>()
    private val tableFiles = ConcurrentHashMap<String, String>()
    private val tableIds = AtomicInteger()
    private val batches = ConcurrentHashMap<String, String>()
    private val socketCount = AtomicInteger()
    @Volatile private var port = 0

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                route(request)
            } catch (e: Exception) {
                json(400, JSONObject().put("error", e.toString()))
            }.apply {
                // A HEAD answer carries no body: bytes left on the connection would garble the next answer.
                if (request.method == "HEAD" && getBody() != null) setBody("")
            }
        }
    }

    /** Starts on a free port, serving the JVM's stand-in certificate, which is trusted from now on. */
    fun start(): StandInServer = apply {
        quiet.level = Level.WARNING
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(Trust.certificate()).build().sslSocketFactory(), false)
        server.start(InetAddress.getByName("localhost"), 0)
        port = server.port
    }

    val baseUrl: String get() = "https://$host"
    val host: String get() = "localhost:${port.also { check(it != 0) { "not started" } }}"
    val wsBase: String get() = "wss://$host"
    val packBase: String get() = "$baseUrl/pack/"

    fun hear(vararg phrase: String) { phrases += phrase }
    fun reply(vararg reply: String) { replies += reply }
    fun setProp(key: String, value: String) { props[key] = value; propsAt = System.currentTimeMillis() }

    val events: List<String> get() = eventLog.toList()
    val feedback: List<String> get() = feedbackLog.toList()
    val pushTokens: List<String> get() = pushLog.toList()
    val chatRequests: List<String> get() = chatLog.toList()
    val corpusTags: List<String> get() = tagLog.toList()
    /** The config frames (JSON) that Volc streaming sockets received. */
    val volcConfigs: List<String> get() = configLog.toList()
    /** Files of the Volc tables by id, as last uploaded. */
    val tables: Map<String, String> get() = HashMap(tableFiles)
    val sockets: Int get() = socketCount.get()
    fun issuedToken(): String? = lastToken
    fun revokeTokens() = tokens.clear()

    override fun close() = server.shutdown()

    private fun ear() = Ear({ phrases.poll() }, msPerChar)

    /** Phrases the live sockets heard since the last whole-recording pass, and when the last came. */
    private val streamed = ArrayList<String>()
    private var streamedAt = 0L

    /** A live socket's hearing, remembered for the whole-recording pass that may follow. */
    private fun liveEar() = Ear({ phrases.poll()?.also { synchronized(streamed) { streamed += it; streamedAt = System.currentTimeMillis() } } }, msPerChar)

    /** A recording sent whole soon after it was streamed is the same speech: it hears what the sockets heard. */
    private fun fileEar() = Ear({
        synchronized(streamed) {
            val same = streamed.isNotEmpty() && System.currentTimeMillis() - streamedAt < SAME_RECORDING_MS
            (if (same) streamed.joinToString("") else phrases.poll()).also { streamed.clear() }
        }
    }, msPerChar)

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        val get = r.method == "GET" || r.method == "HEAD"
        if (path.startsWith("/pack/")) return if (get) pack(r, path.removePrefix("/pack/")) else json(405)
        denied(r, path)?.let { return it }
        val upgrade = r.getHeader("Upgrade").equals("websocket", true)
        return when {
            path.endsWith("/api/v3/sauc/bigmodel_async") -> if (upgrade) socket(VolcSocket(liveEar(), { configLog += it }) { tagLog += it }) else MockResponse()
            path.endsWith("/api-ws/v1/realtime") && upgrade -> socket(RealtimeSocket(::liveEar))
            path == "/v1/props" && get -> json(200, JSONObject().put("props", JSONObject(props.mapValues { (_, v) ->
                v.toBooleanStrictOrNull() ?: v })).put("updated_at", propsAt).put("ttl", 3600))
            path == "/v1/where" && get -> json(200, JSONObject().put("city", city))
            r.method != "POST" -> json(405)
            path == "/v1/register" -> register(JSONObject(r.body.readUtf8()))
            path == "/v1/push/register" -> JSONObject(r.body.readUtf8()).getString("token")
                .let { require(it.isNotBlank()); pushLog += it; json(200) }
            path == "/v1/feedback" -> r.body.readUtf8()
                .also { require(JSONObject(it).getString("text").isNotBlank()); feedbackLog += it }.let { json(200) }
            path == "/v1/volc/tables" -> table(r, url.queryParameter("action").orEmpty())
            path == "/v1/events" -> upload(JSONObject(r.body.readUtf8()))
            path.endsWith("/compatible-mode/v1/chat/completions") -> chat(r.body.readUtf8())
            path.endsWith("/api/v3/auc/bigmodel/submit") -> submit(r)
            path.endsWith("/api/v3/auc/bigmodel/query") -> batches[r.getHeader("X-Api-Request-Id").orEmpty()]
                ?.let { volc("20000000", "OK").setBody(it) } ?: volc("45000001", "requested task not found")
            path == "/api/v1/services/aigc/multimodal-generation/generation" -> qwen(JSONObject(r.body.readUtf8()))
            else -> json(404)
        }
    }

    /**
     * DashScope and the model endpoint take the key as a bearer; the proxy and Volc take `x-api-key`
     * and, where the client sends one, a bearer token that /v1/register issued and was not revoked.
     */
    private fun denied(r: RecordedRequest, path: String): MockResponse? {
        val auth = r.getHeader("Authorization")
        val ok = if (path.endsWith("/chat/completions") || !path.startsWith("/v1/") && "/api/v3/" !in path) auth == "Bearer $apiKey"
            else r.getHeader("x-api-key") == apiKey && (auth == null || auth.removePrefix("Bearer ") in tokens)
        return if (ok) null else json(401, JSONObject().put("error", "unauthorized"))
    }

    private fun register(body: JSONObject): MockResponse {
        require(body.getString("install").isNotBlank())
        val token = UUID.randomUUID().toString().also { tokens += it; lastToken = it }
        return json(200, JSONObject().put("token", token).put("expires_at", System.currentTimeMillis() + 30 * DAY_MS))
    }

    /** Stores events past the highest seq already stored for the install, and acknowledges that seq. */
    private fun upload(body: JSONObject): MockResponse {
        val install = body.getString("install")
        val list = body.getJSONArray("events")
        val ack = synchronized(acked) {
            var high = acked[install] ?: -1L
            for (i in 0 until list.length()) {
                val event = list.getJSONObject(i)
                val seq = event.getLong("seq")
                if (seq > high) { eventLog += event.toString(); high = seq }
            }
            high.also { acked[install] = it }
        }
        return json(200, JSONObject().put("ack", ack))
    }

    /** Create or update a boosting or correction table from the multipart upload. */
    private fun table(r: RecordedRequest, action: String): MockResponse {
        val boundary = r.getHeader("Content-Type").orEmpty().substringAfter("boundary=")
        val fields = HashMap<String, String>()
        MultipartReader(r.body, boundary).use { m ->
            while (true) {
                val part = m.nextPart() ?: break
                fields[part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')] = part.body.readUtf8()
            }
        }
        val boosting = action.endsWith("BoostingTable")
        require(fields["Action"] == action && (boosting || action.endsWith("CorrectTable")))
        require(fields["Version"] == if (boosting) "2022-08-30" else "2023-10-30")
        val name = fields.getValue(if (boosting) "BoostingTableName" else "TableName")
        val id = when (action.removeSuffix(if (boosting) "BoostingTable" else "CorrectTable")) {
            "Create" -> (if (boosting) "bt-" else "ct-") + tableIds.incrementAndGet()
            "Update" -> fields.getValue(if (boosting) "BoostingTableID" else "TableID")
                .takeIf { tableFiles.containsKey(it) } ?: return json(404, JSONObject().put("error", "no such table"))
            else -> throw IllegalArgumentException(action)
        }
        tableFiles[id] = fields.getValue("File")
        return json(200, JSONObject().put("Result", JSONObject().put(if (boosting) "BoostingTableID" else "CorrectTableID", id)
            .put(if (boosting) "BoostingTableName" else "TableName", name)))
    }

    /** The next reply, or the user's own message when none is left. */
    private fun chat(body: String): MockResponse {
        chatLog += body
        val request = JSONObject(body)
        val messages = request.getJSONArray("messages")
        val user = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.first { it.optString("role") == "user" }
        val message = JSONObject().put("role", "assistant").put("content", replies.poll() ?: user.getString("content"))
        return json(200, JSONObject().put("id", "chatcmpl-" + UUID.randomUUID()).put("object", "chat.completion")
            .put("model", request.optString("model"))
            .put("choices", org.json.JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"))))
    }

    /** A Volc batch task: the whole audio is one utterance, ready at once for the query with the same request id. */
    private fun submit(r: RecordedRequest): MockResponse {
        require(r.getHeader("X-Api-Sequence") == "-1")
        val rid = r.getHeader("X-Api-Request-Id")!!
        val audio = JSONObject(r.body.readUtf8()).getJSONObject("audio")
        require(audio.getString("format") == "wav")
        val ear = fileEar().apply { pcm(wavPcm(Base64.getDecoder().decode(audio.getString("data")))) }
        batches[rid] = volcResult(ear, whole = true)
        return volc("20000000", "OK").setBody("{}")
    }

    private fun qwen(body: JSONObject): MockResponse {
        val messages = body.getJSONObject("input").getJSONArray("messages")
        val audio = (0 until messages.length()).map { messages.getJSONObject(it) }.first { it.getString("role") == "user" }
            .getJSONArray("content").getJSONObject(0).getString("audio")
        val ear = fileEar().apply { pcm(wavPcm(Base64.getDecoder().decode(audio.substringAfter("base64,")))) }
        val content = org.json.JSONArray().put(JSONObject().put("text", ear.text(whole = true)))
        return json(200, JSONObject().put("output", JSONObject().put("choices", org.json.JSONArray().put(JSONObject()
            .put("finish_reason", "stop").put("message", JSONObject().put("role", "assistant").put("content", content)))))
            .put("usage", JSONObject().put("seconds", ear.posMs / 1000)).put("request_id", UUID.randomUUID().toString()))
    }

    /** The file, or the bytes a `Range: bytes=N-[M]` asks for. */
    private fun pack(r: RecordedRequest, name: String): MockResponse {
        val file = packFiles[name] ?: return json(404)
        val range = r.getHeader("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(file.size - 1L) ?: (file.size - 1L)
        val response = MockResponse().setHeader("Accept-Ranges", "bytes")
        if (range != null && (from >= file.size || to < from)) return response.setResponseCode(416).setHeader("Content-Range", "bytes */${file.size}")
        if (range != null) response.setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/${file.size}")
        return if (r.method == "HEAD") response.setHeader("Content-Length", to - from + 1)
            else response.setBody(Buffer().write(file, from.toInt(), (to - from + 1).toInt()))
    }

    private fun socket(listener: WebSocketListener): MockResponse {
        socketCount.incrementAndGet()
        return MockResponse().withWebSocketUpgrade(listener)
    }

    private fun volc(status: String, message: String) =
        MockResponse().setHeader("X-Api-Status-Code", status).setHeader("X-Api-Message", message)

    private fun json(code: Int, body: JSONObject = JSONObject().put("ok", code in 200..299)) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private companion object {
        const val DAY_MS = 24L * 60 * 60 * 1000
        /** How soon after the live sockets a whole recording counts as the same speech. */
        const val SAME_RECORDING_MS = 30_000L
        /** Held so its level stays: one line per request would drown a run's output. */
        val quiet: Logger = Logger.getLogger(MockWebServer::class.java.name)
    }
}
