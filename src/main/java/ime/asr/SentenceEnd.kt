package ime.asr

/**
 * Sentence end detection: enough trailing quiet, and a transcript that has stopped changing.
 */
object SentenceEnd {

    /** Quiet required beyond the end window before the sentence counts as finished. */
    const val CONFIRM_MARGIN_MS = 2_000

    /** How long the transcript must have stayed unchanged before the sentence can end. */
    const val ANSWER_LAG_MS = 700

    /** Mean absolute sample amplitude above which a PCM frame counts as "speech". */
    const val QUIET_AMPLITUDE = 120

    /** True when a 16-bit PCM frame carries speech. */
    fun isLoud(frame: ByteArray, threshold: Int = QUIET_AMPLITUDE): Boolean {
        if (frame.size < 2) return false
        var sum = 0L; var i = 0
        while (i + 1 < frame.size) {
            // The sample is little-endian. The low byte is masked so its sign doesn't spread, and
            // toShort restores the sample's sign.
            val s = ((frame[i + 1].toInt() shl 8) or (frame[i].toInt() and 0xFF)).toShort()
            sum += Math.abs(s.toInt()); i += 2
        }
        // A trailing odd byte is ignored. Size ≥ 2 keeps the divisor at least 1. The mean must
        // strictly exceed threshold.
        return sum / (frame.size / 2) > threshold
    }

    /**
     * Whether the current sentence is over.
     *
     * [silentMs] is the quiet since the last speech frame; [endWindowMs] is the learned end window.
     * [textStableMs] also requires the transcript to have stopped changing for a bit.
     */
    fun ended(silentMs: Long, textStableMs: Long, endWindowMs: Int, hasText: Boolean): Boolean =
        hasText && silentMs >= endWindowMs + CONFIRM_MARGIN_MS && textStableMs >= ANSWER_LAG_MS
}
