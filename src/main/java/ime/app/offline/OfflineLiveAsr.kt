package ime.app.offline

import ime.app.LiveAsr
import ime.asr.AsrResult
import ime.asr.BiasContext
import ime.context.VoiceGuard
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * Live dictation backed by the offline SenseVoice engine, behind the same
 * [LiveAsr] contract the cloud streaming client implements.
 *
 * SenseVoice is an offline (batch) recognizer; it takes a whole buffer and
 * returns the best text for it, it does not emit streaming partials. This
 * wrapper fakes the live shape from the outside: it buffers every sent PCM
 * chunk and, on a background thread, every few hundred milliseconds,
 * re-decodes the WHOLE utterance so far and delivers the result as a partial:
 *
 *   - Each partial is the full re-transcription of everything sent so far
 *     (not a delta).
 *   - When the capture stops, the utterance is decoded one final time and
 *     handed to the [onSettled] callback as the settled text.
 *   - Epoch guards make every late decode or callback from a stopped utterance
 *     a no-op.
 *
 * The optional tone and endpoint callbacks keep the [LiveAsr] defaults.
 */
class OfflineLiveAsr(private val model: SenseVoiceAsr) : LiveAsr {

    // Current session identity. Bumped on start and on release so a decode
    // still running for an older utterance can tell it is stale and must not
    // deliver a partial or a settle callback.
    @Volatile private var epoch = 0L

    // True while the current utterance is capturing; clearing it turns the
    // polling loop into a single final decode plus a settle callback.
    @Volatile private var running = false

    /**
     * 640000 = 20 s × 16000 samples/s × 2 bytes.
     */
    private val buffer = ByteArrayOutputStream(640000) // ~20 s of 16 kHz mono PCM16, grows as it must
    private var partial: ((String, Boolean) -> Unit)? = null
    private var settled: ((String) -> Unit)? = null

    /** Invoked with the utterance's final text once [stop] and the last decode
     *  finish. */
    override fun onSettled(cb: (String) -> Unit) { settled = cb }

    override fun start(
        bias: BiasContext?,
        permit: VoiceGuard.MicPermit,
        learning: VoiceGuard.LearningPermit?,
        onPartial: (String, Boolean) -> Unit,
        onError: (String) -> Unit,
    ) {
        // With an invalid permit, any current utterance is abandoned and no thread starts.
        if (!permit.valid) { release(); return }
        val myEpoch: Long
        // running is cleared before the epoch bump so the previous loop sees itself as stale. It
        // is set again only after the new partial callback is stored.
        synchronized(this) {
            running = false
            myEpoch = ++epoch
            synchronized(buffer) { buffer.reset() }
            partial = onPartial
            running = true
        }
        thread(name = "elder-ime-offline-live") {
            var lastText = ""
            // processed is the buffer size at the last decode, not a read offset, because every
            // pass decodes the whole buffer. For example, with processed at 32000 and 48000 bytes
            // buffered, the 16000 new bytes trigger a decode of all 48000 (1.5 s).
            var processed = 0
            while (myEpoch == epoch && running) {
                Thread.sleep(POLL_MS)
                // Check again after the sleep, since start or release may have moved the epoch
                // during it.
                if (myEpoch != epoch) return@thread
                val snapshot: ByteArray? = synchronized(buffer) {
                    if (buffer.size() - processed >= NEW_BYTES) buffer.toByteArray() else null
                }
                if (snapshot == null) continue
                processed = snapshot.size
                // A failed decode still leaves processed advanced, so the next attempt waits for
                // another NEW_BYTES.
                val text = decode(snapshot) ?: continue
                if (myEpoch != epoch) return@thread   // utterance ended mid-decode
                if (text != lastText) {
                    // Under the lock start() takes, so a newer start can't slip in after the check.
                    synchronized(this) { if (myEpoch == epoch) partial?.invoke(text, true) }
                    lastText = text
                }
            }
            // The loop ends either by stop (same epoch, so settle) or by a newer epoch (so return
            // silently).
            if (myEpoch != epoch) return@thread
            // Final pass over the complete utterance: the authoritative settle.
            val finalAudio = synchronized(buffer) { buffer.toByteArray() }
            // A final buffer under MIN_BYTES ends the utterance with no settle call at all.
            if (finalAudio.size < MIN_BYTES) return@thread
            // When the final decode fails, the last delivered partial is settled instead.
            val finalText = decode(finalAudio) ?: lastText
            synchronized(this) {
                if (myEpoch == epoch && finalText.isNotBlank()) {
                    settled?.invoke(finalText)
                }
            }
        }
    }

    /**
     * Only an AsrResult.Text yields text; every other result becomes null.
     */
    private fun decode(pcm: ByteArray): String? =
        (model.transcribe(pcm, bias = null) as? AsrResult.Text)?.text

    /** Append a microphone chunk to the utterance buffer. */
    override fun send(pcmChunk: ByteArray) {
        // Chunks sent before start or after stop are dropped.
        if (!running) return
        synchronized(buffer) { buffer.write(pcmChunk) }
    }

    /** Finalize the utterance: stop polling and let the background loop settle
     *  the final text. Idempotent. */
    override fun stop() { running = false }

    /**
     * This turns false as soon as stop is called, even while the final decode is still running.
     */
    override fun isOpen() = running

    /** Abandon the utterance: bump the epoch so every in-flight callback is a
     *  no-op. */
    override fun release() {
        synchronized(this) {
            running = false
            epoch++
        }
    }

    // Nothing to prepare ahead of an utterance for the offline engine.
    override fun warm(bias: BiasContext?, permit: VoiceGuard.MicPermit) {}

    private companion object {
        // Re-decode at most this often while speaking, trading a little latency for
        // far fewer whole-buffer inferences.
        const val POLL_MS = 200L
        // Skip a partial until at least this much new audio has arrived (~0.5 s of
        // 16 kHz mono PCM16), so a near-empty buffer never triggers an inference.
        const val NEW_BYTES = 16000
        // Do not decode a final buffer shorter than ~250 ms; a sub-word sliver
        // cannot yield meaningful text and would only waste a model call.
        const val MIN_BYTES = 8000
    }
}
