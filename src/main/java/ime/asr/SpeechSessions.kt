package ime.asr

/**
 * The text the field reads, across one or more sentences of a dictation.
 *
 * [base] holds the text of finished sentences; the current sentence's settled text
 * is appended to it.
 */
class SpeechSessions {
    var base = ""
        private set
    /**
     * A fresh SettledText per sentence, so end timestamps compare only within it.
     */
    private var sentence = SettledText()

    /** The field while a round is still listening. [base] does not move. */
    fun partial(sessionText: String): String = base + sessionText

    /**
     * One round's sentences, as the composition belongs in the field.
     */
    fun settled(utterances: List<Definite.Utterance>): String = base + sentence.accept(utterances)

    /**
     * A sentence is over: [settledSoFar] becomes the base, and the next sentence
     * is measured from here.
     */
    fun finishSentence(settledSoFar: String) {
        // Replaced, not appended: settledSoFar must already include the old base, as settled()
        // returns.
        base = settledSoFar
        sentence = SettledText()
    }

    /** A dictation has ended: measure the next from zero. */
    fun reset() {
        base = ""
        sentence = SettledText()
    }
}
