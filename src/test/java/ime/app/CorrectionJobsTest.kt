package ime.app

import android.view.MotionEvent
import android.widget.TextView
import ime.elder.R
import ime.ui.Transcript
import ime.ui.ViewTree
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

/** Correcting what was heard, through the keyboard's own transcript, band and sidebar. */
// A finger on the transcript needs real character widths.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class CorrectionJobsTest {
    private val server = StandInServer().start()
    @After fun close() = server.close()

    private fun Keyboard.transcript(): Transcript { var t: Transcript? = null; ViewTree.walk(root) { if (it is Transcript) t = it }; return t!! }
    private fun Keyboard.panel() = transcript().currentText()
    private fun Keyboard.text(id: Int, vararg args: Any): String = service.getString(id, *args)

    /** The talk key shows at rest and neither the microphone nor the file pass is still at work. */
    private fun Keyboard.idle(): Boolean {
        ShadowLooper.idleMainLooper()
        return (find(text(R.string.hold_to_speak)) ?: find(text(R.string.hold_replace_by_voice))) != null && !working
    }

    /** Holds the talk key (the re-speak key while a word is struck) as [phrase] is heard, until it has landed and [done]. */
    private fun Keyboard.say(phrase: String, done: () -> Boolean) {
        server.hear(phrase)
        speak(text(if (find(text(R.string.hold_to_speak)) != null) R.string.hold_to_speak else R.string.hold_replace_by_voice)) { idle() && done() }
        // The streaming recogniser's own final comes a moment after the file pass.
        Thread.sleep(1000)
        waitFor("the final") { idle() && done() }
    }

    /** A finger dragged across characters [from] to [to] of the transcript, or tapped at [tap] of character [from]'s width. */
    private fun Keyboard.touch(from: Int, to: Int = from, tap: Float? = null) {
        var ink: TextView? = null
        ViewTree.walk(transcript()) { if (it is TextView && it.text.toString() == panel()) ink = it }
        val view = ink!!
        val l = view.layout
        fun at(i: Int, part: Float, action: Int, time: Long) {
            val left = l.getPrimaryHorizontal(i)
            val line = l.getLineForOffset(i)
            view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, left + (l.getPrimaryHorizontal(i + 1) - left) * part + view.totalPaddingLeft,
                (l.getLineTop(line) + l.getLineBottom(line)) / 2f + view.totalPaddingTop, 0))
        }
        at(from, tap ?: 0.1f, MotionEvent.ACTION_DOWN, 0)
        at(to, tap ?: 0.9f, MotionEvent.ACTION_UP, 10)
        ShadowLooper.idleMainLooper()
    }

    /** Strikes "天汽" in a dictated sentence; the model then suggests [suggested]. */
    private fun struck(vararg suggested: String): Keyboard = Keyboard(server).apply {
        say("今天天汽很好") { panel() == "今天天汽很好" }
        server.reply(*suggested)
        touch(2, 3)
    }

    @Test fun strikeAWordAndPickASuggestion() {
        val k = struck("天气")
        waitFor("a suggestion") { k.find("天气") != null }
        k.tap("天气")
        assertEquals("今天天气很好", k.panel())
    }

    @Test fun respeakSpellOrDescribeAStruckWord() {
        val k = Keyboard(server)
        k.say("找徐先生去比坐") { k.panel() == "找徐先生去比坐" }
        k.touch(1)
        // The same word heard again: say so, then point to picking by hand.
        k.say("徐") { k.find(k.text(R.string.same_word_again, "徐")) != null }
        k.say("徐") { k.find(k.text(R.string.try_picking_instead, "徐")) != null }
        k.say("许仙的许") { k.panel() == "找许先生去比坐" }
        k.touch(5)
        k.say("字母B") { k.panel() == "找许先生去B坐" }
        k.touch(6)
        k.say("座") { k.panel() == "找许先生去B座" }
    }

    @Test fun pickByHand() {
        val k = struck()
        k.tap(k.text(R.string.pick_by_hand))
        // The second character, heard as qi, was ji: its sound, then the character.
        k.tap("汽")
        k.tap("绩\nji")
        k.tap("际")
        assertEquals("今天天际很好", k.panel())
    }

    @Test fun undoAChange() {
        val k = struck("天气")
        waitFor("a suggestion") { k.find("天气") != null }
        k.tap("天气")
        k.tap(k.text(R.string.undo))
        assertEquals("今天天汽很好", k.panel())
    }

    @Test fun placeTheCaretAndInsertByVoice() {
        val k = Keyboard(server)
        k.say("今天很好") { k.panel() == "今天很好" }
        k.touch(1, tap = 0.9f)
        k.say("天气") { k.panel() == "今天天气很好" }
    }

    @Test fun adoptASelectionAndReplaceIt() {
        val k = Keyboard(server) { field, _ -> field.setText("明天去北京开会"); field.setSelection(3, 5) }
        k.tap(k.text(R.string.adopt_accept))
        k.touch(0, 1)
        k.say("上海") { k.panel() == "上海" }
        k.tap(k.text(R.string.commit_replace))
        assertEquals("明天去上海开会", k.field.text.toString())
    }

    @Test fun aComplaintRepairsTheEarlierWordWithUndo() {
        val k = Keyboard(server)
        k.say("我在冬站，不是冬站，是东站") { k.panel() == "我在东站，" }
        k.tap(k.text(R.string.undo))
        assertEquals("我在冬站，不是冬站，是东站", k.panel())
    }
}
