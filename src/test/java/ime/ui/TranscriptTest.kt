/*
 * Lays out a Transcript holding six characters at 1000 by 600 pixels and taps or drags its text
 * view at points taken from the real glyph layout. Listeners record the strike ranges, caret
 * placements and clears the transcript reports. One test checks word taps with a vocabulary on the
 * tremor profile, and the other checks caret gaps and drag strikes on the baseline profile.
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
import org.robolectric.annotation.GraphicsMode

// Text is laid out with real glyph widths only in native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class TranscriptTest {
    /**
     * Struck ranges of character indices, inclusive at both ends.
     */
    private val strikes = mutableListOf<IntRange>()
    /**
     * Caret offset, paired with whether a touch placed it.
     */
    private val carets = mutableListOf<Pair<Int, Boolean>>()
    private var cleared = 0

    private fun transcript(profile: Profile) = Transcript(RuntimeEnvironment.getApplication(), profile).apply {
        onStrike = { strikes += it }
        onCaretPlaced = { at, fromTouch -> carets += at to fromTouch }
        onStrikeCleared = { cleared++ }
        setText("今天天气很好")
        // An exact measure and layout give the text view a Layout, so the glyph positions below
        // can be read.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 600)
    }

    private fun ink(t: Transcript): TextView {
        var found: TextView? = null
        ViewTree.walk(t) { if (it is TextView && it.text.toString() == t.currentText()) found = it }
        return found!!
    }

    /** Where a finger lands at [part] of the width of character [i]. */
    private fun at(ink: TextView, i: Int, part: Float = 0.5f): Pair<Float, Float> {
        val l = ink.layout
        val left = l.getPrimaryHorizontal(i)
        // x lies between the left edges of characters i and i+1 at the given fraction, and y is
        // the middle of the line; both are shifted by the padding into view coordinates.
        val x = left + (l.getPrimaryHorizontal(i + 1) - left) * part + ink.totalPaddingLeft
        val line = l.getLineForOffset(i)
        return x to (l.getLineTop(line) + l.getLineBottom(line)) / 2f + ink.totalPaddingTop
    }

    private fun swipe(ink: TextView, from: Pair<Float, Float>, to: Pair<Float, Float> = from) {
        ink.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.first, from.second, 0))
        // With the default end point this is a tap; otherwise it is a drag from one point to the
        // other.
        ink.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, to.first, to.second, 0))
    }

    @Test fun aWordTapStrikesTheTermAndTappingItAgainClears() {
        val t = transcript(Profile.TREMOR)
        t.setVocabulary(listOf("天气"))
        val ink = ink(t)
        // In 今天天气很好, the vocabulary word 天气 spans 2..3. The tap on 2 strikes that span, the tap on
        // 3 inside it clears the strike, and the tap on 5 strikes 好 alone; no tap places a caret.
        swipe(ink, at(ink, 2))
        swipe(ink, at(ink, 3))
        swipe(ink, at(ink, 5))
        assertEquals(listOf(2..3, 5..5), strikes)
        assertEquals(1, cleared)
        assertEquals(emptyList<Pair<Int, Boolean>>(), carets)
    }

    @Test fun aTapPlacesTheCaretAtTheNearestGapAndADragStrikes() {
        val t = transcript(Profile.BASELINE)
        val ink = ink(t)
        // At 0.8 of character 1 the nearest gap is offset 2, and at 0.2 of character 4 it is
        // offset 4.
        swipe(ink, at(ink, 1, 0.8f))
        swipe(ink, at(ink, 4, 0.2f))
        // Dragging backwards from character 4 to character 1 still reports the range 1..4, lowest
        // index first.
        swipe(ink, at(ink, 4), at(ink, 1))
        assertEquals(listOf(2 to true, 4 to true), carets)
        assertEquals(listOf(1..4), strikes)
    }
}
