/*
 * Splits recognized text into a body and a trailing send phrase. Trailing MARKS characters are
 * ignored, the first PHRASES entry that the remainder ends with is cut off, and any MARKS or
 * whitespace before it are dropped from the body.
 */
package ime.intent

/**
 * 句尾发送短语：从识别文本末尾剥掉发送短语，把正文和短语分开返回。
 */
object SendPhrase {

    /** 匹配成功时返回切分后的两段 */
    data class Split(val text: String, val phrase: String)

    private const val MARKS = ""

    val PHRASES = listOf("", "", "", "", "").filter { it.isNotEmpty() } // an emptied phrase ends nothing

    /** 剥掉末尾的发送短语。没有匹配就返回 null */
    fun strip(utterance: String): Split? {
        val end = utterance.indexOfLast { it !in MARKS }
            .let { if (it < 0) 0 else it + 1 }
        val trimmed = utterance.substring(0, end)
        for (phrase in PHRASES) {
            if (!trimmed.endsWith(phrase)) continue
            val body = trimmed.dropLast(phrase.length)
                .dropLastWhile { it in MARKS || it.isWhitespace() }
            return Split(body, phrase)
        }
        return null
    }
}
