package ime.ui

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import ime.app.AudioCapture
import ime.app.LiveAsr
import ime.app.VolcStreamingAsr
import ime.asr.AsrClient
import ime.asr.AsrResult
import ime.asr.BiasContext
import ime.buffer.TranscriptBuffer
import ime.correct.Phonetics
import ime.correct.SpokenEdit
import ime.correct.Tidy
import ime.elder.R
import ime.telemetry.AbArm
import ime.telemetry.Event
import ime.telemetry.Telemetry
import ime.text.Fragment
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

class KeyboardView(context: Context) : FrameLayout(context) {
    private var asrGeneration = 0
    private var asrSource: String? = null
    private var awaitingFinalMs: Long? = null
    private var directOutput = false
    private var events: Telemetry? = null
    private var firstShownAt = 0L
    private var firstSoundAt = 0L
    private var firstTextAt = 0L
    private var forceOfflineAsr = false
    private var insertAt: Int? = null
    private var lastAudio: ByteArray? = null
    private var listening = false
    private var offline: AsrClient? = null // on-device recogniser
    private var offlineAnswered = false
    private var phoneListened = false
    private var phonetics: Phonetics? = null // passed to spoken-edit decisions
    private var respeakTarget: IntRange? = null
    private var sentenceStart = 0
    private var settlingFrom: Int? = null
    private var showAsrSource = false
    private var speechStartedAt = 0L
    private var stableChars = 0
    private var stoppedAt = 0L
    private var transientMessage: String? = null
    private var unsettledFrom: Int? = null
    private var upgradeBaseline: String? = null
    private val asr: AsrClient? // cloud recogniser
    private val streaming: LiveAsr?
    private val edits: SpokenEdit?
    private val tidy: Tidy?
    private var bias: BiasContext
    private val buffer: TranscriptBuffer
    private val transcript: Transcript
    private var hypothesis = ""
    private var previousHypothesis = ""
    private var lastSettled = ""
    @Volatile private var abArm: AbArm
    private var partial = ""
    private var mode = Mode.IDLE

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    private fun onCaptured(result: AudioCapture.Result) {
        listening = false
        mode = Mode.IDLE
        previousHypothesis = ""
        transcript.listening = false
        partial = ""
        when (result) {
            is AudioCapture.Result.Audio -> transcribe(result.pcm)
            is AudioCapture.Result.Silence -> {
                // A pending respeak or insert makes this a splice.
                val splice = respeakTarget != null || insertAt != null
                // If the streaming recogniser produced text for a splice, land it rather than dropping it.
                val heard = lastSettled.isNotBlank() || hypothesis.isNotBlank()
                Log.i("ElderKeyboard", "silence verdict splice=$splice heard=$heard")
                if (splice && heard) landStreamedSplice()
                else {
                    // insertAt is cleared but respeakTarget is not, so the next attempt can still
                    // replace the same range.
                    restoreSelection() // the respeak target stays for the next go
                    insertAt = null
                    say(context.getString(if (splice) R.string.splice_nothing_heard else R.string.err_no_voice))
                }
            }
            is AudioCapture.Result.Denied -> {
                // Mic refusal abandons any pending splice as well as the target.
                respeakTarget = null; insertAt = null // start clean
                val message = when (result.cause) {
                    AudioCapture.Result.Cause.NoPermission -> R.string.err_no_permission
                    AudioCapture.Result.Cause.Busy -> R.string.err_mic_busy
                    AudioCapture.Result.Cause.Unavailable -> R.string.err_mic_unavailable
                }
                say(context.getString(message))
            }
        }
        readBackNow()
        maybeDirectSend()
        refreshActions()
    }

    // Saves the capture as a WAV under files/itn, pruning older spoken-* files.
    private fun writeKeptAudio(pcm: ByteArray) {
        // Keeping audio is best effort: any failure is logged and never reaches the caller.
        try {
            val dir = File(context.filesDir, "itn")
            dir.mkdirs()
            // Runs before the new file is written: dropLast(9) keeps the nine newest, so ten
            // remain after this capture.
            dir.listFiles { file -> file.name.startsWith("spoken-") }
                ?.sortedBy { it.lastModified() }
                ?.dropLast(9)
                ?.forEach { it.delete() }
            // The name uses milliseconds modulo 100000, so names repeat every 100 seconds; 1234567
            // gives spoken-34567.wav.
            val file = File(dir, String.format("spoken-%d.wav", System.currentTimeMillis() % 100000L))
            FileOutputStream(file).use { stream ->
                stream.write(wavHeader(pcm.size))
                stream.write(pcm)
            }
            // 32 bytes of 16 kHz 16-bit mono make one millisecond, so 64000 bytes log as 2000ms.
            Log.i("ElderSpoken", "kept ${file.name} ${pcm.size / 32}ms")
        } catch (e: Throwable) {
            Log.w("ElderSpoken", "not kept: ${e.message}")
        }
    }

