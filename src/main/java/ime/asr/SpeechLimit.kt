package ime.asr

/** The maximum length of a single dictation. */
object SpeechLimit {
    const val MAX_MS = 45_000L

    /** How long before [MAX_MS] the warning starts. */
    const val WARN_MS = 10_000L

    /** Whole seconds left, rounded up, never negative. */
    fun remainingSeconds(elapsedMs: Long): Int =
        ((MAX_MS + 999 - elapsedMs) / 1000).coerceAtLeast(0).toInt()

    /** Whether the session has used up its last speakable ms. */
    fun expired(elapsedMs: Long): Boolean = elapsedMs >= MAX_MS

    /** Whether the limit is near enough to mention. */
    fun warning(elapsedMs: Long): Boolean = elapsedMs in (MAX_MS - WARN_MS) until MAX_MS
}
