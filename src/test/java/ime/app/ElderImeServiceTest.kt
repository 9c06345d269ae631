package ime.app

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import ime.elder.R
import ime.ui.ViewTree
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class ElderImeServiceTest {
    /** Taps the shown key labelled [text], as a finger would (past the buttons' echo guard). */
    private fun tap(root: View, text: String) {
        var key: TextView? = null
        ViewTree.walk(root) { if (key == null && it is TextView && it.isShown && it.text.toString() == text) key = it }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        checkNotNull(key) { "no key '$text'" }.performClick()
    }

    @Test fun aSymbolFromTheSymbolPadIsCommittedToTheField() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(host).also { host.setContentView(it); it.requestFocus() }
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)

        // Android's part: create the service, start input on the focused field, show the keyboard.
        val service = Robolectric.buildService(ElderImeService::class.java).create().get()
        val ime = service.onCreateInputMethodInterface() as InputMethod
        // The system's window token; Robolectric has no display area to attach the window context to.
        ReflectionHelpers.callInstanceMethod<Unit>(service.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        ime.startInput(connection, info)
        service.showWindow(true)
        val keyboard = service.window.window!!.decorView

        tap(keyboard, service.getString(R.string.symbols))
        tap(keyboard, "@")
        assertEquals("@", field.text.toString())
    }
}
