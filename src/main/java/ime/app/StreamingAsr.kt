package ime.app

import android.os.SystemClock
import android.util.Base64
import android.util.Log
import ime.asr.AudioGate
import ime.asr.BiasContext
import ime.asr.ContextLeakFilter
import ime.asr.Json
import ime.context.VoiceGuard
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Streaming speech recognition over a realtime WebSocket API.
 *
 * A warm session can be held open between dictations. The warm socket is
 * configured too: audio is held (not sent) until the server acknowledges
 * session.update, then flushed ahead of the live stream.
 */
internal class StreamingAsr(
    private val apiHost: String,
    private val apiKey: String,
    private val model: String = "qwen3-asr-flash-realtime",
) : LiveAsr {
    private companion object { const val TAG = "ElderStream" }

    /**
     * Disabling the read timeout stops an idle gap between transcription events from failing the
     * stream.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // streaming: never time out the read
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    @Volatile private var ws: WebSocket? = null
    @Volatile private var capturing = false
    @Volatile private var partialSink: ((String, Boolean) -> Unit)? = null
    @Volatile private var errorSink: ((String) -> Unit)? = null
    @Volatile private var leak: ContextLeakFilter? = null
    /**
     * Reset by start(), so T+ log lines measure from the start of the current dictation.
     */
    @Volatile private var t0 = 0L // dictation start timestamp for latency logs
    @Volatile private var firstSeg = false

    // Holds audio until the session is configured.
    private val gate = AudioGate()
    // Permit of the current dictation session; reused to re-warm after stop().
    @Volatile private var permit: VoiceGuard.MicPermit? = null
    // Kept so configure() builds the session corpus from the bias the socket was opened with.
    @Volatile private var pendingBias: BiasContext? = null
    // The socket whose session.update has been acknowledged.
    @Volatile private var readySocket: WebSocket? = null
    // A socket stopped before its ack, with the audio held for it: both go out when the ack lands.
    @Volatile private var unacked: Pair<WebSocket, List<ByteArray>>? = null

    override fun isOpen(): Boolean = ws != null

    /**
     * An invalid permit tears everything down. A valid permit is stored even when a socket is
     * already open, so stop() can re-warm later.
     */
    override fun warm(bias: BiasContext?, permit: VoiceGuard.MicPermit) {
        if (!permit.valid) { release(); return }
        this.permit = permit
        if (ws != null) return
        openSocket(bias)
    }

    override fun start(
        bias: BiasContext?,
        permit: VoiceGuard.MicPermit,
        learning: VoiceGuard.LearningPermit?,  // streaming never writes the profile: unused
        onPartial: (String, Boolean) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!permit.valid) { release(); return }
        this.permit = permit
        t0 = SystemClock.uptimeMillis(); firstSeg = false
        capturing = true
        partialSink = onPartial
        errorSink = onError
        // Audio is held from the start. Only a socket whose session.update was acknowledged may
        // open the gate.
        gate.close()
        val s = ws
        if (s != null) {
            // readySocket matches ws only after that socket received session.updated, so its
            // corpus is already applied.
            if (s === readySocket) {
                Log.i(TAG, "T+0ms warm socket reused, already configured — audio flows now")
                gate.open() // warm session, nothing held: audio flows immediately
                return
            }
            Log.i(TAG, "T+0ms warm socket reused; session.updated will release the audio")
            return // held until the session is configured
        }
        openSocket(bias)
    }

    private fun openSocket(bias: BiasContext?) {
        leak = bias?.leakFilter()
        pendingBias = bias
        gate.close()
        val url = "wss://$apiHost/api-ws/v1/realtime?model=$model"
        val req = Request.Builder().url(url).addHeader("Authorization", "Bearer $apiKey").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "T+${SystemClock.uptimeMillis() - t0}ms ws open ${response.code}")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = Json.stringValue(text, "type") ?: ""
                if (type == "session.created") {
                    configure(webSocket) // send the corpus FIRST, then start sending audio
                    return
                }
                // Under the lock stop() takes, so a stop either sees this ack or leaves the commit to it.
                if (type == "session.updated") synchronized(gate) {
                    // Opening the gate on a stale ack would release the current socket's audio
                    // before its own session is configured.
                    if (webSocket !== ws) {
                        // Stopped before its ack: its held audio, then the commit.
                        unacked?.takeIf { it.first === webSocket }?.let { (s, held) ->
                            unacked = null; held.forEach { emit(s, it) }
                            s.send("""{"type":"input_audio_buffer.commit"}"""); s.close(1000, "done")
                        }
                        return // superseded before its ack landed
                    }
                    readySocket = webSocket // capture armed
                    flush(webSocket)
                    return
                }
                // Error types are checked before transcription types, so a type that contains both
                // counts as an error.
                if (type.contains("error")) {
                    val message = Json.stringValue(text, "message") ?: "asr error"
                    Log.w(TAG, "server error: $message")
                    errorSink?.invoke(message)
                    return
                }
                if (!type.contains("transcription")) return
                // Incremental events carry "delta". Completed ones carry "transcript" or "text",
                // tried in that order.
                val s = Json.stringValue(text, "delta")
                    ?: Json.stringValue(text, "transcript")
                    ?: Json.stringValue(text, "text")
                    ?: return
                if (s.isBlank()) return
                leak?.check(s)?.let {
                    if (it.rejected) {
                        Log.w(TAG, "leak filter rejected (${s.length} chars)")
                        return
                    }
                }
                if (!firstSeg) {
                    firstSeg = true
                    Log.i(TAG, "T+${SystemClock.uptimeMillis() - t0}ms FIRST SEGMENT " +
                        "(${s.length} chars)")
                }
                // Any transcription type without "delta" is reported as final.
                partialSink?.invoke(s, !type.contains("delta"))
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "ws fail code=${response?.code}", t)
                // A superseded socket's late failure must not null `ws` — that would
                // orphan the open socket that replaced it.
                discard(webSocket)
                errorSink?.invoke(t.message ?: "stream failed")
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "server closed code=$code")
                // Replies to the server's close so the close handshake completes.
                webSocket.close(1000, null)
                discard(webSocket)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                discard(webSocket)
            }
        })
    }

    /** A dead socket's terminal callback: clears the slots it still holds. */
    private fun discard(dead: WebSocket) {
        // readySocket is cleared even for a superseded socket, so it can never point at a dead
        // socket.
        if (readySocket === dead) readySocket = null
        if (ws !== dead) return // a superseded socket's late death: nothing of ours
        ws = null
        capturing = false
        gate.close()
    }

    private fun configure(s: WebSocket) {
        // Session corpus from the pending bias, fitted via BiasContext.fitTo().
        val corpus = pendingBias?.fitTo()?.asPrompt().orEmpty()
        s.send(
            """{"type":"session.update","session":{"modalities":["text"],""" +
                """"input_audio_format":"pcm","turn_detection":null,""" +
                """"input_audio_transcription":{"language":"zh"""" +
                (if (corpus.isBlank()) "" else ""","corpus":{"text":"${Json.esc(corpus)}"}""") +
                """}}}"""
        )
        Log.i(TAG, "T+${SystemClock.uptimeMillis() - t0}ms session.update sent")
    }

    private fun flush(s: WebSocket) = synchronized(gate) {
        val held = gate.open()
        Log.i(TAG,
            "T+${SystemClock.uptimeMillis() - t0}ms session ready, flushing ${held.size} frames")
        // Held frames are sent in the order gate.open() returns them, on the socket that was just
        // acknowledged. send() waits on the same lock, so no live chunk goes out ahead of them.
        held.forEach { emit(s, it) }
    }

    private fun emit(s: WebSocket, chunk: ByteArray) {
        s.send("""{"type":"input_audio_buffer.append","audio":"${
            Base64.encodeToString(chunk, Base64.NO_WRAP)
        }"}""")
    }

    override fun send(pcmChunk: ByteArray) {
        if (!capturing) return
        // A null from offer means the chunk was held behind the closed gate. It is sent later by
        // flush().
        synchronized(gate) { ws?.let { gate.offer(pcmChunk)?.let { chunk -> emit(it, chunk) } } }
    }

    override fun stop() = synchronized(gate) {
        capturing = false
        val s = ws
        // A socket not yet acknowledged keeps its held audio, and commits once the ack lands.
        if (s != null && s !== readySocket) unacked = s to gate.open() else {
            // Commit goes out before close, so the server finalizes the buffered audio.
            ws?.send("""{"type":"input_audio_buffer.commit"}""") // finalize the session
            ws?.close(1000, "done")
        }
        // With ws cleared here, this socket's later close callbacks find ws !== dead and leave the
        // next socket alone.
        ws = null
        readySocket = null
        gate.close()
        // Re-warm for the next dictation while the permit is still valid.
        val p = permit
        if (p != null && p.valid) {
            // warm() opens a fresh socket because ws is now null. Without a stored bias there is
            // no re-warm.
            pendingBias?.let { warm(it, p) }
        }
    }

    override fun release() {
        capturing = false
        ws?.close(1000, "bye")
        ws = null
        readySocket = null
        leak = null
        // Clearing the permit keeps a later stop() from re-warming after release.
        permit = null
        gate.close()
    }
}
