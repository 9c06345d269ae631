package ime.asr

/**
 * Measures how long the user pauses, for [Pacing] to learn the window from.
 */
class PauseMeter {
    @Volatile private var quietSince = -1L
    @Volatile private var heardVoice = false

    /** Call for every captured frame. Returns a pause length when speech resumed after one. */
    fun observe(loud: Boolean, nowMs: Long): Int? {
        if (!loud) {
            // Quiet before the first loud frame never starts a pause. Only the first quiet frame
            // sets the start.
            if (heardVoice && quietSince < 0) quietSince = nowMs
            return null
        }
        val started = quietSince
        quietSince = -1
        return if (!heardVoice || started < 0) {
            // No quiet period after speech before this frame: nothing has paused.
            heardVoice = true
            null
        } else {
            heardVoice = true
            (nowMs - started).toInt()
        }
    }

    fun reset() {
        quietSince = -1
        heardVoice = false
    }
}
