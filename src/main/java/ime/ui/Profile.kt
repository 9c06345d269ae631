package ime.ui

/**
 * Motor-adaptive ergonomics: one keyboard, tuned per user by a [Profile] of key
 * size, tap timing, drag tolerance and haptic feedback.
 */
data class Profile(
    val name: String,
    /** Minimum tap target edge, dp. */
    val minTargetDp: Int,
    /** Tap debounce window, ms. */
    val tapDebounceMs: Long,
    /** Movement tolerated before a press is cancelled as a drag, dp. */
    val touchSlopDp: Int,
    /** Haptic pulse length, ms. */
    val hapticMs: Long = 0L,
    /** Stronger haptic pulse length, ms. */
    val hapticStrongMs: Long = 0L,
    /** Vibration amplitude. */
    val hapticAmplitude: Int = 128,
    val tapTargetsOnWords: Boolean = false,
) {
    /** Key edge in dp, never below 60. */
    fun targetDp(): Int = maxOf(minTargetDp, ElderBaseline.MIN_TARGET_DP)

    companion object {
        /** Baseline motor ability; the common path. */
        val BASELINE = Profile("baseline", minTargetDp = 60, tapDebounceMs = 120, touchSlopDp = 8)

        /**
         * Tremor: larger keys, a longer tap debounce, more drag tolerance and
         * haptic feedback.
         */
        val TREMOR = Profile(
            "tremor",
            minTargetDp = 126,
            tapDebounceMs = 400,
            touchSlopDp = 24,
            hapticMs = 30,
            hapticStrongMs = 55,
            hapticAmplitude = 200,
            tapTargetsOnWords = true,
        )

        // DEFAULT is the same instance as BASELINE, so `of` falls back to the baseline profile for
        // null, blank or unknown names.
        val DEFAULT = BASELINE
        // Only profiles in this list can be found by `of`. Names are distinct, so at most one
        // entry matches a trimmed, case-insensitive lookup.
        val ALL = listOf(DEFAULT, TREMOR)

        /** Look a profile up by name; unknown or absent falls back to [DEFAULT]. */
        fun of(name: String?): Profile =
            ALL.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
