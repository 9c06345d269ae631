/*
 * Checks IntentRewriter for each field purpose, on an ordinary sentence that must come back
 * untouched and on inputs each rewrite does handle: spoken digits, a named site and a stock code.
 * All tests have two-second timeouts.
 */
package ime.intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

// The emptied entries must match nothing: ordinary dictation passes through, the remaining entries still work.
class IntentRewriterTest {
    private val said = "我明天上午去医院看病"

    @Test(timeout = 2000) fun numberOnlyReadsSpokenDigitsAndLeavesWordsAlone() {
        assertNull(IntentRewriter.numberOnly(said))
        assertNull(IntentRewriter.rewrite(said, FieldPurpose.PHONE))
        // The spaces between digit groups are dropped, and 幺 is read as 1.
        assertEquals("13812345678", IntentRewriter.numberOnly("幺三八 一二三四 五六七八"))
    }

    @Test(timeout = 2000) fun webAndPlaceLeaveOrdinaryTextAndKnowTheNamedSite() {
        assertNull(IntentRewriter.hostOf(said))
        assertFalse(IntentRewriter.isMultiSentence(said))
        assertNull(IntentRewriter.rewrite(said, FieldPurpose.WEB))
        assertNull(IntentRewriter.rewrite(said, FieldPurpose.PLACE))
        assertEquals("google.com", IntentRewriter.hostOf("google"))
        // A site whose domain was emptied names nothing.
        assertNull(IntentRewriter.hostOf("12306"))
    }

    @Test(timeout = 2000) fun stockStripsTheRemainingLeadsOnly() {
        assertNull(IntentRewriter.rewrite(said, FieldPurpose.STOCK))
        // The leading 查查 is stripped and the spoken digits become the six-digit code.
        assertEquals("600519", IntentRewriter.rewrite("查查六零零五一九", FieldPurpose.STOCK)?.text)
    }
}
