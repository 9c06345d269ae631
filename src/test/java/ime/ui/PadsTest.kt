/*
 * Drives the number and password pads under Robolectric by tapping keys found by their label text,
 * then checks the labels each pad hands to its callback, in order.
 */
package ime.ui

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PadsTest {
    /**
     * Labels in the order the pad handed them on; JUnit builds a new test instance per test, so
     * each test starts with an empty list.
     */
    private val keys = mutableListOf<String>()
    private val context get() = RuntimeEnvironment.getApplication()

    private fun press(pad: View, label: String) {
        var key: View? = null
        // Keeps the last TextView whose text equals the label; if none matches, the !! below
        // throws.
        ViewTree.walk(pad) { if (it is TextView && it.text.toString() == label) key = it }
        key!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // A down event followed by an up event ten ms later makes a tap at the view's origin.
        key!!.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test fun theNumberPadHandsOnDigitsDeleteAndConfirm() {
        val pad = NumberPad(context, Profile.BASELINE) { keys += it }
        // Delete and confirm are labelled 删除 and 确定 and hand on those labels unchanged.
        listOf("7", "0", ".", "删除", "确定").forEach { press(pad, it) }
        assertEquals(listOf("7", "0", ".", "删除", "确定"), keys)
    }

    @Test fun thePasswordPadPagesAndHandsOnItsKeys() {
        val pad = PasswordPad(context, Profile.BASELINE) { keys += it }
        press(pad, "a")
        // Twelve keys a page on a baseline profile: the next page starts at m.
        press(pad, "→")
        press(pad, "m")
        press(pad, "删除")
        assertEquals(listOf("a", "m", "删除"), keys)
    }
}
