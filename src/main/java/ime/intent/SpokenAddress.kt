package ime.intent

import ime.correct.SpokenLetters
import ime.text.EnglishWords

/**
 * Fixes dictated e-mail addresses and web domains.
 *
 * Spoken symbols (`艾特`, `点`, `下划线`, `三W` …) are rewritten in place. A run is
 * only taken when the text then holds an `@` or a spoken dot, and the run
 * assembles into an e-mail address or a domain.
 */
object SpokenAddress {

    /** Spoken forms of `@`. */
    private val AT = listOf(
        "圈儿\\s*[aA]", "圈\\s*[aA]", "花\\s*[aA]", "艾特", "小老鼠", "[cC]hair\\s*[aA]",
        "华为", "[hH]uawei", "华\\s*[aA]", "[hH]ua\\s*[aA]", "[qQ]\\s*[rR]\\s*[aA]",
        "[qQ]uan\\s*[aA]", "[cC]huan\\s*[aA]", "全\\s*[aA]", "圈\\s*[爱诶哎]",
        "[cC]ircle\\s*[aA]", "＠",
    ).map { it.toRegex() }

    /**
     * The lookarounds keep `dot` inside words such as `dotnet` from counting as a dot.
     */
    private val DOT = listOf("点儿", "点", "(?<![a-z])dot(?![a-z])").map { it.toRegex() }

