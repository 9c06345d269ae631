package ime.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.StandInServer

/** Points the app's proxy setting at [server], as the settings screen's debug section does. */
fun pointAt(server: StandInServer) {
    DebugFlags.prefs(RuntimeEnvironment.getApplication()).edit()
        .putString(DebugFlags.PROXY_BASE, server.baseUrl).putString(DebugFlags.PROXY_KEY, server.apiKey).commit()
}

fun accept() {
    RuntimeEnvironment.getApplication().getSharedPreferences(TextPrefs.FILE, 0).edit()
        .putBoolean(TextPrefs.DISCLOSURE_ACCEPTED, true).commit()
}

fun find(activity: Activity, text: String): TextView = viewOf(activity, text).also { assertNotNull("no view '$text'", it) }!!

/** The view whose text is [text], else the first that starts with it. */
fun viewOf(activity: Activity, text: String): TextView? {
    fun walk(v: View, fits: (String) -> Boolean): TextView? = when {
        v is TextView && fits(v.text.toString()) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { walk(v.getChildAt(it), fits) }
        else -> null
    }
    val root = activity.window.decorView
    return walk(root) { it == text } ?: walk(root) { it.startsWith(text) }
}

/** Taps like a finger would, past the buttons' echo guard. */
fun tap(activity: Activity, text: String) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    find(activity, text).performClick()
}

/** Waits for work on another thread. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
