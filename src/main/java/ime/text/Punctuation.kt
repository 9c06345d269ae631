/*
 * Rewrites punctuation in text by turning marks into spaces, dropping them, or choosing full-width
 * or ASCII forms for each clause. Each transform folds full-width letters and digits first, then
 * uses bound to tell marks inside numbers, dotted words, times and URL schemes, which become
 * ASCII, from clause marks, which are the ones replaced.
 */
package ime.text

object Punctuation {
    fun isMarkChar(c: Char) = isMark(c)
    /**
     * For example "你好，世界。" becomes "你好 世界": each clause mark turns into a space, then runs of
     * spaces are collapsed and the ends trimmed.
     */
    fun spaces(raw: String): String {
        val t = foldWidth(raw)
        if (t.isEmpty()) { return t }
        val out = StringBuilder(t.length)
        t.forEachIndexed { i, c ->
            if (isMark(c) && !bound(t, i)) {
                out.append(' ')
            } else {
                out.append(if (isMark(c)) TO_ASCII[c] ?: c else c)
            }
        }
        return out.toString().replace(Regex("[ \u3000]{2,}"), " ").trim()
    }
    /**
     * Removes at most one trailing pause or stop mark; ? and ! are not in FINAL_MARKS, so "ok, "
     * gives "ok" but "why?" is kept.
     */
    fun dropFinalMark(text: String): String {
        val t = text.trimEnd()
        if (t.isNotEmpty() && t.last() in FINAL_MARKS) {
            return t.dropLast(1).trimEnd()
        }
        return t
    }
    /**
     * Counts the characters before the cursor that a newly typed mark replaces, which is the run
     * of identical non-bracket marks at the end of before; "hi!!!" with "?" gives 3. It returns
     * zero when typing just happened or when typed holds anything other than unpaired marks.
     */
    fun replacesMarkBefore(before: String, typed: String, justTyped: Boolean): Int {
        if (justTyped || typed.isEmpty()) { return 0 }
        if (typed.any { !isMark(it) }) { return 0 }
        if (typed.any { it in PAIRED }) { return 0 }
        val last = before.lastOrNull() ?: return 0
        if (!isMark(last) || last in PAIRED) { return 0 }
        var i = 1
        while (i < before.length && before[before.length - 1 - i] == last) { i++ }
        return i
    }
    /**
     * Works like spaces but drops clause marks, so "a，b" gives "ab" while "1,000" keeps its comma.
     */
    fun strip(raw: String): String {
        val t = foldWidth(raw)
        if (t.isEmpty()) { return t }
        val out = StringBuilder(t.length)
        t.forEachIndexed { i, c ->
            if (isMark(c) && !bound(t, i)) { return@forEachIndexed }
            out.append(if (isMark(c)) TO_ASCII[c] ?: c else c)
        }
        return out.toString().replace(Regex("[ \u3000]{2,}"), " ").trim()
    }
    /**
     * Full-width letters and digits lie 0xFEE0 above ASCII, so 'Ａ' (U+FF21) becomes 'A'; the same
     * string is returned when nothing changed.
     */
    fun foldWidth(text: String): String {
        if (text.isEmpty()) { return text }
        var changed = false
        val folded = StringBuilder(text.length)
        text.forEach { ch ->
            val n = when (ch) {
                in 'Ａ'..'Ｚ', in 'ａ'..'ｚ', in '０'..'９' -> ch - 0xFEE0
                else -> ch
            }
            if (n != ch) changed = true
            folded.append(n)
        }
        return if (changed) folded.toString() else text
    }
    fun localise(raw: String): String {
        val t = foldWidth(raw)
        if (t.isEmpty()) { return t }
        val out = StringBuilder(t.length)
        t.forEachIndexed { i, c ->
            when {
                !isMark(c) -> out.append(c)
                bound(t, i) -> out.append(TO_ASCII[c] ?: c)
                else -> when (clauseScript(t, i)) {
                    Script.UNKNOWN -> out.append(c)
                    Script.CHINESE -> out.append(TO_FULL[c] ?: c)
                    Script.LATIN -> {
                        val ascii = TO_ASCII[c] ?: c.toString()
                        out.append(ascii)
                        val next = t.getOrNull(i + 1)
                        if (ascii.length == 1 && ascii[0] in SPACED && next != null && isWordy(next)) {
                            out.append(' ')
                        }
                    }
                }
            }
        }
        return out.toString()
    }
    private enum class Script {
        CHINESE,
        LATIN,
        UNKNOWN
    }
    /**
     * Scans back to the previous clause mark that follows word characters, where any CJK character
     * wins and otherwise a Latin letter means LATIN. Digits alone leave the decision to the
     * following clause, whose first CJK character or Latin letter decides, so "123，abc" is LATIN.
     */
    private fun clauseScript(t: String, i: Int): Script {
        var seenWord = false
        var preceding = false
        for (k in i - 1 downTo 0) {
            val c = t[k]
            if (isMark(c) && !bound(t, k)) {
                if (seenWord) { break }
                continue
            }
            when {
                isCjk(c) -> return Script.CHINESE
                isLatin(c) -> {
                    seenWord = true
                    preceding = true
                }
                isWordy(c) -> seenWord = true
            }
        }
        if (preceding) { return Script.LATIN }
        var followingWord = false
        for (k in i + 1 until t.length) {
            val c = t[k]
            if (isMark(c) && !bound(t, k)) {
                if (followingWord) { break }
                continue
            }
            when {
                isCjk(c) -> return Script.CHINESE
                isLatin(c) -> return Script.LATIN
                isWordy(c) -> followingWord = true
            }
        }
        return Script.UNKNOWN
    }
    // A mark inside a token (decimal point, thousands separator, time, URL scheme) rather than between clauses.
    private fun bound(t: String, i: Int): Boolean {
        val a = t.getOrNull(i - 1) ?: return false
        val b = t.getOrNull(i + 1) ?: return false
        val c = t[i]
        val digits = a.isDigit() && b.isDigit()
        val dotted = isWordy(a) && isWordy(b) && !b.isUpperCase()
        return when (c) {
            '.', '。' -> dotted
            ',', '，' -> digits
            ':', '：' -> digits || b == '/'
            else -> false
        }
    }
    private fun isMark(c: Char) = c in TO_ASCII || c in TO_FULL || c in WIDE_MARKS
    private fun isWordy(c: Char) = isLatin(c) || c.isDigit()
    private fun isCjk(c: Char): Boolean = c in '一'..'鿿' ||
        c in '㐀'..'䶿' ||
        c in '豈'..'﫿' ||
        c in '぀'..'ヿ'
    private fun isLatin(c: Char) = c in 'a'..'z' || c in 'A'..'Z'
    private val TO_ASCII = mapOf('，' to ",", '。' to ".", '？' to "?", '！' to "!", '、' to ",", '；' to ";", '：' to ":",
        '（' to "(", '）' to ")", '「' to "\"", '」' to "\"", '“' to "\"", '”' to "\"", '‘' to "'",
        '’' to "'", '《' to "\"", '》' to "\"", '～' to "~")
    private val TO_FULL = mapOf(',' to '，', '.' to '。', '?' to '？', '!' to '！', ';' to '；', ':' to '：', '(' to '（', ')' to '）')
    private const val FINAL_MARKS = "。，、；：.,;:"
    private const val WIDE_MARKS = "…—"
    private const val SPACED = ",.?!;:"
    private const val PAIRED = "（）()「」“”‘’《》\"'"
}
