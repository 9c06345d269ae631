package ime.correct

// 他不是在改口，是在用别的说法再说一遍。
//
// Finds, near the end of the sentence, a stretch that sounds syllable by
// syllable like what was just said again, and proposes replacing it.
object Restatement {
    // Shortest restatement considered.
    const val MIN_CHARS = 2

    // Longest restatement considered.
    const val MAX_CHARS = 6

    // How many trailing characters of the sentence are searched.
    const val RECENT_CHARS = 20

    // Minimum per-syllable similarity for a match.
    const val NEAR = 0.85

    /**
     * `range` is in the coordinates of the whole sentence, not of the searched window.
     */
    data class Repair(val range: IntRange, val wrong: String, val right: String)

    // Only the text from `from` onward, and of that the last RECENT_CHARS
    // characters, is searched.
    fun of(sentence: String, said: String, phonetics: Phonetics?, from: Int = 0): Repair? {
        if (phonetics == null) return null
        /**
         * Only outer whitespace and punctuation are stripped; inner characters count toward the
         * length limits.
         */
        val right = said.trim().trim('。', '，', '？', '！', '.', ',', '?', '!')
        if (right.length < MIN_CHARS) return null
        if (right.length > MAX_CHARS) return null

        val at = from.coerceIn(0, sentence.length)
        val window = sentence.substring(at).takeLast(RECENT_CHARS)
        if (window.isBlank()) return null
        /**
         * Offset of the window in `sentence`. Example: length 30, from 5 leaves 25 characters,
         * window 20, so shift = 5 + 25 - 20 = 10.
         */
        val shift = at + sentence.substring(at).length - window.length

        val target = phonetics.syllables(right)
        // Every candidate gets tried and every unreadable one is skipped on
        // its own. If the restated words already appear verbatim, there is
        // nothing to repair.
        if (target.size == right.length && target.all { it.isNotBlank() }) {
            // Scans backwards from the end; if the window is shorter than `right`, nothing is
            // tried.
            for (start in window.length - right.length downTo 0) {
                val candidate = window.substring(start, start + right.length)
                // The scan stops at the first verbatim copy met from the end.
                if (candidate == right) return null
                val heard = phonetics.syllables(candidate)
                if (heard.size != candidate.length) continue
                if (heard.any { it.isBlank() }) continue
                // Each syllable must be near its counterpart.
                if (!heard.indices.all { i -> PinyinSimilarity.syllable(heard[i], target[i]) >= NEAR }) continue
                // The match closest to the end of the sentence wins.
                return Repair(start + shift until start + shift + right.length, candidate, right)
            }
        }
        return null
    }
}
