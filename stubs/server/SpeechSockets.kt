// Stand-in for the streaming recognisers: Volc's bigmodel_async binary socket and DashScope's Qwen
// realtime JSON socket, each hearing one utterance of the run's phrases (see Hearing.kt).
package stubs.server

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * One Volc streaming socket. Frames: 4-byte header (version/size, type/flags, serialization/
 * compression, 0), int32 sequence when flag 0x1, int32 size, payload. Config (type 1) is answered at
 * once; audio (type 2, PCM or Ogg Opus as the config says) gets a cumulative result whenever the
 * text grows, with a definite utterance once speech is followed by the end window of quiet; the
 * negative-sequence frame gets the LAST result. One utterance per socket: the client opens a new
 * one per sentence.
 */
internal class VolcSocket(private val ear: Ear, private val onConfig: (String) -> Unit, private val onText: (String) -> Unit) : WebSocketListener() {
    private var configured = false
    private var ogg: OggOpus? = null
    private var endWindowMs = 800
    private var sent = ""
    private var definite = false

    override fun onMessage(webSocket: WebSocket, text: String) = onText(text)

    override fun onMessage(webSocket: WebSocket, bytes: ByteString): Unit = synchronized(this) {
        val b = bytes.toByteArray()
        try {
            val type = b[1].toInt() shr 4 and 0xf
            val flags = b[1].toInt() and 0xf
            var at = (b[0].toInt() and 0xf) * 4
            val seq = if (flags and 0x1 != 0) int(b, at).also { at += 4 } else 0
            val raw = b.copyOfRange(at + 4, at + 4 + int(b, at))
            val payload = if (b[2].toInt() and 0xf == 1) GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw
            when {
                type == 1 -> {
                    val config = JSONObject(String(payload).also(onConfig))
                    endWindowMs = config.getJSONObject("request").optInt("end_window_size", endWindowMs).coerceAtLeast(200)
                    if (config.getJSONObject("audio").optString("format") == "ogg") ogg = OggOpus(ear)
                    configured = true
                    webSocket.send(frame(0x9, 0x1, seq, result()))
                }
                type != 2 -> webSocket.send(error(45000001, "unknown message type $type"))
                !configured -> webSocket.send(error(45000001, "audio before the config"))
                else -> {
                    val o = ogg
                    if (!definite) { if (o != null) o.feed(payload) else ear.pcm(payload) }
                    if (seq < 0) {
                        webSocket.send(frame(0x9, 0x3, seq, result(whole = ear.phrase != null)))
                    } else if (!definite && (ear.ended(endWindowMs) && ear.phrase != null || ear.text() != sent)) {
                        definite = ear.ended(endWindowMs)
                        webSocket.send(frame(0x9, 0x1, seq, result(whole = definite)))
                    }
                }
            }
        } catch (e: Exception) {
            webSocket.send(error(45000001, "bad frame: $e"))
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    private fun result(whole: Boolean = false): String = volcResult(ear, whole).also { sent = ear.text(whole) }

    private fun frame(type: Int, flags: Int, seq: Int, json: String): ByteString {
        val gz = gzip(json.toByteArray())
        return (byteArrayOf(0x11, (type shl 4 or flags).toByte(), 0x11, 0) + be(seq) + be(gz.size) + gz).toByteString()
    }

    private fun error(code: Int, message: String): ByteString {
        val gz = gzip(message.toByteArray())
        return (byteArrayOf(0x11, 0xF0.toByte(), 0x11, 0) + be(code) + be(gz.size) + gz).toByteString()
    }

    private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()
    private fun be(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    private fun int(b: ByteArray, at: Int) = (0..3).fold(0) { acc, i -> acc shl 8 or (b[at + i].toInt() and 0xff) }
}

/** A Volc result: cumulative `result.text` before `utterances`; the utterance is definite when [whole]. */
internal fun volcResult(ear: Ear, whole: Boolean): String {
    val text = ear.text(whole)
    val utterances = JSONArray()
    if (text.isNotEmpty()) utterances.put(JSONObject().put("definite", whole).put("text", text)
        .put("start_time", ear.onsetMs).put("end_time", if (whole) ear.endMs else ear.posMs))
    return JSONObject().put("audio_info", JSONObject().put("duration", ear.posMs))
        .put("result", JSONObject().put("text", text).put("utterances", utterances)).toString()
}

/**
 * One DashScope realtime session: `session.created` on open, `session.updated` for the client's
 * update, cumulative transcription text as appended audio reveals the phrase, and the whole phrase
 * as the completed transcript on commit; the next commit hears a new utterance.
 */
internal class RealtimeSocket(private val ear: () -> Ear) : WebSocketListener() {
    private var heard = ear()
    private var sent = ""

    override fun onOpen(webSocket: WebSocket, response: Response) {
        webSocket.send(event("session.created").put("session", JSONObject().put("id", "sess-${hashCode()}")).toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this) {
        val o = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        when (o.optString("type")) {
            "session.update" -> webSocket.send(event("session.updated").put("session", o.optJSONObject("session")).toString())
            "input_audio_buffer.append" -> {
                heard.pcm(Base64.getDecoder().decode(o.getString("audio")))
                val now = heard.text()
                if (now != sent) webSocket.send(event("conversation.item.input_audio_transcription.text")
                    .put("text", now.also { sent = it }).toString())
            }
            "input_audio_buffer.commit" -> {
                webSocket.send(event("input_audio_buffer.committed").toString())
                webSocket.send(event("conversation.item.input_audio_transcription.completed")
                    .put("transcript", heard.text(whole = true)).toString())
                heard = ear(); sent = ""
            }
            else -> webSocket.send(event("error").put("error", JSONObject()
                .put("type", "invalid_request_error").put("message", "unknown event: ${text.take(80)}")).toString())
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    private fun event(type: String) = JSONObject().put("event_id", "event_${System.nanoTime()}").put("type", type)
}
