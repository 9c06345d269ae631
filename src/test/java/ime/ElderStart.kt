package ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import ime.app.Keyboard
import ime.app.SetupActivity
import ime.app.pointAt
import ime.elder.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * The start (see README, "Start"): does the host's part and no more. Starts the stand-in server
 * with the phrases given in `-Dphrases=a,b`, points the proxy setting at it, launches the settings
 * screen, binds the keyboard to a field of a plain activity, writes both screens to target/ as
 * PNGs, then speaks each phrase by holding the mic key and tapping send, and prints the field.
 * Not named *Test, so only `-Dtest=ElderStart` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ElderStart {
    @Test fun start() {
        val phrases = System.getProperty("phrases").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        StandInServer(phrases = phrases).start().use { server ->
            pointAt(server)
            val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
            png("elder-setup.png", setup.window.decorView)
            // A message field, as a chat app's, so the keyboard's commit key is 发送 (send).
            val k = Keyboard(server) { _, info -> info.imeOptions = EditorInfo.IME_ACTION_SEND }
            val host = k.host.window.decorView
            // Robolectric gives the keyboard's window no size: lay it out at the host's width.
            k.root.measure(View.MeasureSpec.makeMeasureSpec(host.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(host.height * 2, View.MeasureSpec.AT_MOST))
            k.root.layout(0, 0, k.root.measuredWidth, k.root.measuredHeight)
            png("elder-keyboard.png", host, k.root)
            val send = k.service.getString(R.string.send)
            repeat(phrases.size) {
                k.speak(k.service.getString(R.string.hold_to_speak)) { k.find(send) != null }
                k.tap(send)
            }
            println("FIELD: ${k.field.text}")
        }
    }

    /** Draws [views] one under the other into target/[name]. */
    private fun png(name: String, vararg views: View) {
        val bitmap = Bitmap.createBitmap(views.maxOf { it.width }, views.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        for (v in views) { v.draw(canvas); canvas.translate(0f, v.height.toFloat()) }
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN: target/$name (${bitmap.width}x${bitmap.height})")
    }
}
