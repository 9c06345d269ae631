/*
 * Turns a spoken request such as "英文字母 艾克斯比" into letters ("XB"). read needs a marker prefix, then
 * returns any ASCII letters or digits typed in the body. Otherwise it maps Chinese sound-alike
 * syllables through SPOKEN by greedy longest match.
 */
package ime.correct

object SpokenLetters {

    /**
     * firstOrNull takes the first match, so the four-character markers come before the
     * two-character ones they begin with.
     */
    private val MARKERS = listOf(
        "大写英文", "小写英文", "英文大写", "英文小写", "英文字母", "英语字母", "英文", "英语", "字母", "大写", "小写",
    )
    private val LOWER = listOf("小写")
    /** Chinese syllables that sound like the spoken English letter names. */
    internal val SPOKEN = mapOf(
        "诶" to 'A', "哎" to 'A', "埃" to 'A',
        "比" to 'B', "逼" to 'B',
        "西" to 'C', "誓" to 'C',
        "迪" to 'D', "低" to 'D',
        "伊" to 'E', "亿" to 'E', "衣" to 'E',
        "艾府" to 'F', "爱抚" to 'F',
        "计" to 'G', "记" to 'G', "极" to 'G',
        "爱知" to 'H', "艾尺" to 'H',
        "艾" to 'I',
        "杰" to 'J', "街" to 'J',
        "开" to 'K',
        "艾勒" to 'L', "爱了" to 'L',
        "艾姆" to 'M',
        "恩" to 'N',
        "欧" to 'O', "喔" to 'O',
        "皮" to 'P', "屁" to 'P',
        "抠" to 'Q', "扣" to 'Q',
        "啊耳" to 'R', "阿尔" to 'R',
        "艾斯" to 'S',
        "踢" to 'T', "提" to 'T',
        "优" to 'U', "由" to 'U',
        "微" to 'V', "威" to 'V',
        "达波留" to 'W',
        "艾克斯" to 'X',
        "歪" to 'Y', "外" to 'Y',
        "贼" to 'Z', "赛" to 'Z',
    )

    /** Returns null if this does not look like spelled-out letters. */
    fun read(spoken: String): String? {
        // Surrounding whitespace and Chinese or ASCII sentence punctuation are stripped before the
        // marker test.
        val s = spoken.trim().trim('。', '，', '？', '！', '.', ',', '?', '!')
        val marker = MARKERS.firstOrNull { s.startsWith(it) || s.startsWith("是$it") } ?: return null
        // "小写" anywhere in the text forces lower case; otherwise the result is upper case.
        val forceLower = LOWER.any { s.contains(it) }
        val body = s.removePrefix("是").removePrefix(marker).trim().removePrefix("的").removePrefix("是").trim()
        if (body.isEmpty()) return null

        // Any other characters in the body are dropped, so "是大写字母 abc" returns "ABC".
        val direct = body.filter { it in 'a'..'z' || it in 'A'..'Z' || it.isDigit() }
        if (direct.isNotEmpty()) {
            return if (forceLower) direct.lowercase() else direct.uppercase()
        }

        val out = StringBuilder()
        var i = 0
        // Longest keys are tried first, so "艾克斯" reads as X rather than "艾" as I.
        val keys = SPOKEN.keys.sortedByDescending { it.length }
        while (i < body.length) {
            val key = keys.firstOrNull { body.startsWith(it, i) }
            if (key != null) {
                out.append(SPOKEN.getValue(key))
                i += key.length
            } else if (body[i].isWhitespace()) {
                i++
            } else {
                // An unmatched non-space character means this is not a spelled sequence, and the
                // whole read fails.
                return null
            }
        }
        if (out.isEmpty()) return null
        // SPOKEN values are upper case already, so only lower case needs converting.
        return out.toString().let { if (forceLower) it.lowercase() else it }
    }
}
