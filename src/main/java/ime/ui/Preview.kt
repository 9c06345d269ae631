package ime.ui

/**
 * What the composing text looks like while the hypothesis is still settling, split
 * into the part that has stopped changing and the part that is still volatile.
 */
object Preview {

    data class Composed(val text: String, val volatileFrom: Int, val volatileTo: Int)

    /**
     * The hypothesis, placed. [respeakTarget] is the range of [base] it replaces;
     * without one it goes in at [insertAt], or at the end when that is null too.
     * [stableChars] says how many leading hypothesis chars count as settled.
     */
    fun compose(
        base: String,
        hypothesis: String,
        respeakTarget: IntRange? = null,
        insertAt: Int? = null,
        stableChars: Int = 0,
    ): Composed {
        /**
         * An empty hypothesis leaves base untouched. The volatile range is then zero-width at the
         * point where text would go.
         */
        if (hypothesis.isEmpty()) {
            val at = when {
                respeakTarget != null -> respeakTarget.first.coerceIn(0, base.length)
                insertAt != null -> insertAt.coerceIn(0, base.length)
                else -> base.length
            }
            return Composed(base, at, at)
        }
        val (head, tail) = when {
            respeakTarget != null -> {
                val a = respeakTarget.first.coerceIn(0, base.length)
                // IntRange.last is inclusive, hence the +1. Coercing to at least a keeps substring
                // from throwing on a reversed range. For example, "abcdef" with 1..2 gives head
                // "a" and tail "def".
                val b = (respeakTarget.last + 1).coerceIn(a, base.length)
                base.substring(0, a) to base.substring(b)
            }
            insertAt != null -> {
                val at = insertAt.coerceIn(0, base.length)
                base.substring(0, at) to base.substring(at)
            }
            else -> base to ""
        }
        val text = head + hypothesis + tail
        /**
         * For example, head "a", hypothesis "xyz" and stableChars 1 give a volatile range of 2 to
         * 4. That covers "yz".
         */
        val from = (head.length + stableChars.coerceIn(0, hypothesis.length))
            .coerceIn(0, text.length)
        return Composed(text, from, (head.length + hypothesis.length).coerceIn(0, text.length))
    }
}
