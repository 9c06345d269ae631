/*
 * Trims punctuation and spaces off spoken text and, when that text replaces earlier text, carries
 * the earlier text's leading and trailing punctuation over to it.
 */
package ime.text

object Fragment {
    /**
     * Strips edge characters from the front, then from the back; if nothing is left, the input
     * comes back unchanged, so an all-punctuation string survives.
     */
    fun trim(spoken: String): String {
        var s = 0
        var e = spoken.length - 1
        var trimmingStart = true
        while (s <= e) {
            val c = if (trimmingStart) spoken[s] else spoken[e]
            if (c !in EDGE) {
                if (trimmingStart) { trimmingStart = false} else { break }
            } else {
                if (trimmingStart) { s++ } else { e-- }
            }
        }
        return spoken.substring(s, e + 1).ifEmpty { spoken }
    }
    fun forReplacement(spoken: String, was: String): String {
        var fragment = trim(spoken)
        if (fragment.isEmpty()) { return was }
        // trim returns all-punctuation input untouched, so this check catches that case; for
        // example, was "，hello." and spoken "hi" give "，hi.".
        if (fragment.all { it in EDGE }) { return was }
        if (was.all { it in EDGE }) { return fragment }
        val pre = leadingPunct(was)
        val post = trailingPunct(was)
        if (!fragment.startsWith(pre)) { fragment = pre + fragment }
        if (post.isNotEmpty() && !fragment.endsWith(post)) { fragment += post }
        return fragment
    }
    /**
     * A space ends the run, so only punctuation is copied across.
     */
    private fun leadingPunct(was: String): String {
        for (i in was.indices) {
            val c = was[i]
            if (c !in EDGE || c == ' ') {
                return was.substring(0, i)
            }
        }
        return was
    }
    private fun trailingPunct(was: String): String {
        var start = was.length
        while (start > 0) {
            val c = was[start - 1]
            if (c !in EDGE || c == ' ') { break }
            start--
        }
        return was.substring(start)
    }
    private const val EDGE = "。，？！、；：,.?!;:… "
}
