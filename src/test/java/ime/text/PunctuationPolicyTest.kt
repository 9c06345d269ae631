/*
 * Checks that PunctuationPolicy.mode gives a message field marks but gives a password field none
 * when the other arguments are the same.
 */
package ime.text

import ime.intent.FieldPurpose
import org.junit.Assert.assertEquals
import org.junit.Test

class PunctuationPolicyTest {
    @Test fun aPasswordFieldTakesNoMarks() {
        assertEquals(MarkMode.MARKS, PunctuationPolicy.mode(true, false, FieldPurpose.MESSAGE, null))
        assertEquals(MarkMode.NONE, PunctuationPolicy.mode(true, false, FieldPurpose.PASSWORD, null))
    }
}
