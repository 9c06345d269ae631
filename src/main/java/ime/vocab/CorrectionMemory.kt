package ime.vocab

import ime.context.VoiceGuard

/**
 * Memory of user corrections, applied automatically to later text.
 *
 * When the user repairs a misreading, the pair (wrong, right) is remembered
 * and the same misreading is rewritten silently the next time it appears.
 *
 * Only the two surface strings are stored, capped in count and length,
 * deduplicated by the wrong form, and evicted oldest-first. Pairs that are
 * too short or too long to be worth remembering are refused.
 */
class CorrectionMemory(
    private val store: PairStore,
) {

    data class Pair(val wrong: String, val right: String)

    interface PairStore {
        fun load(): List<Pair>
        fun save(pairs: List<Pair>)
    }

    /** Pairs that are currently stored. */
    fun pairs(): List<Pair> = store.load()

    /** Remember this correction. No-op (returns false) if not worth keeping. */
    fun remember(wrong: String, right: String, permit: VoiceGuard.LearningPermit): Boolean {
        if (!permit.valid) return false
        val w = wrong.trim()
        val r = right.trim()
        if (w.isEmpty() || r.isEmpty() || w == r) return false
        // Only the wrong form has a minimum length, so a one-character replacement is accepted.
        if (w.length < MIN_LEN) return false
        if (w.length > MAX_LEN || r.length > MAX_LEN) return false
        // Dropping any pair with the same wrong form first means re-remembering replaces the old
        // pair and moves it to the newest end.
        val current = store.load().filterNot { it.wrong == w }
        // takeLast keeps the newest MAX_PAIRS and evicts from the oldest end.
        store.save((current + Pair(w, r)).takeLast(MAX_PAIRS))
        return true
    }

    /** Remove the stored correction for [wrong]. */
    fun forget(wrong: String) {
        val w = wrong.trim()
        store.save(store.load().filterNot { it.wrong == w })
    }

    /**
     * Rewrite [text] with the remembered pairs. Longer pairs take
     * precedence and a span is never touched twice. Returns the new
     * text plus the pairs actually used.
     */
    fun apply(text: String): Applied {
        if (text.isBlank()) return Applied(text, emptyList())
        // Longest first, so a longer match claims its characters before a shorter pair that
        // overlaps it.
        val ordered = store.load().sortedByDescending { it.wrong.length }
        val owner = arrayOfNulls<Pair>(text.length)
        val used = ArrayList<Pair>()
        for (p in ordered) {
            if (p.wrong.isEmpty()) continue
            var found = false
            var i = text.indexOf(p.wrong)
            while (i >= 0) {
                val e = i + p.wrong.length
                // If any character is already claimed, this match is skipped. For "abcd" with
                // "abc"→"X" and "cd"→"Y", the result is "Xd".
                val free = (i until e).all { owner[it] == null }
                if (free) {
                    for (k in i until e) owner[k] = p
                    found = true
                    // Continue searching after the claimed span.
                    i = text.indexOf(p.wrong, e)
                } else {
                    // Advance by one, not by the match length, so an overlapping later match can
                    // still be found.
                    i = text.indexOf(p.wrong, i + 1)
                }
            }
            if (found) used.add(p)
        }
        if (used.isEmpty()) return Applied(text, emptyList())
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val p = owner[i]
            if (p != null) {
                out.append(p.right)
                // Each span is claimed whole by one pair, so this index is always the start of a
                // span and skipping its length lands just past it.
                i += p.wrong.length
            } else {
                out.append(text[i])
                i++
            }
        }
        return Applied(out.toString(), used)
    }

    data class Applied(val text: String, val used: List<Pair>) {
        val changed get() = used.isNotEmpty()
    }

    companion object {
        const val MAX_LEN = 12
        const val MIN_LEN = 2
        const val MAX_PAIRS = 200
    }
}
