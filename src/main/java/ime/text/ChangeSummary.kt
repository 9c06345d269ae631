package ime.text

/**
 * A readable before→after for one applied edit, small enough to fit on the keys.
 *
 * Shows the span that changed and just enough text around it to be sure which
 * one it is, rather than the whole sentence.
 */
object ChangeSummary {

    /** Widest one side may be. */
    const val MAX_SIDE = 14

    fun of(before: String, after: String): String {
        val b = before.trim()
        val a = after.trim()
        // If the two sides are equal once trimmed, only one quoted side is shown, with no arrow.
        if (b == a) return "「${clip(a)}」"

        var p = 0
        // Common prefix. The next loop backs it off to a split both strings accept.
        while (p < b.length && p < a.length && b[p] == a[p]) p++
        while (p > 0 && (!boundary(b, p) || !boundary(a, p))) p--
        var s = 0
        // The suffix is bounded by length - p so it never overlaps the prefix. Example: "我去北京" and
        // "我去上海" give p=2 and s=0, which shows 「北京」→「上海」.
        while (s < b.length - p && s < a.length - p && b[b.length - 1 - s] == a[a.length - 1 - s]) s++
        while (s > 0 && (!boundary(b, b.length - s) || !boundary(a, a.length - s))) s--

        var was = b.substring(p, b.length - s)
        var now = a.substring(p, a.length - s)
        // A one character hole on each side reads as two mystery characters.
        if (was.length < 2 && now.length < 2) {
            // Each side grows by up to 3 characters on both ends. The start offset is the same for
            // both because the prefix up to p is shared.
            val widened = widen(b, a, p, s)
            was = widened.first
            now = widened.second
        }
        return "「${clip(was)}」→「${clip(now)}」"
    }

    /** A split is only trusted at the ends or next to a soft character. */
    private fun boundary(s: String, i: Int): Boolean {
        // Ends always count, so p can shrink to 0 and s to 0.
        if (i <= 0 || i >= s.length) return true
        val left = s[i - 1]
        val right = s[i]
        return left.soft() || right.soft()
    }

    /**
     * CJK ideographs count as soft, so a split between two of them is accepted.
     */
    private fun Char.soft(): Boolean =
        isWhitespace() || this in "，。！？、：；" || this in '\u4e00'..'\u9fff'

    /** Pull both sides back until there is something worth reading on each. */
    private fun widen(b: String, a: String, p: Int, s: Int): Pair<String, String> {
        val from = (p - 3).coerceAtLeast(0)
        val was = b.substring(from, (b.length - s + 3).coerceAtMost(b.length))
        val now = a.substring(from, (a.length - s + 3).coerceAtMost(a.length))
        return was to now
    }

    /**
     * Output is at most MAX_SIDE characters. A 20 character side becomes 13 characters plus "…".
     */
    private fun clip(s: String): String =
        if (s.length <= MAX_SIDE) s else s.take(MAX_SIDE - 1) + "…"
}
