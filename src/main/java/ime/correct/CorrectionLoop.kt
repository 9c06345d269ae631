package ime.correct

/**
 * The bounded loop for corrections: limits on how far a correction may grow, and a tracker
 * that tells when further attempts on a target are pointless.
 */
object CorrectionLoop {
    /** Default number of attempts on one target before the tracker reports it exhausted. */
    const val MAX_ATTEMPTS = 2

    /** How much a correction is allowed to grow past what was asked: at most double, and at most four more characters. */
    const val MAX_GROWTH = 2.0
    const val MAX_EXTRA_CHARS = 4

    /** Whether a span looks like a description of the message rather than the message itself. */
    fun looksLikeDescription(target: String, spoken: String): Boolean =
        target.isNotEmpty() && spoken.isNotEmpty() &&
            spoken.length >= maxOf(target.length * 2, target.length + 2)

    /**
     * Whether a correction is plausible as a correction at all: comparable to what was asked for.
     */
    fun withinBounds(target: String, replacement: String): Boolean {
        // An empty target or replacement is never plausible.
        if (target.isEmpty() || replacement.isEmpty()) return false
        // Same length or shorter always passes, so only growth is limited.
        if (replacement.length <= target.length) return true
        // Both limits must hold. A target of 2 allows up to 4 characters, where doubling limits
        // it. A target of 6 allows up to 10, where the four extra characters limit it.
        return replacement.length - target.length <= MAX_EXTRA_CHARS &&
            replacement.length <= target.length * MAX_GROWTH
    }

    data class Attempt(val target: String, val produced: String)

    /**
     * Counts what has been produced for each target.
     */
    class Tracker(private val maxAttempts: Int = MAX_ATTEMPTS) {
        /**
         * Keeps targets in first-recorded order.
         */
        private val attempts = LinkedHashMap<String, MutableList<String>>()

        fun record(target: String, produced: String) {
            attempts.getOrPut(target) { mutableListOf() }.add(produced)
        }

        fun attemptsOn(target: String): Int = attempts[target]?.size ?: 0

        /**
         * True when continuing is pointless: the budget is spent, or every attempt so far has
         * produced the same word.
         */
        fun exhausted(target: String): Boolean {
            // A target with nothing recorded is never exhausted.
            val tries = attempts[target] ?: return false
            if (tries.size >= maxAttempts) return true
            // With the default budget of 2, the previous line already fires at two tries. This
            // line only matters when maxAttempts is above 2.
            return tries.size >= 2 && tries.distinct().size == 1
        }

        /**
         * Forgets the target, so it gets a full budget again.
         */
        fun clear(target: String) { attempts.remove(target) }

        fun clearAll() { attempts.clear() }
    }
}
