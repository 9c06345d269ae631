package ime.app

import android.view.inputmethod.EditorInfo
import ime.elder.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val server = StandInServer().start()
    @After fun close() = server.close()

    @Test fun dictateAndSend() {
        server.hear("你好世界")
        val k = Keyboard(server) { _, info -> info.imeOptions = EditorInfo.IME_ACTION_SEND }
        val send = k.service.getString(R.string.send)
        k.speak(k.service.getString(R.string.hold_to_speak)) { k.find(send) != null }
        k.tap(send)
        assertEquals("你好世界", k.field.text.toString())
    }
}
