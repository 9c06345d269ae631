package ime.buffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptBufferTest {
    @Test fun dictatedTextJoinsAtItsSeamsAndReportsWhatItWrote() {
        val b = TranscriptBuffer()
        assertTrue(b.isEmpty())
        assertEquals("hello", b.append("hello"))
        assertEquals(" world", b.append("world"))
        assertEquals("hello world", b.text())
        // The end of the inserted word, before the space that joins it to the next.
        assertEquals(9, b.insert(6, "big"))
        assertEquals("hello big world", b.text())
        b.clear()
        b.append("Stop. Now go")
        // The follower no longer starts a sentence, so it loses its capital.
        assertEquals(",", b.replace(4..4, ","))
        assertEquals("Stop, now go", b.text())
        b.clear()
        b.append("我们明天去西站")
        assertEquals("东站", b.replace(5..6, "东站"))
        assertEquals("我们明天去东站", b.text())
    }

    @Test fun literalFormsDeleteAndDismissLeaveTheSeamsAlone() {
        val b = TranscriptBuffer()
        b.append("end.")
        b.appendLiteral("x")
        b.insertLiteral(0, "a")
        assertEquals("aend.x", b.text())
        b.dismiss(1..3)
        assertEquals("aend.x", b.text())
        b.delete(0..0)
        assertEquals("end.x", b.text())
        b.clear()
        assertTrue(b.isEmpty())
    }
}
