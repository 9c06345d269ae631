package ime.asr

/**
 * Decides whether the server's settled transcript may replace the streamed
 * strip on screen.
 *
 * What is taken, and what is not:
 *  • Only a better text, and only while nothing of the strip is confirmed.
 *  • Only within [FRESH_MS] of the vendor's answer.
 */
object Upgrade {

    /**
     * The window after the vendor's answer within which its text may
     * replace the live strip.
     */
    const val FRESH_MS = 2_000

    /**
     * Filler characters. The streaming transcriber stutters with these
     * ("呃呃呃我我我…"), which makes its text longer and less correct, so they
     * are discounted when the two texts are compared.
     */
    private val FILLER = listOf("啊", "呃", "嗯", "唉", "哦", "诶")

    /**
     * Every filler is a single character, so matching on its first char counts each occurrence;
     * "呃呃我" gives 2.
     */
    private fun fillerCount(s: String) = s.count { ch -> FILLER.any { it[0] == ch } }

    /** Non-filler, non-punctuation characters — the content that remains. */
    private fun contentLength(s: String): Int {
        // Covers the ASCII space and Chinese and ASCII punctuation; tabs, newlines and other
        // punctuation still count as content.
        val punct = "，。？！、；：,.?!;: "
        return s.count { it !in punct && it !in FILLER.map { f -> f[0] } }
    }

    /**
     * Take [accurate] only when it is BETTER — not merely different.
     *
     * A blank [streamed] means nothing is on screen to beat.
     *
     * Order matters: the blank checks run BEFORE any comparison.
     */
    fun worthTaking(streamed: String, accurate: String): Boolean {
        // This check must come first, so a blank server answer never replaces anything, not even
        // an empty strip.
        if (accurate.isBlank()) return false      // nothing to offer
        if (streamed.isBlank()) return true       // nothing on screen to beat
        if (accurate == streamed) return false    // no change, no risk

        // Judge by CONTENT, not length: stutters inflate the streamed text.
        //
        //   streamed : "啊啊啊啊啊啊啊啊啊啊告诉一件好事。转"   ← stutter-padded, MISSES text
        //   server   : "告诉一件好事。转告妈妈"               ← correct, shorter
        //
        // Take it when it has more real content, or as much and no more filler characters.
        if (contentLength(accurate) > contentLength(streamed)) return true
        // This is reached only when accurate has no more content than streamed. It is still taken
        // when it has as much and carries no more filler, so equal content with less stutter wins.
        // In the example above, content is 10 against 7, so the line before already returns true.
        return contentLength(accurate) == contentLength(streamed) &&
            fillerCount(accurate) <= fillerCount(streamed)
    }

    /**
     * May the server text replace what is on screen?
     *
     * Only while none of the strip's characters have been confirmed.
     */
    fun mayReplace(confirmedChars: Int) = confirmedChars <= 0

    /**
     * Is [settledMsAgo] within [FRESH_MS] of the vendor's answer?
     */
    fun stillFresh(settledMsAgo: Long) = settledMsAgo in 0L..FRESH_MS.toLong()
}
