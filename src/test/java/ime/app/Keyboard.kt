package ime.app

import android.Manifest
import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import ime.ui.ViewTree
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.server.StandInServer

/**
 * Android's part, as the system plays it: a plain activity with a focused [field], the keyboard
 * service created, bound to that field and shown. With a [server], the proxy setting points at it
 * and consent is given first, as a user would in the settings.
 */
class Keyboard(server: StandInServer? = null, setUp: (EditText, EditorInfo) -> Unit = { _, _ -> }) {
    val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val field = EditText(host).also { host.setContentView(it); it.requestFocus() }
    val service: ElderImeService
    private val ime: InputMethod

    init {
        if (server != null) { pointAt(server); accept() }
        // The user allowed the microphone in the settings.
        Shadows.shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        service = Robolectric.buildService(ElderImeService::class.java).create().get()
        ime = service.onCreateInputMethodInterface() as InputMethod
        // The system's window token; Robolectric has no display area to attach the window to.
        ReflectionHelpers.callInstanceMethod<Unit>(service.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        startOn(setUp)
        service.showWindow(true)
    }

    /** Starts input on the field again, as Android does when it gains focus. */
    fun startOn(setUp: (EditText, EditorInfo) -> Unit = { _, _ -> }) {
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)
        setUp(field, info)
        ime.startInput(connection, info)
    }

    val root: View get() = service.window.window!!.decorView

    /** The shown view labelled [text] (exactly, else by its start). */
    fun find(text: String): TextView? {
        var exact: TextView? = null
        var prefix: TextView? = null
        ViewTree.walk(root) {
            if (it is TextView && it.isShown) {
                val t = it.text.toString()
                if (exact == null && t == text) exact = it
                if (prefix == null && t.startsWith(text)) prefix = it
            }
        }
        return exact ?: prefix
    }

    /** Taps the key labelled [text] as a finger would, past the buttons' echo guard. */
    fun tap(text: String) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        ShadowLooper.idleMainLooper()
        checkNotNull(find(text)) { "no key '$text'" }.performClick()
    }

    /**
     * Speaks as a person holds the keyboard's [key] down (or, with [stop], taps it and then [stop]):
     * the microphone hears a tone for [ms], then quiet; [listening] looks at the keyboard meanwhile;
     * waits until [done] and the keyboard's work has ended, so that none of it lands in a later test.
     */
    fun speak(key: String, stop: String? = null, ms: Int = 1500, listening: () -> Unit = {}, done: () -> Boolean) {
        Speech.microphone(6000)
        val button = checkNotNull(find(key)) { "no key '$key'" }
        if (stop == null) touch(button, MotionEvent.ACTION_DOWN) else tap(key)
        listening()
        Thread.sleep(ms.toLong())
        Speech.microphone(0)
        Thread.sleep(800)
        if (stop == null) touch(button, MotionEvent.ACTION_UP) else tap(stop)
        waitFor("the dictation") { done() && !working }
    }

    /** The microphone, a recognition or a model pass of the keyboard is still at work. */
    val working: Boolean get() = Thread.getAllStackTraces().keys.any { it.isAlive && it.name in BUSY }

    private fun touch(view: View, action: Int) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0))
        ShadowLooper.idleMainLooper()
    }

    private companion object {
        /** While these run, the utterance has not landed. */
        val BUSY = setOf("elder-ime-capture", "elder-ime-asr", "elder-ime-reader")
    }
}

/** Holds the key labelled [text] down for [ms] as a finger would, then lifts it. */
fun Keyboard.hold(text: String, ms: Long = 1000) {
    val key = checkNotNull(find(text)) { "no key '$text'" }
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    val now = SystemClock.uptimeMillis()
    key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    key.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, 1f, 1f, 0))
    ShadowLooper.idleMainLooper()
}
