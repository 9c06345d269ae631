package ime.app

import ime.asr.BiasContext
import ime.context.VoiceGuard

/**
 * A recogniser that hears the speech while it is spoken: 16 kHz s16le mono chunks go in through
 * [send], text comes back through the partial callback and, where the engine settles sentences,
 * through [onSettled]. The cloud streaming clients and the offline engine implement it.
 */
interface LiveAsr {
    fun isOpen(): Boolean

    /** Opens a connection ahead of speech, so [start] need not wait for it. */
    fun warm(bias: BiasContext?, permit: VoiceGuard.MicPermit)

    /** Starts a speech; the partial callback's flag says whether the text is the whole speech so far. */
    fun start(
        bias: BiasContext?,
        permit: VoiceGuard.MicPermit,
        learning: VoiceGuard.LearningPermit?,
        onPartial: (String, Boolean) -> Unit,
        onError: (String) -> Unit,
    )

    fun send(pcmChunk: ByteArray)

    /** Ends the speech; its final text still arrives afterwards. */
    fun stop()

    fun release()

    fun preconnect() {}

    /** The whole speech settled so far. */
    fun onSettled(cb: (String) -> Unit) {}

    fun onTone(cb: (VolcStreamingAsr.Tone) -> Unit) {}

    /** Start and end, in ms of the speech's audio, of each finished sentence. */
    fun onSentence(cb: (Int, Int) -> Unit) {}

    /** How the first speech went (a `Metrics.FirstUtterance` name), and ms to its first text. */
    fun onFirstUtterance(cb: (String, Int?) -> Unit) {}

    /** Each pause the speaker made, in ms. */
    fun onPause(cb: (Int) -> Unit) {}
}
