package ime.correct

import kotlin.ranges.IntRange

/**
 * Word extents in editor text for tap-to-edit: a known vocabulary term
 * under the tap, or else the single character under it.
 */
object WordBounds {

    /**
     * Known terms that contain [index]. Longest match wins; among equally
     * long matches the first found is kept.
     */
    fun inVocabulary(text: String, index: Int, terms: List<String>): IntRange? {
        if (index !in text.indices) return null
        var best: IntRange? = null
        for (term in terms) {
            // Blank terms are skipped.
            if (term.isBlank()) continue
            var i = text.indexOf(term)
            while (i >= 0) {
                val r = i until i + term.length
                // Only a strictly longer range replaces, so on ties the earlier term in the list
                // wins.
                if (index in r && (best == null || r.count() > best.count())) best = r
                // The search resumes one past the last hit, so overlapping occurrences are also
                // checked.
                i = text.indexOf(term, i + 1)
            }
        }
        return best
    }

    /** The single character at [index], or null when out of range. */
    fun singleCharacter(text: String, index: Int): IntRange? =
        if (index in text.indices) index..index else null
}
