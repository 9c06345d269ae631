package ime.correct

import kotlin.ranges.IntRange

/** understanding the latest utterance. */
sealed interface Understanding {
    /** drop what was spoken, with an optional repair. */
    data class Discard(val spoken: String, val repair: String?) : Understanding

    /** what to write and what was spoken; judged when the two differ. */
    data class Write(val text: String, val spoken: String = text) : Understanding {
        /**
         * judged is true only when the written text differs from what was spoken.
         */
        val judged: Boolean get() = text != spoken
    }

    /** replace what is in range with to. */
    data class Fix(val range: IntRange, val to: String) : Understanding

    /** no answer. */
    object Unsure : Understanding

    companion object {
        // punctuation and whitespace dropped from spoken before counting negators.
        private const val MARKS = "，,。.！!？?、；;：: 　\n\t"

        // the chars that carry a negative.
        private const val NEGATORS = "不没别无未勿甭莫非"
        private const val MAX_COLLAPSE = 400

        // • a rewrite is justified when it keeps every negation of spoken and is grounded in
        //   spoken, either as it is or once the confirmed chunks are taken out of produced.
        fun justified(
            spoken: String,
            produced: String,
            confirmed: List<String> = emptyList(),
        ): Boolean {
            // negation is checked on the whole produced before confirmed chunks are taken out, so
            // removing a chunk can never drop a negator that counts.
            if (!keepsNegation(spoken, produced)) return false
            if (grounded(spoken, produced)) return true

            // • longest confirmed chunks first, so a shorter one cannot break up a longer one.
            val rest = confirmed.sortedByDescending { it.length }
                .fold(produced) { acc, c -> if (c.isBlank()) acc else acc.replace(c, "") }
            // spoken "abc", produced "aXbc", confirmed ["X"] gives rest "abc", which is grounded.
            return grounded(spoken, rest)
        }

        // • words holding a negator char that state no negative of their own.
        //   longest first, so 莫名其妙 is stripped whole before 莫名 alone can orphan its 其妙.
        private val NOT_NEGATING = listOf(
            "无所谓",
            "莫名其妙", "非常", "特别", "无论", "无线", "无数", "无聊", "无奈",
            "无关", "别人", "别的", "区别", "分别", "级别", "性别", "差别",
            "告别", "是非", "莫名",
        ).sortedByDescending { it.length }

        // • 未来 is no negation, unless it follows 还, 尚 or 仍.
        private val FUTURE = Regex("(?<![还尚仍])未来")

        private fun notNegating(s: String): String {
            val vetted = NOT_NEGATING.fold(s) { x, word -> x.replace(word, "") }
            return FUTURE.replace(vetted, "")
        }

        // • remove repeated phrases (X+X → X, largest first), so a stutter does not count a
        //   negator twice. strings longer than MAX_COLLAPSE are left as they are.
        internal fun collapseRepeats(s: String): String {
            // each pass tries every length at every offset, so long strings skip collapsing rather
            // than cost that much.
            if (s.length > MAX_COLLAPSE) return s
            var r = s
            var changed = true
            while (changed) {
                changed = false
                for (n in r.length / 2 downTo 1) {
                    var i = 0
                    while (i + 2 * n <= r.length) {
                        if (r.regionMatches(i, r, i + n, n)) {
                            // removing a span shifts every later index, so the scan restarts from
                            // the largest n after each removal. 不要不要 becomes 不要.
                            r = r.removeRange(i, i + n); changed = true; break
                        }
                        i++
                    }
                    if (changed) break
                }
            }
            return r
        }

        // • produced must hold each negator at least as often as spoken does, once the
        //   non-negating words are stripped and spoken's marks and repeats are removed.
        fun keepsNegation(spoken: String, produced: String): Boolean {
            val collapsed = collapseRepeats(notNegating(spoken.filterNot { it in MARKS }))
            val judged = notNegating(produced)
            // spoken is collapsed but produced is not, so a stutter such as 不不要 needs only one 不
            // in produced.
            return NEGATORS.all { t -> judged.count { it == t } >= collapsed.count { it == t } }
        }

        // • is every content char of produced findable in spoken, in order; punctuation
        //   and plain spaces in produced are skipped.
        fun grounded(spoken: String, produced: String): Boolean {
            if (produced.isEmpty()) return true
            var from = 0
            return produced.all { c ->
                c in "，。？！、；：,.?!;: " || (spoken.indexOf(c, from).takeIf { it >= 0 }?.let { from = it + 1 } != null)
            }
        }
    }
}
