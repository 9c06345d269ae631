package ime.app

import ime.asr.AudioGate
import ime.asr.BiasContext
import ime.asr.ContextLeakFilter
import ime.asr.CorpusTag
import ime.asr.Definite
import ime.asr.Focus
import ime.asr.Json
import ime.asr.OneSpeaker
import ime.asr.PauseMeter
import ime.asr.SentenceEnd
import ime.asr.SentenceTail
import ime.asr.SpeechSessions
import ime.asr.StreamEnd
import ime.asr.WarmReuse
import ime.audio.FrameEncoder
import ime.audio.OggOpusUplink
import ime.audio.OpusEncoder
import ime.context.Place
import ime.context.VoiceGuard

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

class VolcStreamingAsr(
    private val apiKey: String,
    private val resourceId: String = "volc.seedasr.sauc.duration",
    private val userHeader: String = "",
    private val authHeader: () -> String? = { null },
    private val needsToken: Boolean = false,
    private val url: String = URL,
    private val opus: FrameEncoder? = OpusEncoder.ifAvailable(),
) : LiveAsr {

    private companion object {
        const val URL = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async"

        const val MSG_FULL_CLIENT = 0x1
        const val MSG_AUDIO = 0x2
        const val FLAG_POS_SEQ = 0x1
        const val FLAG_NEG_SEQ = 0x3
        const val MSG_ERROR = 0xF
        const val COMPRESSION_GZIP = 0x1

        const val TAG = "ElderVolc"

        const val HANDSHAKE_FAILED = "HANDSHAKE_FAILED"
        const val SOCKET_FAILED = "SOCKET_FAILED"
        const val TEXT_ARRIVED = "TEXT_ARRIVED"
        const val CLOSED_WITHOUT_TEXT = "CLOSED_WITHOUT_TEXT"

        /** Grace period for a stopped-but-still-draining socket. */
        const val STOPPED_GRACE_MS = 5_000L
        const val MAX_HOTWORDS = 30
        const val MAX_CONTEXT_TURNS = 6
        const val CONTEXT_CHARS = 60
        const val MAX_REOPENS = 2
        const val END_WINDOW_MS = 1500
        const val FORCE_SPEECH_MS = 1000
    }

    data class Tone(val emotion: String, val score: Double, val degree: String, val volume: Double)

    private val client = OkHttpClient.Builder()
        // Long-lived stream: no read timeout.
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        // A 20 s ping keeps the connection alive and notices dead ones.
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /** Same pool, HTTP/1.1: used only by [preconnect]. */
    private val warmClient =
        client.newBuilder()
            .protocols(listOf(okhttp3.Protocol.HTTP_1_1))
            .build()
    private val closer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "elder-ime-closer").apply { isDaemon = true }
    }

    /** The socket and uplink of the current capture. */
    @Volatile private var session: Session? = null

    private val seq = AtomicInteger(1)

    @Volatile private var preconnected = false

    @Volatile private var ws: WebSocket? = null

    /** The socket whose handshake has completed. */
    @Volatile private var openedSocket: WebSocket? = null
    /** The socket last discarded; lets [open] notice a socket that died before it was stored. */
    @Volatile private var lastDead: WebSocket? = null

    @Volatile private var capturing = false

    @Volatile private var stopped: WebSocket? = null
    @Volatile private var retired: WebSocket? = null   // socket ended by a sentence rotation
    @Volatile private var rotating = false
    /** Counts speeches; a stopped socket's results are read only for the speech that stopped it. */
    @Volatile private var speechId = 0
    @Volatile private var stoppedSpeech = -1
    private val speech = SpeechSessions()
    private val pauses = PauseMeter()
    private val lifecycle = Any()
    /** WebSocket close code; 0 = still open / never closed. */
    @Volatile private var closeCode = 0
    @Volatile private var firstText = false
    fun lastCloseCode(): Int = closeCode
    /** 0 = no socket, 1 = open, 2 = text arrived, 3 = closed. For diagnostics. */
    fun socketState(): Int = when {
        ws == null -> 0
        closeCode != 0 -> 3
        firstText -> 2
        else -> 1
    }
    @Volatile var speakerInfo = false
    /** Index of the next corpus announcement in this capture. */
    @Volatile private var parts = 0
    /** End of the last timed definite utterance, in ms of the session's audio. */
    @Volatile private var lastSentenceEndMs = 0
    @Volatile private var timedSentence = false
    /** Reopens after a socket died mid-speech, this capture. */
    @Volatile private var reopens = 0
    @Volatile var recoveries = 0
        private set
    /** Latest text of the current session. */
    @Volatile private var sessionText = ""
    /** When [sessionText] last changed. */
    @Volatile private var textGrewAt = 0L
    /** When the audio was last loud. */
    @Volatile private var lastLoudAt = 0L
    @Volatile private var partialSink: ((String, Boolean) -> Unit)? = null
    @Volatile private var errorSink: ((String) -> Unit)? = null
    @Volatile private var sentenceSink: ((Int, Int) -> Unit)? = null
    private val focus = Focus()
    @Volatile var focusMode = false
    @Volatile var focusShadow = false
    val mutedMs: Int get() = focus.mutedMs
    val heardMs: Int get() = focus.heardMs
    private val oneSpeaker = OneSpeaker()
    /** Recently settled sentences of this speech, newest first. */
    @Volatile private var speechContext: List<String> = emptyList()
    @Volatile var recentContext: List<String> = emptyList()
    @Volatile private var learning: VoiceGuard.LearningPermit? = null
    /** Holds audio until the server has acknowledged the config. */
    private val gate = AudioGate()
    val droppedFrames: Int get() = gate.dropped - droppedAtStart
    @Volatile private var droppedAtStart = 0
    @Volatile private var leak: ContextLeakFilter? = null
    /** Time from capture start to the socket opening. */
    @Volatile var handshakeMs = 0
        private set
    /** Time from capture start to the server acknowledging the config. */
    @Volatile var configuredMs = 0
        private set
    @Volatile var rotations = 0
        private set
    @Volatile var settles = 0
        private set
    @Volatile var socketsOpened = 0
        private set
    @Volatile private var t0 = 0L                                    // capture start
    @Volatile var enablePunc = true
    @Volatile var city: String? = null
    @Volatile var correctTableId: String? = null
    @Volatile var boostingTableId: String? = null
    /** Previous sentence and the part of it that was misheard. */
    @Volatile var replacing: Pair<String, String>? = null
    @Volatile var corpusTag: () -> CorpusTag? = { null }
    @Volatile private var bias: BiasContext? = null
    @Volatile private var loggedEnvelope = false
    /** Longest settled text reported in this speech. */
    @Volatile private var settledReported = ""
    @Volatile private var permit: VoiceGuard.MicPermit? = null
    @Volatile var endWindowMs: Int = END_WINDOW_MS

    override fun onSentence(cb: (Int, Int) -> Unit) { sentenceSink = cb }

    @Volatile private var firstUtteranceSink: ((String, Int?) -> Unit)? = null
    @Volatile private var toneSink: ((Tone) -> Unit)? = null
    @Volatile private var pauseSink: ((Int) -> Unit)? = null

    override fun onFirstUtterance(cb: (String, Int?) -> Unit) { firstUtteranceSink = cb }

    @Volatile private var firstUtteranceReported = false
    private fun reportFirstUtterance(outcome: String, ms: Int?) {
        // Reported once per capture, and never after capturing ended.
        if (firstUtteranceReported || !capturing) return
        firstUtteranceReported = true
        firstUtteranceSink?.invoke(outcome, ms)
    }
    override fun onTone(cb: (Tone) -> Unit) { toneSink = cb }
    override fun onPause(cb: (Int) -> Unit) { pauseSink = cb }
    override fun onSettled(cb: (String) -> Unit) { settledSink = cb }
    @Volatile private var settledSink: ((String) -> Unit)? = null

    override fun isOpen(): Boolean = ws != null

    /** Warms the connection pool with a HEAD request to the endpoint. */
    override fun preconnect() {
        // Signed out: nothing to warm for.
        if (needsToken && authHeader() == null) return
        // Set before the request so concurrent calls don't double up. A failure clears it to allow
        // a retry.
        if (preconnected) return           // one call per app life
        preconnected = true
        val t = android.os.SystemClock.uptimeMillis()
        val httpUrl = url.replace("wss://", "https://").replace("ws://", "http://")
        try {
            warmClient.newCall(okhttp3.Request.Builder().url(httpUrl).head().build())
                .enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                        preconnected = false       // let a later call retry
                    }
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        // Hand this connection to the pool — warm means same client.
                        android.util.Log.i(
                            TAG,
                            "preconnected in ${android.os.SystemClock.uptimeMillis() - t}ms " +
                            "(${response.code})",
                        )
                        // Closing the response returns the connection to the shared pool. An open
                        // response would keep it busy.
                        response.close()
                    }
                })
        } catch (e: Exception) { preconnected = false }
    }

    /** Opens a socket ahead of speech so [start] can skip the handshake. */
    override fun warm(bias: BiasContext?, permit: VoiceGuard.MicPermit) {
        synchronized(lifecycle) {
            if (!permit.valid) {
                release()
                return
            }
            this.permit = permit
            if (ws != null) return
            open(bias)
        }
    }

    override fun start(
        bias: BiasContext?,
        permit: VoiceGuard.MicPermit,
        learning: VoiceGuard.LearningPermit?,
        onPartial: (String, Boolean) -> Unit,
        onError: (String) -> Unit,
    ) {
        synchronized(lifecycle) {
            if (!permit.valid) {
                release()
                return@synchronized
            }

            this.permit = permit
            this.learning = learning
            this.t0 = android.os.SystemClock.uptimeMillis()
            // A new speech id makes the draining socket of the previous speech ignore its late
            // results.
            this.speechId++
            this.handshakeMs = 0; this.configuredMs = 0; this.rotations = 0; this.parts = 0; this.recoveries = 0; this.settles = 0
            // gate.dropped is cumulative across captures. droppedFrames reports only the
            // difference since this snapshot.
            this.droppedAtStart = gate.dropped
            this.pauses.reset()
            this.firstText = false; this.firstUtteranceReported = false
            this.loggedEnvelope = false
            this.settledReported = ""
            speech.reset()
            speechContext = emptyList(); reopens = 0
            sessionText = ""
            textGrewAt = android.os.SystemClock.uptimeMillis()
            lastLoudAt = android.os.SystemClock.uptimeMillis()
            focus.restart()
            oneSpeaker.reset()
            tail.reset()
            lastSentenceEndMs = 0; timedSentence = false
            rotating = false
            capturing = true
            partialSink = onPartial
            errorSink = onError

            // A warm socket gets this speech's bias in its config too.
            this.bias = bias; leak = bias?.leakFilter()
            val warm = ws
            // A socket whose handshake has already completed gets its config now. One still
            // connecting is configured by onOpen, since capturing is now true.
            if (WarmReuse.mayConfigureNow(warm, openedSocket)) {
                android.util.Log.i(TAG, "T+0ms warm socket reused — no handshake to pay for")
                sendConfig(warm!!)
            } else if (warm != null) {
                android.util.Log.i(TAG, "T+0ms handshake still in flight; onOpen will configure")
            } else {
                open(bias)
            }
        }
    }

    private fun open(bias: BiasContext?) {
        this.bias = bias
        leak = bias?.leakFilter()
        seq.set(1)
        // Per session: an ogg/opus uplink if an encoder is available, PCM otherwise.
        val uplink = opus?.let { OggOpusUplink(it) }
        android.util.Log.i(TAG, "uplink " + if (uplink != null) "ogg/opus" else "pcm")
        // Cleared before the new socket exists, so send() drops audio rather than writing to the
        // previous socket. gate.hold() buffers it until the new config is acknowledged.
        session = null
        gate.hold()
        openedSocket = null; lastDead = null; closeCode = 0
        val req = Request.Builder().url(url)
            .addHeader("X-Api-Key", apiKey)
            .addHeader(UserId.HEADER, userHeader)
            .addHeader(UserId.KIND_HEADER, "device")
            .also { b -> authHeader()?.let { b.addHeader("Authorization", it) } }
            .addHeader("X-Api-Resource-Id", resourceId)
            .addHeader("X-Api-Request-Id", UUID.randomUUID().toString())
            .build()
        socketsOpened++
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                android.util.Log.i(TAG, "T+${elapsed()}ms ws open ${response.code}")
                // Only the first socket of a capture is timed. Rotations and reopens would
                // otherwise overwrite the handshake figure.
                if (capturing && rotations == 0 && handshakeMs == 0) handshakeMs = elapsed().toInt()
                openedSocket = webSocket
                // A socket warmed outside a capture stays unconfigured. start() configures it
                // later through WarmReuse. The lock waits for open() to store this socket's
                // session, whose uplink decides the declared audio format.
                synchronized(lifecycle) { if (capturing) sendConfig(webSocket) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Checked first: a retired socket is neither ws nor stopped, and its late partials
                // would otherwise be taken for the new sentence.
                if (webSocket == retired) return      // old connection after a settlement rotation
                val current = webSocket == ws
                if (!current && webSocket != stopped) return   // neither live nor ours
                val body = bytes.toByteArray()
                // Shorter than the 4-byte header: the type and flags can't be read.
                if (body.size < 4) return

                val flags = (body[1].toInt() and 0x0f)
                val type = (body[1].toInt() shr 4 and 0x0f)

                if (type == MSG_ERROR) {
                    val msg = readError(body)
                    android.util.Log.w(TAG, "T+${elapsed()}ms server error frame: $msg")
                    // discard may reopen a socket and keep capturing true. The error then goes to
                    // errorSink only when no reopen kept the capture alive.
                    if (current) discard(webSocket)
                    if (!capturing) errorSink?.invoke(msg)
                    return
                }

                if (!current) {
                    // A stopped session still draining: its results belong to the speech that stopped it.
                    synchronized(lifecycle) {
                        // Results are used only while no newer speech has started. start() bumps
                        // speechId, so a previous speech's late text is dropped.
                        if (stoppedSpeech == speechId) readResult(body, flags, partials = false, last = StreamEnd.isLast(flags))
                        if (StreamEnd.isLast(flags) && webSocket == stopped) webSocket.close(1000, "done")
                    }
                    return
                }

                // The first reply while audio is held acknowledges the config: open the gate.
                if (!gate.isOpen) {
                    android.util.Log.i(TAG, "T+${elapsed()}ms configured, flushing held audio")
                    if (rotations == 0 && configuredMs == 0) configuredMs = elapsed().toInt()
                    // Only the session built on this very socket is flushed, so held audio never
                    // goes to a socket that was replaced meanwhile. The lock waits for open() to
                    // store that session when the ack beats it.
                    synchronized(lifecycle) { session?.let { s -> if (s.sock === webSocket) flush(s) } }
                    return
                }
                readResult(body, flags)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code
                val configured = gate.isOpen
                val capturing = capturing
                val warm = webSocket === openedSocket
                android.util.Log.w(
                    TAG,
                    "ws fail code=$code configured=$configured capturing=$capturing warm=$warm",
                    t,
                )
                reportFirstUtterance(if (openedSocket === webSocket) SOCKET_FAILED else HANDSHAKE_FAILED, null)
                discard(webSocket)
                if (!this@VolcStreamingAsr.capturing) errorSink?.invoke(t.message ?: "stream failed")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                android.util.Log.i(TAG, "T+${elapsed()}ms server closed code=$code")
                // Answers the server's close so the socket finishes closing, then drops it at once
                // rather than waiting for onClosed.
                webSocket.close(1000, null)
                discard(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A stopped or rotated-out socket's close says nothing of the capture's live one.
                if (webSocket !== stopped && webSocket !== retired) {
                    closeCode = code
                    if (!firstText) reportFirstUtterance(CLOSED_WITHOUT_TEXT, null)
                }
                discard(webSocket)
            }
        })
        // A listener callback can fail the socket before newWebSocket returns and ws is assigned.
        // discard then saw a ws that didn't match, so the dead socket is detected here by identity
        // with lastDead.
        if (lastDead === ws) { ws = null; openedSocket = null }   // already discarded by a listener callback
        session = ws?.let { Session(it, uplink) }
    }

    /** A socket died or closed. If it was the live one mid-speech, reopen (at most [MAX_REOPENS] times). */
    private fun discard(dead: WebSocket) {
        synchronized(lifecycle) {
            lastDead = dead
            if (ws === dead) {
                ws = null; session = null; openedSocket = null
                val wasCapturing = capturing
                capturing = false
                val p = permit
                // At most MAX_REOPENS (2) reopens per capture, and only while the mic permit is
                // still valid. Otherwise capturing stays false and the gate closes.
                if (wasCapturing && p != null && p.valid && reopens < MAX_REOPENS) {
                    reopens++; recoveries++
                    android.util.Log.w(TAG,
                        "T+${elapsed()}ms socket died mid-speech \u2014 reopening ($reopens/$MAX_REOPENS)")
                    // Restored before open() so onOpen sends the config and send() keeps feeding
                    // the held gate.
                    capturing = true   // keep hearing
                    sessionText = ""; textGrewAt = android.os.SystemClock.uptimeMillis()
                    lastLoudAt = android.os.SystemClock.uptimeMillis()
                    // Audio spoken while the new socket connects is buffered rather than lost.
                    gate.hold()
                    open(bias)
                    return@synchronized
                }
                gate.close()
            }
        }
    }

    // The sequence restarts at 1 for every config, so the config frame always carries 1 and the
    // first audio frame 2. Holding the gate here means no audio reaches this socket before the
    // server acknowledges the config.
    private fun sendConfig(webSocket: WebSocket) {
        seq.set(1)
        gate.hold()
        webSocket.send(frame(MSG_FULL_CLIENT, FLAG_POS_SEQ, seq.getAndIncrement(), config().toByteArray()))
        announce(webSocket)
    }

    /** With learning permitted, tells the server which corpus this socket's audio belongs to. */
    private fun announce(webSocket: WebSocket) {
        val learning = learning
        if (learning == null || !learning.valid) return
        val tag = try { corpusTag() } catch (e: Exception) { null }
            ?: return
        val fmt = if (opus != null) "ogg-opus" else "pcm16"
        // 256000 equals 16000 samples/s × 16 bits for one channel.
        val rate = if (opus != null) 16000 else 256000
        try {
            // parts numbers the announcements of this capture, one per configured socket.
            webSocket.send(tag.json(parts++, fmt, 16000, rate))
        } catch (e: Exception) {
            android.util.Log.i(TAG, "corpus announce not sent: ${e.javaClass.simpleName}")
        }
    }

    private fun elapsed() = android.os.SystemClock.uptimeMillis() - t0

    private fun config(): String {
        val steer = bias
        // At most MAX_HOTWORDS (30) terms go out; the rest are dropped silently.
        val hot = (steer?.terms ?: emptyList()).take(MAX_HOTWORDS)
            .joinToString(",") { "{\"word\":\"${Json.esc(it)}\"}" }
        // A hint for re-hearing a sentence whose part was misheard.
        val replace = replacing?.let { (prev, wrong) ->
            "{\"text\":\"${Json.esc("上一句：${prev}。其中「${wrong}」听错了，需要换成读音相近、字数相仿的词。")}\"}"
        }
        val extra = listOfNotNull(replace)
        // Sentences settled in this speech first, then the caller's recent context.
        val turns = (speechContext + recentContext).take(MAX_CONTEXT_TURNS)
        val ctx = (extra + turns.map { "{\"text\":\"${Json.esc(it)}\"}" })
            .joinToString(",")
        val contextBlock = buildString {
            append("{")
            if (hot.isNotBlank()) append("\"hotwords\":[$hot]")
            if (ctx.isNotBlank()) {
                if (hot.isNotBlank()) append(",")
                append("\"context_type\":\"dialog_ctx\",\"context_data\":[$ctx]")
            }
            Place.locInfoField(city)?.let { loc ->
                // 和上面两段用同一分隔规则：前面都空着时不能先掉一个逗号。
                if (hot.isNotBlank() || ctx.isNotBlank()) append(",")
                append(loc)
            }
            append("}")
        }
        // Table ids ride in the corpus block next to the context.
        val corpusBlock = buildList {
            boostingTableId?.let { add("\"boosting_table_id\":\"${Json.esc(it)}\"") }
            correctTableId?.let { add("\"correct_table_id\":\"${Json.esc(it)}\"") }
        }.joinToString(",")
        val corpus = listOf(
            if (contextBlock == """{}""") "" else "\"context\":\"${Json.esc(contextBlock)}\"",
            corpusBlock,
        ).filter { it.isNotBlank() }.joinToString(",")
            .let { if (it.isBlank()) "" else ",\"corpus\":{${it.removePrefix(",")}}" }
        // Sent as one line.
        return """
            {"user":{"uid":"elder-ime"},
             ${if (session?.uplink != null)
                 """"audio":{"format":"ogg","codec":"opus","rate":16000,"bits":16,"channel":1}"""
             else """"audio":{"format":"pcm","codec":"raw","rate":16000,"bits":16,"channel":1}"""},
             "request":{"model_name":"bigmodel","enable_itn":true,"enable_punc":$enablePunc,
               "enable_ddc":true,"show_utterances":true,"enable_nonstream":true,
               "enable_poi_fc":true,
               "enable_speaker_info":$speakerInfo,"ssd_version":"200",
               "enable_emotion_detection":true,"show_volume":true,
               "end_window_size":$endWindowMs,
               "force_to_speech_time":$FORCE_SPEECH_MS$corpus}}
        """.trimIndent().replace("\n", "")
    }

    override fun send(pcmChunk: ByteArray) {
        if (!capturing) return
        val s = session ?: return
        focus.shadow = focusShadow
        // Loudness and pauses are measured on the filtered audio, so muted stretches count as
        // quiet.
        val audio = if (focusMode) focus.filter(pcmChunk) else pcmChunk
        val now = android.os.SystemClock.uptimeMillis()
        val loud = SentenceEnd.isLoud(audio)
        if (loud) lastLoudAt = now
        // Pauses are measured only while focus is not muting.
        if (!focus.muting) {
            pauses.observe(loud, now)?.let { pauseSink?.invoke(it) }
        }
        // offer returns the chunk to send now, or null while the gate holds it. Locked on the
        // session as flush is, so a live chunk never goes out ahead of the held ones.
        synchronized(s) { gate.offer(audio)?.let { to ->
            tail.sent(to)
            sendAudio(s, to)
        } }
        maybeEndSentence()
    }

    /** One audio frame: the ogg/opus uplink's output, or the PCM itself. */
    private fun sendAudio(s: Session, pcm: ByteArray) {
        // Locked per session so encoder state and sequence numbers go out in the same order.
        synchronized(s) {
            val bytes = s.uplink?.push(pcm) ?: pcm
            // The encoder may buffer a chunk and emit nothing yet. An empty frame would still use
            // up a sequence number.
            if (bytes.isEmpty()) return
            s.sock.send(frame(MSG_AUDIO, FLAG_POS_SEQ, seq.getAndIncrement(), bytes))
        }
    }

    /** Sends the encoder's remaining bytes as one more sequenced audio frame. */
    private fun sendStreamEnd(s: Session) {
        synchronized(s) {
            val bytes = s.uplink?.finish() ?: ByteArray(0)
            if (bytes.isEmpty()) return
            s.sock.send(frame(MSG_AUDIO, FLAG_POS_SEQ, seq.getAndIncrement(), bytes))
        }
    }

    /** Audio sent in the current session, kept for handing over on rotation. */
    private val tail = SentenceTail()
    private fun maybeEndSentence() {
        // No sentence end is judged during a rotation or while focus mutes, since quiet then does
        // not mean a pause.
        if (!capturing || rotating || focus.muting) return
        val now = android.os.SystemClock.uptimeMillis()
        if (SentenceEnd.ended(now - lastLoudAt,
                now - textGrewAt, endWindowMs, sessionText.isNotBlank()))
            rotate(speech.partial(sessionText))
    }

    /**
     * Sentence finished: end the live socket and open a fresh one, handing over
     * the audio that followed the cut.
     */
    private fun rotate(delivered: String) {
        synchronized(lifecycle) {
            val old = ws ?: return@synchronized
            // A revoked permit releases everything instead of opening another socket.
            permit?.takeIf { it.valid } ?: run { release(); return@synchronized }
            rotating = true
            rotations++
            retired = old                      // its late results are ignored
            android.util.Log.i(TAG, "T+${elapsed()}ms sentence finished — restarting the session")
            try {
                session?.let { s -> if (s.sock === old) sendStreamEnd(s) }
                // The last frame carries the negated current sequence and an empty payload, after
                // the encoder's tail.
                old.send(frame(MSG_AUDIO, FLAG_NEG_SEQ, -seq.get(), ByteArray(0)))
                old.close(1000, "sentence")
            } catch (e: Exception) {
            }
            // The delivered text becomes context for the next session.
            speechContext = (listOf(delivered.removePrefix(speech.base).takeLast(CONTEXT_CHARS)) + speechContext)
                .filter { it.isNotBlank() }.take(MAX_CONTEXT_TURNS)
            speech.finishSentence(delivered)
            sessionText = ""; textGrewAt = android.os.SystemClock.uptimeMillis(); lastLoudAt = android.os.SystemClock.uptimeMillis()
            pauses.reset()
            // Reported only when longer than what readResult already reported, so the same text is
            // not sent twice.
            if (delivered.length > settledReported.length && delivered.isNotBlank()) {
                settledReported = delivered
                android.util.Log.i(TAG, "T+${elapsed()}ms settled ${delivered.length} chars")
                settledSink?.invoke(delivered)
            }
            ws = null; session = null; openedSocket = null
            // Hand the audio after the cut to the new socket; it drains once configured.
            val cutMs = if (timedSentence) lastSentenceEndMs
                        else (tail.sentMs - endWindowMs).coerceAtLeast(0)
            val seed = tail.restart(cutMs)
            lastSentenceEndMs = 0; timedSentence = false
            // The audio after the cut is queued ahead of new audio and goes out once the new
            // socket is configured.
            gate.hold(); seed.forEach(gate::offer)
            open(bias)
            rotating = false
        }
    }

    /** Config acknowledged: send the audio held while the gate was closed. */
    private fun flush(s: Session) = synchronized(s) {
        gate.open().forEach { b ->
                tail.sent(b)
                sendAudio(s, b)
            }
    }

    /**
     * Ends the speech: the stopped socket keeps draining its final result for up to
     * [STOPPED_GRACE_MS], and a warm socket is opened for the next speech.
     */
    override fun stop() {
        synchronized(lifecycle) {
            learning = null
            capturing = false
            // Before session = null: the encoder's tail goes out ahead of the end frame.
            session?.let(::sendStreamEnd)
            ws?.send(frame(MSG_AUDIO, FLAG_NEG_SEQ, -seq.get(), ByteArray(0)))  // seq negated = last frame

            // An older stopped socket still draining is closed now.
            ws?.takeIf { it !== stopped }?.let { old ->
                stopped?.takeIf { it !== old }?.close(1000, "done")
            }

            ws?.let { s ->
                stopped = s; stoppedSpeech = speechId
                // Close it ourselves if the stream never ends.
                closer.schedule(Runnable { if (stopped === s) s.close(1000, "done") }, STOPPED_GRACE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
            ws = null
            session = null
            openedSocket = null
            gate.close()
            val warmPermit = permit
            val warmBias = bias
            // Warming needs a valid permit and a bias. Without a bias no socket is kept ready.
            if (warmPermit != null && warmPermit.valid && warmBias != null) warm(warmBias, warmPermit)
        }
    }

    override fun release() {
        synchronized(lifecycle) {
            capturing = false
            ws?.close(1000, "bye")
            ws = null
            session = null
            stopped?.close(1000, "bye")
            stopped = null
            openedSocket = null
            leak = null
            permit = null
            learning = null
            gate.close()
        }
    }

    // ===== 帧封装 =====
    // header: [0]=ver(1)<<4 | headerWords(1), [1]=type<<4 | flags, [2]=serialization<<4 | compression
    private fun frame(type: Int, flags: Int, seq: Int, payload: ByteArray): ByteString {
        val gz = gzip(payload)
        val out = ByteArrayOutputStream(12 + gz.size)
        out.write(0x11)                 // ver=1, headerSize=1 (4 bytes)
        out.write((type shl 4) or flags)
        out.write((0x1 shl 4) or COMPRESSION_GZIP) // serialization=JSON, compression=GZIP
        out.write(0x00)
        out.write(intBE(seq))
        out.write(intBE(gz.size))
        out.write(gz)
        return out.toByteArray().toByteString()
    }

    // Two's complement, big-endian: 5 becomes 00 00 00 05, and the negated last sequence -5
    // becomes FF FF FF FB.
    private fun intBE(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    private fun readIntBE(b: ByteArray, at: Int): Int =
        ((b[at].toInt() and 0xff) shl 24) or ((b[at + 1].toInt() and 0xff) shl 16) or ((b[at + 2].toInt() and 0xff) shl 8) or (b[at + 3].toInt() and 0xff)

    private fun gzip(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(data) } }.toByteArray()

    private fun gunzip(data: ByteArray): String =
        GZIPInputStream(java.io.ByteArrayInputStream(data)).use { String(it.readBytes(), Charsets.UTF_8) }

    // error frame: header(4) + code(4) + size(4) + message
    private fun readError(b: ByteArray): String = try {
        // Assumes a 4-byte header: the code is at 4..7, the size at 8..11 and the text from 12. A
        // short or inconsistent frame falls to the generic message below.
        val size = readIntBE(b, 8)
        val msg = b.copyOfRange(12, 12 + size)
        val compression = b[2].toInt() and 0x0f
        val text = if (compression == COMPRESSION_GZIP) gunzip(msg) else String(msg)
        text.take(160)
    } catch (e: Exception) {
        "asr error"
    }

    /** Start and end of the last definite utterance, if it carries both. */
    private fun lastDefiniteTimes(json: String): Pair<Int, Int>? {
        val u = Definite.parse(json).lastOrNull() ?: return null
        val s = u.start
        val e = u.end
        return if (s != null && e != null) s to e else null
    }

    private fun readTone(json: String): Tone? {
        val emotion = Json.stringValue(json, "emotion") ?: return null
        return Tone(
            emotion = emotion,
            score = Json.stringValue(json, "emotion_score")?.toDoubleOrNull() ?: 0.0,
            degree = Json.stringValue(json, "emotion_degree").orEmpty(),
            volume = Json.stringValue(json, "volume")?.toDoubleOrNull() ?: 0.0,
        )
    }

    private fun readPayload(b: ByteArray, flags: Int): String? = try {
        // The low nibble of byte 0 counts 4-byte header words. Example: 0x11 gives offset 4, a
        // sequence flag (bit 0) moves it to 8, so the size sits at bytes 8..11 and the payload
        // starts at 12.
        var offset = (b[0].toInt() and 0x0f) * 4
        if (flags and 0x01 != 0) offset += 4
        if (flags and 0x04 != 0) offset += 4       // 结果帧头部 flag bit 2 = 序号后还有 int32 事件码
        // A size larger than the frame makes copyOfRange throw, and the catch turns that into
        // null.
        val size = readIntBE(b, offset)
        val payload = b.copyOfRange(offset + 4, offset + 4 + size)
        val compression = b[2].toInt() and 0x0f
        if (compression == COMPRESSION_GZIP) gunzip(payload) else String(payload, Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    /**
     * One result frame: reports the live partial, settled text, tone and sentence
     * times; a newly settled sentence rotates the session.
     */
    private fun readResult(b: ByteArray, flags: Int, partials: Boolean = true, last: Boolean = false) {
        try {
            val json = readPayload(b, flags) ?: return
            val text = Json.stringValue(json, "text")
            if (!text.isNullOrBlank()) {
                // Text echoing the bias context is dropped when it covers enough of it.
                leak?.check(text)?.let { v ->
                    if (v.rejected) {
                        // Text matching the bias context is dropped only at coverage 0.6 or above.
                        // Below that it is logged and kept.
                        if (v.coverage >= 0.6) {
                            android.util.Log.w(TAG, "leak suppressed live: ${v.reason}")
                            return
                        }
                        android.util.Log.i(TAG, "leak rule ignored for live text: ${v.reason}")
                    }
                }
                if (!firstText) {
                    firstText = true
                    val firstMs = elapsed().toInt()
                    android.util.Log.i(TAG, "T+${firstMs}ms first text (${text.length} chars)")
                    reportFirstUtterance(TEXT_ARRIVED, firstMs)
                }
                if (partials) partialSink?.invoke(speech.partial(text), true)
                if (text != sessionText) {
                    sessionText = text
                    textGrewAt = android.os.SystemClock.uptimeMillis()
                }
                readTone(json)?.let { tone -> toneSink?.invoke(tone) }
                lastDefiniteTimes(json)?.let { (s, e) ->
                    sentenceSink?.invoke(s, e)
                    lastSentenceEndMs = e; timedSentence = true
                }
                val settledText = speech.settled(Definite.parse(json))
                // Settled text past speech.base means a new sentence was completed in this
                // session.
                val advanced = settledText.length > speech.base.length
                if (settledText.length > settledReported.length && settledText.isNotBlank()) {
                    settledReported = settledText; settles++
                    android.util.Log.i(TAG, "T+${elapsed()}ms settled ${settledText.length} chars")
                    settledSink?.invoke(settledText)
                }
                // Only a stopped socket's final frame reaches this branch, because the live path
                // passes partials = true.
                if (last && !partials) {
                    // Final text of a stopped session.
                    StreamEnd.finalText(settledReported, speech.partial(text))?.let { finalText ->
                        settledReported = finalText; settles++
                        android.util.Log.i(TAG,
                            "T+${elapsed()}ms final ${finalText.length} chars from the stopped session")
                        settledSinkInvoke(finalText)
                    }
                }
                // A newly settled sentence ends the live session.
                if (advanced && capturing && !rotating) {
                    rotate(settledText)
                }
            }
        } catch (e: Exception) {
            // a malformed frame is skipped
        }
    }

    private fun settledSinkInvoke(text: String) {
        settledSink?.invoke(text)
    }

    private class Session(val sock: WebSocket, val uplink: OggOpusUplink?)

}