    /** Two or more Chinese letter names from [SpokenLetters] in a row, longest names tried first. */
    private val SEQ_OF_NAMES by lazy {
        // Longest first, so alternation prefers a long name over a shorter one it starts with.
        val group = SpokenLetters.SPOKEN.keys
            .sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }
        // At most one space of either kind may separate two names.
        Regex("(?:$group)(?:[ \u3000]?(?:$group))+")
    }

    private val UNDERSCORE = listOf("下划线", "下横线", "(?<![a-z])underscore(?![a-z])").map { it.toRegex() }
    /** Spoken forms of `www`. */
    private val WWW = listOf("三大不丢", "三W", "三w", "三double u", "三達不溜", "三大波留")
        .map { Regex.escape(it).toRegex() }
    /** Spoken forms of `-`. */
    private val HYPHEN = listOf("横杠", "横线", "减号", "杠").map { it.toRegex() }

    /** Joined words up to this length are left as spelled. */
    private const val ACRONYM_MAX = 3

    /** Stands in for a spoken dot until [assemble] turns it into `.`. */
    private const val SPOKEN_DOT = '\u2024'

    /** Characters that may appear *between* the words of one email, as noise. */
    private val SEPARATORS = setOf(' ', ',', '，', '\u3000', '\u2009', '。', '！', '!', '？', '?')

    /** Chinese digits to ASCII digits. */
    private val DIGITS = mapOf(
        '零' to '0', '〇' to '0', '一' to '1', '幺' to '1', '二' to '2', '两' to '2',
        '三' to '3', '四' to '4', '五' to '5', '六' to '6', '七' to '7', '八' to '8', '九' to '9',
    )

    /** A recovered piece of text, and what it means once reassembled. */
    data class Found(val range: IntRange, val written: String)

    /**
     * Lower-cases a joined word, or capitalises it when it is a name; short
     * joins and those with digits stay as spelled.
     */
    private fun cased(joined: String): String {
        // Example: `ABC` and `G608` come back unchanged.
        if (joined.length <= ACRONYM_MAX || joined.any(Char::isDigit)) return joined
        if (EnglishWords.isName(joined)) return joined[0].uppercaseChar() + joined.substring(1).lowercase()
        if (EnglishWords.contains(joined)) return joined.lowercase()
        return joined
    }

    /**
     * Join runs of spelled-out letters and digits: `G 6 0 8` -> `G608`.
     * Returns null when nothing changed.
     */
    fun joinSpelled(text: String): String? {
        val s = SPELLED.replace(text) { m ->
            m.value.filterNot { it == ' ' || it == '\u3000' }.let(::cased)
        }
        // Comma-separated letters too: `B, 4, 5, G, F, 2`, at least three letters.
        val s1 = PUNCTUATED.replace(s) { m ->
            m.value.filterNot { it == ' ' || it == '\u3000' || it in ",，、" }.let(::cased)
        }
        // null when neither pattern changed anything.
        return s1.takeIf { it != text }
    }
    private val SPELLED = Regex("(?<![A-Za-z0-9])[A-Za-z](?:[ \u3000][A-Za-z])*(?:[ \u3000][0-9]+)*(?![A-Za-z0-9])")
    /**
     * Needs at least three letters, so two comma-separated letters are left alone.
     */
    private val PUNCTUATED = Regex("(?<![A-Za-z0-9])[A-Za-z](?:\\s*[,，、]\\s*[A-Za-z]){2,}(?:\\s*[,，、]\\s*[0-9]+)*(?![A-Za-z0-9])")

    private val CJK = '\u4e00'..'\u9fff'

    /**
     * A stretch of address characters; separators may sit inside it but not
     * at either end.
     */
    private val RUN = Regex("[A-Za-z0-9@._\\-\\u2024][A-Za-z0-9@._\\-\\u2024\\u2009 ,，。！!？?\u3000]*[A-Za-z0-9@._\\-\\u2024]")

    /** Words (thin spaces included), spoken dots, dots and `@`. */
    private val TOKEN = Regex("[A-Za-z0-9_\\-\\u2009]+|\\u2024|\\.|@")

    private val EMAIL = Regex("^[a-z0-9][a-z0-9._-]*@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$")
    private val DOMAIN = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$")

    fun find(text: String): Found? {
        if (text.isBlank()) return null

        // Rewrite spoken symbols and digits in place and record where each
        // output character came from.
        val out = StringBuilder()
        val origin = ArrayList<Int>() // origin[i] = source index of out[i]
        var i = 0
        while (i < text.length) {
            // WWW is tried before the digit table, or the 三 in 三W would become 3. The three w's
            // all map back to the start of the spoken form.
            WWW.firstNotNullOfOrNull { it.matchAt(text, i) }?.let { hit ->
                repeat(3) { out.append('w'); origin += i }
                i += hit.value.length
                return@let
            } ?: run {
                // Earlier lexicons win at the same position, so 下横线 is taken as `_` before HYPHEN
                // can take 横线. Within a list, longer forms come first (点儿 before 点, 横杠 before 杠).
                val hit = listOf(
                    AT to '@', DOT to SPOKEN_DOT, UNDERSCORE to '_', HYPHEN to '-',
                ).firstNotNullOfOrNull { (lexicon, ch) -> lexicon.firstNotNullOfOrNull { it.matchAt(text, i) }?.let { ch to it } }

                if (hit != null) {
                    // A whole spoken symbol becomes one output character, recorded at the symbol's
                    // first source index.
                    out.append(hit.first); origin += i; i += hit.second.value.length
                } else {
                    val c = text[i]
                    // Any other character maps one to one, so out and origin stay the same length.
                    out.append(DIGITS[c] ?: c); origin += i; i++
                }
            }
        }
        // Sentinel entry so an end index one past the last output character still maps, to
        // text.length.
        origin += text.length

        var folded = out.toString()
        // Whether there is an `@` or a spoken dot at all, decided before folding letter names.
        val checked = '@' in folded || SPOKEN_DOT in folded

        // Folding keeps the length of folded, so origin indices stay valid after it.
        if ('@' in folded) folded = foldLetterNames(folded)

        if (!checked) return null
        // Only the first run that assembles is returned; later addresses in the text are ignored.
        RUN.findAll(folded).forEach { m ->
            val word = ownWords(folded.substring(m.range))
            val written = word?.let { assemble(it.text) }
            if (written != null) {
                val from = origin[m.range.first + word.from]
                // word.to is inclusive, so +1 gives the exclusive end in folded, mapped back to a
                // source end.
                val to = origin[m.range.first + word.to + 1]
                return Found(from until to, written)
            }
        }
        return null
    }

    private class Trimmed(val text: String, val from: Int, val to: Int)

    /**
     * The `word dot word` chain ending at the last dot of [run]; when an `@`
     * stands right before it, the local part in front of the `@` is taken too.
     */
    private fun ownWords(run: String): Trimmed? {
        val t = TOKEN.findAll(run).map { it.range }.toList()
        if (t.isEmpty()) return null
        fun tok(i: Int) = run.substring(t[i])
        /** `.` and the spoken mark are the same dot. */
        fun isDot(i: Int) = tok(i) == "\u2024" || tok(i) == "."
        fun isWord(i: Int) = tok(i).all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '\u2009' }

        /**
         * The last dot anchors the chain, so `a点b点com` is read from `com` leftwards.
         */
        val dot = t.indices.lastOrNull { isDot(it) } ?: return null
        val hi = dot + 1
        if (hi >= t.size || !isWord(hi)) return null
        var lo = dot - 1
        if (lo < 0 || !isWord(lo)) return null
        // Walk left over further `word dot` pairs.
        var before = lo - 2
        while (before >= 0 && isDot(lo - 1) && isWord(before)) {
            lo -= 2
            before = lo - 2
        }
        /**
         * The token before the `@` becomes the local part only when a word stands there; otherwise
         * the whole run is rejected.
         */
        if (lo - 1 >= 0 && tok(lo - 1) == "@") {
            if (before < 0 || !isWord(before)) return null
            val mark = run.contains("\u2024")
            lo = before
            // Extend the local part over `_`/`-` joins, single-character words
            // and, when the run has a spoken dot, `.` before a single character.
            while (true) {
                val j = lo - 1
                if (j < 0) break
                val s = tok(j)
                if ((s == "_" || s == "-") && lo - 2 >= 0 && isWord(lo - 2)) lo -= 2
                else if (isWord(j) && s.length == 1) lo = j
                else if (s == "." && mark && lo - 2 >= 0 && isWord(lo - 2) && tok(lo - 2).length == 1) lo -= 2
                else break
            }
        }
        val s = run.substring(t[lo].first, t[hi].last + 1)
        /**
         * to is the inclusive index of the last character, not an exclusive end.
         */
        return Trimmed(s, t[lo].first, t[hi].last)
    }

    /**
     * Joins a run into a lower-case address, or null when it is neither an
     * e-mail address nor a domain.
     */
    private fun assemble(run: String): String? {
        if ("@" !in run && "." !in run && "\u2024" !in run) return null
        val mark = run.contains(SPOKEN_DOT)
        val s = run.asSequence()
            .filter { it !in SEPARATORS }
            // With a spoken dot in the run, literal dots are dropped.
            .filterNot { mark && it == '.' }
            .map { if (it == SPOKEN_DOT) '.' else it }
            .joinToString("").lowercase().trim('.', '@', '_', '-')
        // A run of digits and symbols only, such as `12.34`, is not an address.
        if (s.none { it in 'a'..'z' }) return null
        // With an `@`, only an e-mail address will do.
        if ("@" in run && !EMAIL.matches(s)) return null
        // Both patterns need a final label of two or more letters, so `a.b1` fails.
        if (!(EMAIL.matches(s) || DOMAIN.matches(s))) return null
        return s
    }

    /**
     * Turns runs of Chinese letter names into Latin letters, padded with thin
     * spaces so the text keeps its length.
     */
    private fun foldLetterNames(f: String): String {
        val entries = SpokenLetters.SPOKEN.entries.sortedByDescending { it.key.length }
        return SEQ_OF_NAMES.replace(f) { m ->
            buildString {
                var i = 0; val s = m.value
                outer@ while (i < s.length) {
                    if (s[i] == ' ' || s[i] == '\u3000') { append(s[i]); i++; continue }
                    for (e in entries) if (s.startsWith(e.key, i)) {
                        append(e.value)
                        append("\u2009".repeat(e.key.length - 1)) // keeps positions in line with the source
                        i += e.key.length; continue@outer
                    }
                    throw NoSuchElementException("Collection contains no element matching the predicate.")
                }
            }
        }
    }

    /** [text] with its one address rewritten, or null if there is none to rewrite. */
    fun rewrite(text: String): String? {
        val f = find(text) ?: return null
        // f.range is in source indices, so it applies to the unmodified text.
        return text.replaceRange(f.range, f.written)
    }
}
