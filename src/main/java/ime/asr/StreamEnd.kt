package ime.asr

object StreamEnd {
    /** Flag bit marking the last packet of a stream. */
    const val FLAG_LAST = 0x02

    /**
     * MARKS also holds ASCII and ideographic spaces. PUNCTUATION does not, so spaces past the
     * match survive.
     */
    private const val MARKS = "。，！？,.、;；!? 　"
    private const val PUNCTUATION = "。，！？,.、;；!?"

    /**
     * Extends [reported] with whatever [whole] carries past it.
     *
     * Punctuation and spaces are ignored when matching. Returns `null` when [whole]
     * is blank, does not begin with the characters of [reported] in order, or adds
     * nothing past them but marks.
     */
    fun finalText(reported: String, whole: String): String? {
        if (whole.isBlank()) return null
        val requiredSpeech = bare(reported)
        var cut = 0
        var matched = 0
        while (cut < whole.length && matched < requiredSpeech.length) {
            val character = whole[cut]
            if (character in MARKS) {
                cut++
                continue
            }
            if (character != requiredSpeech[matched]) return null
            matched++
            cut++
        }
        if (matched < requiredSpeech.length) return null
        val suffix = whole.substring(cut)
            .dropWhile { it in PUNCTUATION }
        // A suffix of only marks adds nothing.
        if (bare(suffix).isBlank()) return null
        return reported + suffix
    }

    private fun bare(text: String): String = text.filterNot { it in MARKS }

    /**
     * Infix and binds tighter than !=, so this tests the masked bit.
     */
    fun isLast(flags: Int): Boolean = flags and FLAG_LAST != 0
}
