package ime.context

import kotlin.math.abs

/**
 * Decides whether a selected span of the field's text is worth adopting,
 * and locates it in the observed text.
 *
 * Adoption is only considered when the field is editable and is not a
 * password field.
 */
public object AdoptedText {

    /** Longest selection, after trimming, that is still adopted. */
    public const val MAX_CHARS: Int = 500

    /**
     * Whether a selected string passes the adoption guard. Rejects
     * non-editable or password fields, and text that is blank, shorter
     * than two characters, or longer than [MAX_CHARS].
     */
    public fun worthAdopting(selected: CharSequence?, editable: Boolean, password: Boolean): Boolean {
        // Checked before any text work, so a selection from a password field is never trimmed or
        // measured.
        if (!editable || password) return false
        // A null selection becomes empty and is rejected below. Limits apply after trimming, so a
        // 500-character selection padded with spaces still passes.
        val trimmed = selected?.toString()?.trim().orEmpty()
        if (trimmed.isEmpty()) return false
        if (trimmed.length > MAX_CHARS) return false
        return trimmed.length >= 2
    }

    /**
     * Locates @param original in @param haystack and returns its index
     * range, or null when it is not present or ambiguous.
     *
     * When the string appears more than once, the occurrence nearest to
     * @param hintStart is taken; a tie for nearest discards.
     */
    public fun locate(haystack: CharSequence?, original: String, hintStart: Int): IntRange? {
        val hay = haystack?.toString() ?: return null
        if (original.isEmpty()) return null
        val occurrences = ArrayList<Int>()
        var idx = hay.indexOf(original)
        while (idx >= 0) {
            occurrences.add(idx)
            // Restarting one past the last hit counts overlapping matches: "aa" in "aaa" is found
            // at 0 and 1, which makes it ambiguous.
            idx = hay.indexOf(original, idx + 1)
        }
        if (occurrences.isEmpty()) return null
        val only = occurrences.singleOrNull()
        if (only != null) return only until (only + original.length)
        // Ambiguous: disambiguate by observed location, but adopt only a
        // strict nearest match (a clear tie still discards).
        val byDistance = occurrences.groupBy { abs(it - hintStart) }
        // Example: hits at 3 and 11 with hint 7 are both 4 away, so this is a tie and null is
        // returned.
        val nearest = byDistance.getValue(byDistance.keys.min())
        val pick = nearest.singleOrNull() ?: return null
        return pick until (pick + original.length)
    }
}
