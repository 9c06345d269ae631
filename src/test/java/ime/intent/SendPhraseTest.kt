package ime.intent

import org.junit.Assert.assertNull
import org.junit.Test

class SendPhraseTest {
    // Every phrase is emptied, so no utterance ends with one and none is sent.
    @Test fun ordinaryDictationHasNoSendPhrase() {
        assertNull(SendPhrase.strip("我明天上午去医院看病。"))
    }
}
