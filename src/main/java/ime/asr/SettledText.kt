package ime.asr

/**
 * The settled sentences of one session, each kept once, in order.
 */
class SettledText {
    private val sb = StringBuilder()
    /** End time of the last sentence kept. A sentence ending at or before this was already kept. */
    private var lastEnd = -1
    /** The last sentence kept before its end time came; its timed resend is not kept again. */
    private var untimed: String? = null

    /** The text accepted so far. */
    val text: String get() = sb.toString()

    /**
     * Takes one round's sentences and returns the text now certain.
     *
     * A kept sentence is skipped by its own end timestamp, not compared by its words, because
     * different sentences can share characters; only one kept before its end time came is matched
     * by its words when it comes again with one.
     */
    fun accept(utterances: List<Definite.Utterance>): String {
        for (u in utterances) {
            if (u.text.isEmpty()) continue
            val end = u.end
            if (end != null) {
                // For example, ends 1200 and 2400 are kept, and a later round resending 1200 is
                // skipped.
                if (end > lastEnd) {
                    if (u.text != untimed || !sb.endsWith(u.text)) sb.append(u.text)
                    lastEnd = end; untimed = null
                }
            } else if (!sb.endsWith(u.text)) {
                // No end time yet: appended unless the text already ends with it.
                sb.append(u.text); untimed = u.text
            }
        }
        return sb.toString()
    }
}
