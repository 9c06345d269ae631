/*
 * Checks how Complaint tells ordinary dictation from a spoken correction. It splits a correction
 * into the kept text, the correcting clause and the two place names it contrasts, and finds the
 * repair after a question. Each test has a two-second timeout.
 */
package ime.correct

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ComplaintTest {
    @Test(timeout = 2000) fun shortDictationIsKeptAndTheFramesStillWork() {
        assertFalse(Complaint.isComplaint("你好"))
        assertEquals(Complaint.Kept("你好", "", null), Complaint.split("你好"))
        assertTrue(Complaint.isComplaint("我说的是南站不是东站"))
        val kept = Complaint.split("我要去北京东站不是北京东站，是北京南站")
        assertEquals(Complaint.Kept("我要去北京东站", "不是北京东站，是北京南站", "北京南站", "北京东站"), kept)
    }

    @Test(timeout = 2000) fun repairIsWhatFollowsTheQuestionOrNothing() {
        assertEquals("东站", Complaint.repairIn("怎么又错了？东站"))
        assertNull(Complaint.repairIn("我明天上午去医院看病"))
    }
}
