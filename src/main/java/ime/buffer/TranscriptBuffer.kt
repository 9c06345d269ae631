package ime.buffer

import ime.text.EnglishCase

/**
 * The panel's text: the settled words dictated so far. The service keeps one so the words
 * survive the view being rebuilt; the live hypothesis is composed outside it.
 *
 * Dictated text ([append], [insert], [replace]) is joined at its seams by [EnglishCase]: a space
 * between two Latin words, English capitals for where the words now stand. That is why these
 * return what they wrote or where it ends. Typed keys and the newline go in verbatim through the
 * literal forms. Ranges are inclusive.
 */
class TranscriptBuffer {
    private var content = ""

    fun text(): String = content

    fun isEmpty(): Boolean = content.isEmpty()

    /** Appends dictated [text] and returns what was appended, seam included. */
    fun append(text: String): String {
        val written = EnglishCase.appended(content, text)
        content += written
        return written
    }

    /** Inserts dictated [text] at [at]; returns the index just past what was written. */
    fun insert(at: Int, text: String): Int = at + splice(at, at, text).length

    /** Writes dictated [text] over [range]; returns the text now standing from range.first. */
    fun replace(range: IntRange, text: String): String = splice(range.first, range.last + 1, text)

    fun appendLiteral(text: String) {
        content += text
    }

    fun insertLiteral(at: Int, text: String) {
        content = content.substring(0, at) + text + content.substring(at)
    }

    fun delete(range: IntRange) {
        content = content.removeRange(range)
    }

    fun clear() {
        content = ""
    }

    /**
     * The user struck [range] as wrong. The words stay until they are replaced or deleted, so
     * the text is unchanged; the view keeps the strike itself.
     */
    fun dismiss(range: IntRange) {}

    /**
     * Puts [text] in place of [from] until [until], with a space on either side where two words
     * meet, then recases the first word written and, if its sentence start changed, the word
     * after it. Returns what stands from [from] up to the end of the new words.
     */
    private fun splice(from: Int, until: Int, text: String): String {
        val head = content.substring(0, from)
        val tail = content.substring(until)
        val followerWasStart = EnglishCase.sentenceStart(content, until)
        val left = EnglishCase.glue(head, text)
        val end = from + left.length + text.length
        val joined = head + left + text + EnglishCase.glue(text, tail) + tail
        content = EnglishCase.fixAroundEdit(joined, from, end, followerWasStart)
        return content.substring(from, end)
    }
}