    // 44-byte RIFF header for 16 kHz mono 16-bit PCM.
    private fun wavHeader(bytes: Int): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.UTF_8))
        // RIFF chunk size is the file length minus 8: 36 more header bytes plus the data.
        header.putInt(bytes + 36)
        header.put("WAVE".toByteArray(Charsets.UTF_8))
        header.put("fmt ".toByteArray(Charsets.UTF_8))
        header.putInt(16)
        // Format tag 1 is plain PCM; the next value is one channel.
        header.putShort(1)
        header.putShort(1)
        header.putInt(16000)
        // Byte rate: 16000 samples a second × 2 bytes × 1 channel = 32000.
        header.putInt(32000)
        // Block align: 2 bytes per mono 16-bit frame.
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.UTF_8))
        header.putInt(bytes)
        return header.array()
    }

    private fun transcribe(pcm: ByteArray) {
        lastAudio = pcm
        keepForComparison(pcm)
        recordSpeechCost(pcm)
        val client = asr ?: run { say(context.getString(R.string.no_asr)); return }
        val streamed = hypothesis

        // Streamed text with no pending edit is put down now; the file pass may revise it later.
        val preemptive = hypothesis.isNotBlank() && respeakTarget == null && insertAt == null
        if (preemptive) {
            val message = asMessage(hypothesis)
            // These marks all take the length before the append, so they point at the start of the
            // newly appended text.
            settlingFrom = buffer.text().length
            sentenceStart = buffer.text().length
            unsettledFrom = buffer.text().length
            buffer.append(message.text)
            hypothesis = ""
            noteHeldBack(message)
            hypothesis = ""
            stableChars = 0
            mode = Mode.IDLE
            transcript.transcribing = false
            // Snapshot of the buffer with the streamed text already in it.
            upgradeBaseline = buffer.text()
            redraw()
        } else {
            mode = Mode.RECOGNISING
            transcript.transcribing = true
        }

        awaitingFinalMs = SystemClock.elapsedRealtime()

        // The streaming pass already settled text: use it without a file pass.
        if (lastSettled.isNotBlank()) {
            // Shows where the settled text came from and how long it took.
            if (showAsrSource) transientMessage = "${if (phoneListened) (offline?.name ?: "phone") else "cloud"} ${if (stoppedAt > 0) SystemClock.elapsedRealtime() - stoppedAt else 0}ms settled"
            // shownMs is -1 when no stop time was stamped.
            shadowCompare(pcm, lastSettled, shownPhone = phoneListened, shownMs = if (stoppedAt > 0) SystemClock.elapsedRealtime() - stoppedAt else -1L)
            if (respeakTarget == null && insertAt == null) applyIntent()
            if (preemptive) {
                settleNow()
                refreshActions()
                if (!directOutput) askReader(lastSettled)
                return
            }
            if (respeakTarget == null && insertAt == null) { mode = Mode.IDLE; transcript.transcribing = false; settleNow() }
            else {
                // A pending edit takes the streamed text.
                onTranscribed(AsrResult.Text(lastSettled), decision = null)
            }
            refreshActions(); askReader(lastSettled)
            return
        }

        // Each file pass takes a fresh generation; a result posted back is used only while this
        // number is still current.
        val generation = ++asrGeneration
        refreshActions()

        // Captured before the thread starts, so the edit decision compares against the buffer as
        // it was at stop time.
        val words = buffer.text()
        val respeaking = respeakTarget != null
        val wait = offline
        // The phone recogniser answers when offline, when forced, or in the PHONE arm.
        val phoneOnly = !onlineNow() || (forceOfflineAsr && wait != null) || (abArm == AbArm.PHONE && wait != null)
        val asrStartedAt = SystemClock.elapsedRealtime()
        thread(name = "elder-ime-asr") {
            var fromPhone = false
            val initial = if (phoneOnly && wait != null) {
                fromPhone = true; wait.transcribe(pcm, null)
            } else {
                val first = client.transcribe(pcm, bias)
                // Fall back to the phone only when the service could not be reached.
                if (first is AsrResult.Error && wait != null &&
                    (first.message.contains("network", ignoreCase = true) ||
                     first.message.contains("timed out", ignoreCase = true))) {
                    fromPhone = true; wait.transcribe(pcm, null)
                } else first
            }
            val elapsedMs = SystemClock.elapsedRealtime() - asrStartedAt
            if (initial is AsrResult.Text) shadowCompare(pcm, initial.text, shownPhone = fromPhone, shownMs = elapsedMs)
            post {
                if (generation == asrGeneration) {
                    // Only a phone answer updates this; a cloud answer leaves the previous value.
                    if (fromPhone) offlineAnswered = initial is AsrResult.Text
                    if (showAsrSource) asrSource = "${if (fromPhone) wait?.name else client.name} ${elapsedMs}ms ${initial::class.simpleName}"
                }
            }
            // The streamed text stands in when the file pass gave no text.
            val raw0 = (initial as? AsrResult.Text)?.text ?: streamed
            val raw = if (raw0.isBlank()) raw0 else tidy?.clean(raw0) ?: raw0
            if (raw0.isNotBlank() && tidy != null) {
                events?.record(Event.Kind.TIDY, detail = mapOf(
                    "changed" to (if (raw == raw0) 0L else 1L),
                    "rawChars" to raw0.length.toLong(),
                    "cutChars" to (raw0.length - raw.length).coerceAtLeast(0).toLong()))
            }
            // An edit decision is only sought for real file-pass text, against a non-empty buffer,
            // and never while respeaking.
            val decision = if (initial is AsrResult.Text && words.isNotBlank() && !respeaking) {
                edits?.decide(words, raw, bias.terms, phonetics)
            } else null
            // A failed file pass still counts as text when streaming heard something; raw then
            // holds the tidied streamed text.
            val hasText = initial is AsrResult.Text || streamed.isNotBlank()
            post {
                Log.i("ElderKeyboard", "file pass ${initial::class.simpleName} ${(initial as? AsrResult.Error)?.message.orEmpty()} len=${(initial as? AsrResult.Text)?.text?.length ?: -1} streamed=${streamed.length} current=${generation == asrGeneration} upgrading=$preemptive insertAt=$insertAt target=${respeakTarget != null}")
                // Drop results from a pass that has since been superseded.
                if (generation != asrGeneration) return@post
                // The text is already down; the better reading replaces it.
                if (preemptive) { upgradeTo(raw); return@post }
                // With no text at all, the original error result is handed on instead of an empty
                // Text.
                onTranscribed(if (hasText) AsrResult.Text(raw) else initial, decision)
            }
        }
    }

    // ms after speech began, for a stamp; -1 when the stamp or the beginning is missing.
    private fun since(at: Long): Long =
        if (at == 0L || speechStartedAt == 0L) -1L else at - speechStartedAt

    // Records timing and streaming counters for this utterance; -1 where the streaming client has none.
    private fun recordSpeechCost(pcm: ByteArray) {
        val volc = streaming as? VolcStreamingAsr
        // 0 here when the start is unknown, unlike the -1 used for the tap stamps.
        val speechMs = if (speechStartedAt > 0L) SystemClock.elapsedRealtime() - speechStartedAt else 0L
        events?.recordForUtterance(Event.Kind.PERF, detail = mapOf(
            "phone" to (if (phoneListened) 1L else 0L),
            "handshakeMs" to (volc?.handshakeMs?.toLong() ?: -1L),
            "configuredMs" to (volc?.configuredMs?.toLong() ?: -1L),
            "speechMs" to speechMs,
            "sentences" to (volc?.settles?.toLong() ?: -1L),
            "restarts" to (volc?.rotations?.toLong() ?: -1L),
            "recoveries" to (volc?.recoveries?.toLong() ?: -1L),
            "audioDropped" to (volc?.droppedFrames?.toLong() ?: -1L),
            "mutedMs" to (volc?.mutedMs?.toLong() ?: -1L),
            "heardMs" to (volc?.heardMs?.toLong() ?: -1L),
            "chars" to buffer.text().length.toLong(),
            "tapToSoundMs" to since(firstSoundAt),
            "tapToTextMs" to since(firstTextAt),
            "tapToShownMs" to since(firstShownAt)))
    }

    // Stops waiting for the file pass and keeps whatever was streamed.
    private fun abandonWait() {
        // Bumping the generation makes any file pass still running drop its result at the
        // generation check, so it cannot overwrite what is kept here.
        asrGeneration++
        settlingFrom = null
        mode = Mode.IDLE
        transcript.transcribing = false
        if (hypothesis.isNotBlank()) {
            val at = insertAt
            val range = pendingTarget()
            val spoken = Fragment.trim(hypothesis)
            if (at != null) {
                rememberUndo(context.getString(R.string.inserted, spoken))
                // Clamped because the buffer may have shrunk since the insert point was chosen.
                buffer.insert(at.coerceIn(0, buffer.text().length), spoken)
            } else if (range != null) {
                // IntRange is inclusive, hence last + 1 for substring.
                rememberUndo(context.getString(R.string.changed_to, buffer.text().substring(range.first, range.last + 1), spoken))
                buffer.replace(range, spoken)
                selectReplacement(range.first, spoken)
            } else {
                // Plain appends keep the hypothesis untrimmed; only splices use the trimmed
                // fragment.
                buffer.append(hypothesis)
            }
        }
        insertAt = null
        respeakTarget = null
        hypothesis = ""
        previousHypothesis = ""
        stableChars = 0
        upgradeBaseline = null
        say(context.getString(R.string.stopped_waiting))
        redraw()
    }
}
