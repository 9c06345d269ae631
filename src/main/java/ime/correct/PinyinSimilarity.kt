package ime.correct

import java.util.Locale

/**
 * Pinyin-pronunciation proximity used to decide whether a dictionary candidate
 * could plausibly be the word the user *meant* to type, rather than an
 * unrelated word that merely shares characters.
 *
 * The score treats fuzzy-equivalent initials and finals as confusable: an
 * unrelated syllable scores 0.15, a syllable with one close part 0.55, and a
 * fuzzy-equivalent syllable 0.9 (identical ones 1.0).
 */
object PinyinSimilarity {

    /** Proximity floor below which a candidate is treated as unrelated. */
    const val FLOOR = 0.6

    // Two-letter initials must come before their one-letter prefixes.
    private val INITIALS = listOf(
        "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k",
        "h", "j", "q", "x", "r", "z", "c", "s", "y", "w",
    )

    /** Initials that commonly cross-confuse. */
    private val INITIAL_GROUPS = listOf(
        setOf("zh", "z"), setOf("ch", "c"), setOf("sh", "s"),
        setOf("n", "l"), setOf("h", "f"),
    )

    /** Finals that commonly cross-confuse (front/back nasal). */
    private val FINAL_GROUPS = listOf(
        setOf("in", "ing"), setOf("en", "eng"), setOf("an", "ang"),
        setOf("ian", "iang"), setOf("uan", "uang"), setOf("uen", "ueng"),
    )

    private fun split(syllable: String): Pair<String, String> {
        val s = syllable.lowercase().filter { it in 'a'..'z' }
        // An initial is taken only when letters follow it, and a syllable with no listed initial
        // gets an empty one. "zhang" splits into zh + ang, and "er" into "" + er.
        val initial = INITIALS.firstOrNull { s.startsWith(it) && s.length > it.length } ?: ""
        return initial to s.removePrefix(initial)
    }

    private fun alike(a: String, b: String, groups: List<Set<String>>): Boolean =
        a == b || groups.any { a in it && b in it }

    /** Similarity of two toneless syllables in 0..1 (1 = identical). */
    fun syllable(a: String, b: String): Double {
        if (a.isBlank() || b.isBlank()) return 0.0
        // Only exact string equality scores 1.0. "Zhang" and "zhang" split into equal parts and
        // score 0.9.
        if (a == b) return 1.0
        val (initialA, finalA) = split(a)
        val (initialB, finalB) = split(b)
        val initialClose = alike(initialA, initialB, INITIAL_GROUPS)
        val finalClose = alike(finalA, finalB, FINAL_GROUPS)
        return when {
            initialClose && finalClose -> 0.9
            // 0.55 sits below FLOOR, so a single syllable with only one close part cannot clear
            // it.
            initialClose || finalClose -> 0.55
            else -> 0.15
        }
    }

    /**
     * Pronunciation proximity of [candidate] to the typed [wrong] syllables:
     * the mean syllable similarity over the best length-aligned mapping (the
     * longer side may carry one inserted syllable). Returns 0 when either side
     * is empty or the lengths differ by more than one syllable.
     */
    fun score(wrong: List<String>, candidate: List<String>): Double {
        if (wrong.isEmpty() || candidate.isEmpty()) return 0.0
        val delta = candidate.size - wrong.size
        if (delta != -1 && delta != 0 && delta != 1) return 0.0
        if (delta == 0) {
            return wrong.indices.sumOf { syllable(wrong[it], candidate[it]) } / wrong.size
        }
        // Only the longer side drops a syllable. The mean is taken over the shorter size and then
        // discounted. Example: [ni, hao] against [ni, hao, a] gives 1.0 × 0.85 = 0.85.
        val longer = if (candidate.size > wrong.size) candidate else wrong
        val shorter = if (candidate.size > wrong.size) wrong else candidate
        // Try every position of the 1-syllable gap, keep the best alignment.
        return longer.indices.maxOf { skip ->
            longer.filterIndexed { i, _ -> i != skip }
                .indices.sumOf { syllable(longer.filterIndexed { i, _ -> i != skip }[it], shorter[it]) } / shorter.size
        } * 0.85 // small discount for the assumed extra/missing character
    }
}
