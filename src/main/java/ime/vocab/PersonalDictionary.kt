package ime.vocab

import ime.context.VoiceGuard

/**
 * Words the user teaches the keyboard by correcting it are remembered
 * here, most recent first, together with a fixed set of seed terms.
 *
 * Each candidate is gated by [isWorthLearning] — CJK-only and short — and
 * is not stored if it is already a seed, so the learned set stays a tight
 * vocabulary rather than accumulating noise. The learned set is capped.
 *
 * Persistence is behind [TermStore] so the gate and cap are pure and
 * unit-testable; the concrete store decides where terms live.
 */
class PersonalDictionary(
    private val store: TermStore,
    private val seeds: () -> List<String> = { emptyList() },
    private val max: Int = MAX_LEARNED,
) {

    interface TermStore {
        fun load(): List<String>
        fun save(terms: List<String>)
    }

    /** The full active hint set: most-recently-learned first, seeds appended. */
    fun terms(): List<String> =
        (store.load() + seeds()).distinct().filter { it.isNotBlank() }

    /**
     * Try to learn [candidate] as a personal term. Returns true only if it
     * was stored (valid *and* worth keeping). Invalid ⇒ no-op.
     */
    fun learn(candidate: String, permit: VoiceGuard.LearningPermit): Boolean {
        if (!permit.valid) return false
        val term = candidate.trim()
        if (!isWorthLearning(term)) return false
        if (term in seeds()) return false // already a seed, nothing to learn

        val current = store.load()
        // Most-recent first; cap the whole set. Re-learning bubbles it up.
        val next = (listOf(term) + current.filter { it != term }).take(max)
        // Relearning the term that is already first changes nothing, so nothing is saved.
        if (next == current) return false
        store.save(next)
        return true
    }

    /** Remove a learned term. */
    fun forget(term: String) {
        val current = store.load()
        val next = current.filter { it != term }
        if (next != current) store.save(next)
    }

    /** The learned (non-seed) terms, for display/management. */
    fun learned(): List<String> = store.load()

    /**
     * A term is worth learning only if it is:
     *  - purely CJK (U+4E00..U+9FFF),
     *  - length 2..MAX_LEN (a 1-char "word" is noise; a long one is a
     *    sentence, not a vocabulary item).
     * The seed check lives in [learn].
     */
    private fun isWorthLearning(term: String): Boolean {
        // Lengths 2..6 inclusive, counted in UTF-16 units.
        if (term.length !in MIN_LEN until MAX_LEN + 1) return false
        // Characters outside the basic CJK block, including surrogate halves, make the term fail.
        return term.all { it.code in 0x4E00..0x9FFF }
    }

    companion object {
        const val MIN_LEN = 2
        const val MAX_LEN = 6
        const val MAX_LEARNED = 40
    }
}
