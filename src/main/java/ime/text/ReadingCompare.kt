/*
 * Normalises text before comparing readings, and scores two texts with an edit distance in
 * per-mille on the normalised forms. Normalising folds width, spells digit runs as numerals and
 * drops whitespace and listed marks.
 */
package ime.text

object ReadingCompare {
    private const val DIGIT = "零一二三四五六七八九"

    fun normalise(text: String): String {
        if (text.isEmpty()) return text
        val w = Punctuation.foldWidth(text)
        val sb = StringBuilder(w.length)
        var i = 0
        while (i < w.length) {
            val c = w[i]
            if (c.isDigit()) {
                var j = i
                // A run takes in dots, so "3.5" becomes 三五, since spell keeps only the digits.
                while (j < w.length && (w[j].isDigit() || w[j] == '.')) j++
                sb.append(spell(w.substring(i, j)))
                i = j
                continue
            }
            if (!c.isWhitespace() && !isMark(c)) sb.append(c.lowercaseChar())
            i++
        }
        return sb.toString()
    }

    fun distancePerMille(a: String, b: String): Int =
        EditDistance.perMille(normalise(a), normalise(b))

    private fun isMark(c: Char) = MARK_CLASS.contains(c)

    private const val MARK_CLASS = "，。？！、；：（）「」“”‘’《》—…·,.?!;:()\"'[]{}<>/\\-_~%$¥€@#*+=&"

    private fun spell(digits: String) =
        digits.filter { it.isDigit() }.map { DIGIT[it - '0'] }.joinToString("")
}
