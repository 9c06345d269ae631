package ime.asr

/**
 * How long end-of-speech waits before deciding a quiet period means "done".
 *
 * Pauses shorter than [MIN_PAUSE] are not observed, nor are pauses above [MAX_PAUSE].
 *
 * The window is [PERCENTILE] of recently observed pauses, plus a [HEADROOM], kept
 * between [DEFAULT_END_WINDOW] and [MAX_END_WINDOW].
 *
 * @param store optional persistence. With it, learned pauses survive a process
 *              restart instead of starting again from [DEFAULT_END_WINDOW].
 */
class Pacing(private val store: Store? = null) {

    /** Optional persistence for [Pacing]. The default [Pacing] persists nothing. */
    interface Store {
        fun load(): List<Int>
        fun save(pausesMs: List<Int>)
    }

    /**
     * Stored pauses are taken as loaded. They are neither range-filtered nor trimmed to WINDOW
     * until the next observe.
     */
    private val pauses = ArrayDeque(store?.load().orEmpty())

    /** Records one pause, in milliseconds. Ignored when outside [MIN_PAUSE]..[MAX_PAUSE]. */
    fun observe(pauseMs: Int) {
        if (pauseMs !in MIN_PAUSE..MAX_PAUSE) return
        pauses.addLast(pauseMs)
        // Keeps only the WINDOW most recent pauses.
        while (pauses.size > WINDOW) pauses.removeFirst()
        // The whole list is saved on every accepted pause.
        store?.save(pauses.toList())
    }

    /** How long to wait for more speech before ending the sentence, in milliseconds. */
    fun endWindowMs(): Int {
        if (pauses.size < MIN_SAMPLES) return DEFAULT_END_WINDOW
        val sorted = pauses.sorted()
        // For example, 40 samples give index 35 (0.9 × 39 = 35.1). 8 samples give index 6.
        val at = (PERCENTILE * (sorted.size - 1)).toInt()
        // For example, 900 + 300 = 1200 is raised to 1500, and 3000 + 300 = 3300 is kept. The
        // learned window is never shorter than the default.
        return (sorted[at] + HEADROOM).coerceIn(DEFAULT_END_WINDOW, MAX_END_WINDOW)
    }

    /** The recorded pauses, oldest first. */
    fun samples(): List<Int> = pauses.toList()

    companion object {
        const val MIN_PAUSE = 200
        const val MAX_PAUSE = 6000
        const val PERCENTILE = 0.9
        const val WINDOW = 40
        const val MIN_SAMPLES = 8

        /** The window before there is anything to learn from. */
        const val DEFAULT_END_WINDOW = 1500
        const val HEADROOM = 300
        const val MAX_END_WINDOW = 4000
    }
}
