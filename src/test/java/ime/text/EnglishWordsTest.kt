/*
 * Checks that SpokenAddress.joinSpelled joins spaced letters and digits, keeping XQZW in capitals
 * while John and hello get their usual case.
 */
package ime.text

import ime.intent.SpokenAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class EnglishWordsTest {
    @Test fun spelledWordsTakeTheirCase() {
        assertEquals("John", SpokenAddress.joinSpelled("J O H N"))
        assertEquals("hello", SpokenAddress.joinSpelled("H E L L O"))
        assertEquals("XQZW", SpokenAddress.joinSpelled("X Q Z W"))
        assertEquals("车次G608", SpokenAddress.joinSpelled("车次G 6 0 8"))
    }
}
