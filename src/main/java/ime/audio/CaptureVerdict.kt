package ime.audio

/**
 * What a finished hold of the microphone amounts to: audio worth sending, a recording with no
 * usable signal, or a capture cut short by the microphone going away.
 */
object CaptureVerdict {

    enum class Outcome { INTERRUPTED, USE, SILENCE }

    /**
     * Shorter than this is a tap, not speech: no syllable fits in it, and the offline recogniser
     * would not decode it either.
     */
    const val MIN_SPEECH_MS = 250

    /**
     * Loudest sample below this is room noise: quiet speech near the phone still peaks well above
     * it, while a silent room stays in the low hundreds.
     */
    const val MIN_PEAK = 400

    /**
     * RMS over the whole hold below this is hiss. It is low because the hold includes the pauses
     * around the speech: a second of speech in a ten second hold still measures in the hundreds.
     */
    const val MIN_RMS = 30.0

    fun of(durationMs: Int, peak: Int, rms: Double, nonZero: Boolean, interrupted: Boolean): Outcome = when {
        interrupted -> Outcome.INTERRUPTED
        // All zeros: the recorder ran, but another app holds the real microphone.
        !nonZero -> Outcome.SILENCE
        durationMs < MIN_SPEECH_MS || peak < MIN_PEAK || rms < MIN_RMS -> Outcome.SILENCE
        else -> Outcome.USE
    }
}
