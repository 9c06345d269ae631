/*
 * Pins how FirstRun stores its three step flags as a string of 0s and 1s, and which step comes
 * next for a set of flags.
 */
package ime.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirstRunTest {
    @Test fun stepsAreStoredAsThreeFlagsAndComeInOrder() {
        assertEquals(Triple(true, false, true), FirstRun.decode("101"))
        assertEquals(Triple(false, false, false), FirstRun.decode(""))
        assertEquals("011", FirstRun.encode(false, true, true))
        // In each case a single flag is false, and its position picks the step: first SPEAK,
        // second FIX, third FINISH.
        assertEquals(FirstRun.Step.SPEAK, FirstRun.next(false, true, true))
        assertEquals(FirstRun.Step.FIX, FirstRun.next(true, false, true))
        assertEquals(FirstRun.Step.FINISH, FirstRun.next(true, true, false))
        // finished is false while the third flag is false and true once all three are set.
        assertFalse(FirstRun.finished(true, true, false))
        assertTrue(FirstRun.finished(true, true, true))
    }
}
