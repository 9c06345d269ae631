package ime.text

/**
 * Edit distance over whole codepoints, not UTF-16 units, so a surrogate pair
 * counts as one character.
 */
object EditDistance {

    /**
     * The classic two row form, over codepoint arrays so extraction happens
     * once rather than per cell.
     */
    fun of(a: String, b: String): Int {
        // A surrogate pair becomes one int, so an emoji swap costs 1, not 2.
        val av = a.codePoints().toArray()
        val bv = b.codePoints().toArray()
        if (av.isEmpty()) return bv.size
        if (bv.isEmpty()) return av.size

        // Row 0 holds the cost of building each prefix of b from nothing, which is j insertions.
        var prev = IntArray(bv.size + 1) { it }
        var cur = IntArray(bv.size + 1)
        for (i in 1..av.size) {
            cur[0] = i
            for (j in 1..bv.size) {
                val same = if (av[i - 1] == bv[j - 1]) 0 else 1
                // Deletion, insertion and substitution, where a match costs nothing.
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + same)
            }
            // Arrays are swapped rather than reallocated. After the last swap the final row sits
            // in prev.
            val swap = prev; prev = cur; cur = swap
        }
        return prev[bv.size]
    }

    /**
     * [of] per thousand codepoints of the longer side, so a ten character name
     * and a ten part sentence can share one threshold.
     */
    fun perMille(a: String, b: String): Int {
        // perMille("kitten", "sitting") = 3 * 1000 / 7 = 428, using integer division.
        val scale = maxOf(a.codePointCount(0, a.length), b.codePointCount(0, b.length))
        // Both sides are empty here. Returning early avoids dividing by zero.
        if (scale == 0) return 0
        return of(a, b) * 1000 / scale
    }
}
