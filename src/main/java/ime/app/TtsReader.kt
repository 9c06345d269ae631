package ime.app

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Collections
import java.util.Locale

/**
 * Reads text out loud, on the device, with the system voices.
 *
 * This class reads; it does not edit.
 */
class TtsReader(
    private val context: Context,
    /** Fired once, when the voice finishes loading — for whoever wants to know. */
    private val onReady: (() -> Unit)? = null,
) {

    /** True when there is a voice to be heard. Nothing is spoken before it is true. */
    @Volatile var available = false
        /**
         * Written only by the engine's init callback and by release.
         */
        private set

    /**
     * Fired with the absolute slice of the ORIGINAL string being spoken, and with
     * null when speech ends.
     */
    var onRange: ((IntRange?) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    /** Absolute offset of the utterance being spoken, so ranges map back whole. */
    private var offset = -1
    /** Every text asked to be read, whether or not it was spoken. A test reads this. */
    internal val asked = Collections.synchronizedList(mutableListOf<String>())

    /**
     * available needs both a successful init and a Simplified Chinese voice that is neither
     * missing nor unsupported.
     */
    private var tts: TextToSpeech? = TextToSpeech(context) { status ->
        available = status == TextToSpeech.SUCCESS &&
            !setOf(TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED)
                .contains(tts?.setLanguage(Locale.SIMPLIFIED_CHINESE))
        // onReady fires only on success; a failed init never calls it.
        if (available) onReady?.invoke()
        if (available) {
            // A little slower than the engine's default.
            tts?.setSpeechRate(0.85f)

            // Reports the spoken ranges to [onRange] and clears it when speech ends.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // Progress callbacks arrive off the main thread. Each is posted so onRange always
                // runs on the main looper.
                override fun onDone(utteranceId: String?) { main.post { onRange?.invoke(null) } }
                @Deprecated("the abstract one")
                override fun onError(utteranceId: String?) { main.post { onRange?.invoke(null) } }
                override fun onError(utteranceId: String?, errorCode: Int) {
                    main.post { onRange?.invoke(null) }
                }
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    // An interrupted utterance must not leave its span highlighted.
                    main.post { onRange?.invoke(null) }
                }
                override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
                    // With offset -1 no range is reported. With at=120, a range 3..5 is reported
                    // as 123 until 125.
                    val base = offset
                    if (base >= 0 && end > start) {
                        main.post { onRange?.invoke(base + start until base + end) }
                    }
                }
            })
        }
    }

    /**
     * A null AudioManager makes keepAudible do nothing.
     */
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * If the music stream is below [MIN_FRACTION] of its maximum, raise it to
     * [TARGET_FRACTION] before speaking. A louder setting is never lowered.
     */
    private fun keepAudible() {
        val am = audio ?: return
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val now = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // With max 15 the floor is 4.5, so volume 4 is raised to round(7.5) = 8 and volume 5 is
        // left alone.
        if (max > 0 && now < max * MIN_FRACTION) {
            try {
                // setStreamVolume can throw SecurityException; the volume then stays as it was and
                // speech goes ahead.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * TARGET_FRACTION), AudioManager.FLAG_SHOW_UI)
            } catch (e: SecurityException) {
            }
        }
    }

    /**
     * Speak, interrupting whatever is being spoken.
     *
     * [at] is where this text sits in the original string — what makes
     * [onRange] an absolute position in it. -1 for anything quoted whole.
     */
    @JvmOverloads
    fun read(text: String, at: Int = -1) {
        // Recorded before the availability check, so asked also holds text that was never spoken.
        asked += text
        if (!available || text.isBlank()) return
        // offset must be set before speak so the first range callbacks map to the right place.
        offset = at
        keepAudible()
        speak(text)
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH drops current and queued speech. Every utterance uses the same id.
        val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "readback")
        if (result != TextToSpeech.SUCCESS) {
            Log.w("TtsReader", "speak refused: $result")
        }
    }

    fun stop() {
        tts?.stop()
        // With offset reset, late range callbacks report nothing. This onRange call runs on the
        // caller's thread, not posted.
        offset = -1
        onRange?.invoke(null)
    }

    val speaking: Boolean get() = tts?.isSpeaking == true

    fun release() {
        stop()
        tts?.shutdown()
        // After release, tts is null and available is false, so read returns early and stop only
        // clears state.
        tts = null
        available = false
        onRange = null
    }

    companion object {
        /**
         * Below this, lift the stream. A deliberately low setting above it is
         * left alone.
         */
        const val MIN_FRACTION = 0.30f
        /** Where to, as a fraction of [AudioManager.getStreamMaxVolume]. */
        const val TARGET_FRACTION = 0.5f
    }
}
