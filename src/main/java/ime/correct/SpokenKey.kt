package ime.correct

import ime.text.Fragment

/** Spoken commands that stand for a key rather than for words to write. */
object SpokenKey {
    private val NEWLINE = setOf("换行", "换一行", "另起一行", "回车")

    /** True when the whole utterance, outer punctuation aside, asks for a new line. */
    fun isNewline(text: String): Boolean = Fragment.trim(text.trim()) in NEWLINE
}
