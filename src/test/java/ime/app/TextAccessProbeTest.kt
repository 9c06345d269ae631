/*
 * Checks that TextAccessProbe, once attached to the application, turns broadcasts carrying an op
 * and optional text into edits on an EditText, and that detaching stops them. The probe reaches
 * the field through a lambda, so the test hands it the field's own input connection, made from a
 * default EditorInfo.
 */
package ime.app

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class TextAccessProbeTest {
    @Test fun broadcastOpsReachTheField() {
        val app = RuntimeEnvironment.getApplication()
        val field = EditText(app)
        val ic = field.onCreateInputConnection(EditorInfo())
        val probe = TextAccessProbe({ ic }, { null })
        probe.attach(app)
        fun send(op: String, text: String? = null) {
            app.sendBroadcast(Intent(TextAccessProbe.ACTION).putExtra("op", op).putExtra("text", text))
            // Broadcast receivers run on the main looper, so idling it delivers each intent before
            // the next assertion reads the field.
            shadowOf(Looper.getMainLooper()).idle()
        }
        send("commit", "你好")
        assertEquals("你好", field.text.toString())
        // remark replaces what commit wrote instead of adding after it, so the field reads 您好
        // alone, not 你好您好.
        send("remark", "您好")
        assertEquals("您好", field.text.toString())
        send("clear")
        assertEquals("", field.text.toString())
        probe.detach(app)
        // After detach the broadcast still goes out but nothing acts on it, so the field stays
        // empty.
        send("commit", "不再")
        assertEquals("", field.text.toString())
    }
}
