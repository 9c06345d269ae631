package ime.asr

/**
 * Detects context-prompt leaks: a provider echoing the bias terms back
 * verbatim instead of transcribing speech. A segment is rejected on a bulk
 * echo (most of the terms present) or on terms reproduced in context order
 * with little other text around them.
 *
 * Pure and Android-free, cheap and deterministic.
 */
class ContextLeakFilter(private val terms: List<String>) {

    data class Verdict(
        val rejected: Boolean,
        val coverage: Double,
        val hits: Int,
        val residue: Int,
        val inContextOrder: Boolean,
        val reason: String,
    )

    /** True when enough usable terms exist for the filter to have any power. */
    val isMeaningful: Boolean get() = terms.size >= MIN_TERMS

    /** Decide whether [segment] is a context-prompt leak. */
    fun check(segment: String): Verdict {
        if (terms.isEmpty()) {
            return Verdict(false, 0.0, 0, segment.length, false, "no context supplied")
        }
        // A case-sensitive substring match, so a term inside a longer word counts.
        val hits = terms.filter { it.isNotBlank() && segment.contains(it) }
        val coverage = hits.size.toDouble() / terms.size
        val covered = hits.sumOf { it.length }
        // Overlapping hits can make covered exceed the segment length, hence the clamp. A 20-char
        // segment with hits of 6 and 8 chars leaves residue 6.
        val residue = (segment.length - covered).coerceAtLeast(0)
        val ordered = inContextOrder(segment, hits)

        // Most of the context terms reproduced at once.
        val bulk = coverage >= COVERAGE_THRESHOLD && hits.size >= MIN_HITS
        // Terms in context order with only a small residue of other text.
        val partial = ordered &&
            hits.size >= minOf(MIN_HITS, terms.size) &&
            residue <= hits.size + ORDERED_SLACK
        val reason = when {
            bulk && partial -> "bulk echo, in context order"
            bulk -> "bulk echo: ${hits.size}/${terms.size} terms"
            partial -> "terms in context order with residue $residue"
            else -> "ok"
        }
        return Verdict(bulk || partial, coverage, hits.size, residue, ordered, reason)
    }

    /**
     * Echoed prompt terms keep their context order even when only some
     * survive, so order-preservation across all present terms is the echo
     * tell. Requires two terms to matter at all.
     */
    private fun inContextOrder(segment: String, hits: List<String>): Boolean {
        if (hits.size < 2) return false
        // indexOf finds only the first occurrence, so a repeated term is placed by its earliest
        // position.
        val segPos = hits.map { segment.indexOf(it) }
        // hits is filtered from terms, so ctxPos only fails to ascend when terms holds duplicates.
        val ctxPos = hits.map { t -> terms.indexOf(t) }
        return segPos.zipWithNext().all { (a, b) -> a < b } &&
            ctxPos.zipWithNext().all { (a, b) -> a < b }
    }

    companion object {
        const val MIN_TERMS = 4
        const val COVERAGE_THRESHOLD = 0.60
        const val MIN_HITS = 3
        const val ORDERED_SLACK = 2
    }
}
