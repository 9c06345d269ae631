package ime.asr

/**
 * A vocabulary bias: terms injected as the provider's prompt/phrase bias.
 * [ContextLeakFilter] catches the terms being echoed back into the output.
 */
data class BiasContext(val terms: List<String>) {
    /** The provider prompt: a space-joined list. */
    fun asPrompt(): String = terms.joinToString(" ")

    /** Same, trimmed to [maxChars] chars, keeping whole terms from the front. */
    fun fitTo(maxChars: Int = MAX_CHARS): BiasContext {
        if (asPrompt().length <= maxChars) return this
        val kept = mutableListOf<String>()
        var used = 0
        for (t in terms) {
            // The first term needs no separating space. With "ab" and "cd", used goes 2, then 5.
            val sep = if (kept.isEmpty()) 0 else 1
            // This stops at the first term that does not fit, so later shorter terms are not
            // packed in. A first term longer than maxChars yields an empty context.
            if (used + sep + t.length > maxChars) break
            kept.add(t)
            used += sep + t.length
        }
        return BiasContext(kept)
    }

    fun leakFilter() = ContextLeakFilter(terms)

    companion object {
        const val MAX_CHARS = 400

        /** Deduped union of the source lists, blank terms removed. */
        fun of(saved: List<String>, contacts: List<String>, poi: List<String> = emptyList()): BiasContext =
            BiasContext((saved + contacts + poi).distinct().filter { it.isNotBlank() })
    }
}
