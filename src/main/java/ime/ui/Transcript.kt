package ime.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ime.correct.WordBounds
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The transcript: the panel's words in large type, scrolling when they outgrow the room, with a
 * level meter below them while listening and a narration line saying what the band would say.
 *
 * The tail still being recognised is drawn lighter. A finger strikes words: a drag across the
 * text strikes the characters it crossed; a tap strikes the word under it when the profile aims
 * taps at words (a known term, else one character) and otherwise places the caret at the nearest
 * gap. Tapping the struck words again clears the strike. Only the finger calls back; the setters
 * never do.
 */
class Transcript(context: Context, private val profile: Profile) : LinearLayout(context) {
    var onStrike: ((IntRange) -> Unit)? = null
    var onCaretPlaced: ((at: Int, fromTouch: Boolean) -> Unit)? = null
    var onStrikeCleared: (() -> Unit)? = null

    /** The sense the struck words were read in, if any; the owner drops it with the strike. */
    var senseId: String? = null

    /** While listening the meter shows and the text follows its growing tail. */
    var listening = false
        set(value) {
            field = value
            level = 0f
            meter.scaleX = 0f
            meter.visibility = if (value) VISIBLE else GONE
        }

    /** While the recording is recognised the text ends in an ellipsis. */
    var transcribing = false
        set(value) {
            field = value
            render()
        }

    private var text = ""
    private var volatileFrom = 0
    private var volatileTo = 0
    private var vocabulary: List<String> = emptyList()
    private var suspects: List<IntRange> = emptyList()
    private var reading: IntRange? = null
    private var struck: IntRange? = null
    private var replacing: IntRange? = null
    private var revealed: IntRange? = null
    private var caret: Int? = null
    private var narration = ""
    private var level = 0f
    private var onFirstInk: (() -> Unit)? = null
    private var inkBefore = ""
    private var downX = 0f
    private var downY = 0f

    private val ink = Ink(context)
    private val scroller = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }
    private val meter = android.view.View(context).apply {
        background = GradientDrawable().apply { setColor(Tokens.LIVE); cornerRadius = dp(2).toFloat() }
        pivotX = 0f
        scaleX = 0f
        visibility = GONE
    }
    private val caption = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(Tokens.LABEL_SP))
        setLineSpacing(0f, Tokens.LINE_HEIGHT)
        // Read out as it changes, like the band it stands for.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        visibility = GONE
    }

    init {
        orientation = VERTICAL
        setPadding(dp(Tokens.SPACE_L), dp(Tokens.SPACE_M), dp(Tokens.SPACE_L), dp(Tokens.SPACE_M))
        background = GradientDrawable().apply {
            setColor(Tokens.SURFACE)
            cornerRadius = dp(Tokens.RADIUS_PANEL).toFloat()
            setStroke(dp(Tokens.BORDER_W_HAIRLINE), Tokens.BORDER)
        }
        ink.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(ElderBaseline.BODY_SP))
        ink.setTextColor(Tokens.INK)
        ink.setLineSpacing(0f, Tokens.LINE_HEIGHT)
        ink.setOnTouchListener { _, e -> touch(e) }
        scroller.addView(ink, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scroller, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(meter, LayoutParams(LayoutParams.MATCH_PARENT, dp(4)).apply { topMargin = dp(Tokens.SPACE_XS) })
        addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        minimumHeight = floorHeight()
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /** Shows [text]; the part from [volatileFrom] until [volatileTo] is still being recognised. */
    fun setText(text: String, volatileFrom: Int = text.length, volatileTo: Int = text.length) {
        this.text = text
        this.volatileFrom = volatileFrom
        this.volatileTo = volatileTo
        onFirstInk?.let { if (text != inkBefore) { onFirstInk = null; it() } }
        render()
        if (listening) ensureVisible(volatileTo)
    }

    fun currentText(): String = text

    /** [cb] runs once, when the text first differs from what it is now. */
    fun setOnFirstInk(cb: () -> Unit) {
        inkBefore = text
        onFirstInk = cb
    }

    /** Terms a word tap strikes whole. */
    fun setVocabulary(terms: List<String>) {
        vocabulary = terms
    }

    /** Words that may be wrong, underlined. */
    fun setSuspects(spans: List<IntRange>) {
        suspects = spans
        render()
    }

    /** The words being read aloud, or null when reading ends. */
    fun setReading(range: IntRange?) {
        reading = range
        render()
    }

    /** Marks [start] until [endExclusive] as the words being replaced. */
    fun markReplacing(start: Int, endExclusive: Int) {
        replacing = start until endExclusive
        render()
    }

    fun clearStrike() {
        struck = null
        replacing = null
        render()
    }

    /** Shows new words from [start] until [endExclusive] for a moment, scrolled into view. */
    fun revealSpan(start: Int, endExclusive: Int) {
        val span = start until endExclusive
        revealed = span
        render()
        ensureVisible(endExclusive)
        postDelayed({ if (revealed == span) { revealed = null; render() } }, REVEAL_MS)
    }

    /** Draws the caret at [at], scrolled into view; null hides it. */
    fun setCaret(at: Int?) {
        setCaretWithoutScrolling(at)
        if (at != null) ensureVisible(at)
    }

    fun setCaretWithoutScrolling(at: Int?) {
        caret = at
        ink.invalidate()
    }

    /** Scrolls the least that shows the line holding offset [at]. */
    fun ensureVisible(at: Int) {
        scroller.post {
            val layout = ink.layout ?: return@post
            val line = layout.getLineForOffset(at.coerceIn(0, text.length))
            val top = layout.getLineTop(line) + ink.totalPaddingTop
            val bottom = layout.getLineBottom(line) + ink.totalPaddingTop
            when {
                top < scroller.scrollY -> scroller.smoothScrollTo(0, top)
                bottom > scroller.scrollY + scroller.height -> scroller.smoothScrollTo(0, bottom - scroller.height)
            }
        }
    }

    /** Back to following the end of the text. */
    fun resetScroll() {
        scroller.post { scroller.scrollTo(0, maxOf(0, ink.height - scroller.height)) }
    }

    /** Moves the meter to a new input [level] (0 to 1); it falls back slowly so speech reads steadily. */
    fun pushLevel(level: Float) {
        this.level = maxOf(level.coerceIn(0f, 1f), this.level * 0.7f)
        meter.scaleX = this.level
    }

    /** What the band says, below the text; a [note] is set darker. Blank hides the line. */
    fun setNarration(text: String, note: Boolean) {
        narration = text
        caption.text = text
        caption.setTextColor(if (note) Tokens.INK_SECONDARY else Tokens.INK_TERTIARY)
        caption.visibility = if (text.isBlank()) GONE else VISIBLE
    }

    internal fun narrationForTest(): String = narration

    /** The least height that still shows two lines of text, the meter and a narration line. */
    fun floorHeight(): Int =
        ink.lineHeight * 2 + caption.lineHeight + dp(4 + Tokens.SPACE_XS) + paddingTop + paddingBottom

    private fun render() {
        val shown = SpannableStringBuilder(text)
        fun mark(what: Any, range: IntRange?) {
            if (range == null) return
            val a = range.first.coerceIn(0, text.length)
            val b = (range.last + 1).coerceIn(a, text.length)
            if (b > a) shown.setSpan(what, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        suspects.forEach { mark(UnderlineSpan(), it) }
        mark(ForegroundColorSpan(Tokens.INK_TERTIARY), volatileFrom until volatileTo)
        mark(BackgroundColorSpan(Tokens.SELECT_FILL), reading)
        mark(BackgroundColorSpan(Tokens.ACCENT_SOFT), replacing)
        mark(BackgroundColorSpan(Tokens.ACCENT_SOFT), revealed)
        mark(StrikethroughSpan(), struck)
        mark(ForegroundColorSpan(Tokens.LIVE), struck)
        if (transcribing) shown.append("…", ForegroundColorSpan(Tokens.INK_TERTIARY), 0)
        ink.text = shown
    }

    private fun touch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y }
            MotionEvent.ACTION_UP -> {
                val slop = profile.touchSlopDp * resources.displayMetrics.density
                val at = charAt(e.x, e.y)
                val from = charAt(downX, downY)
                if (abs(e.x - downX) > slop || abs(e.y - downY) > slop) {
                    if (at != null && from != null) strike(minOf(at, from)..maxOf(at, from))
                } else if (at != null && struck?.contains(at) == true) {
                    clearStrike()
                    onStrikeCleared?.invoke()
                } else if (profile.tapTargetsOnWords && at != null) {
                    strike(WordBounds.inVocabulary(text, at, vocabulary) ?: at..at)
                } else {
                    val gap = gapAt(e.x, e.y)
                    if (gap != null) onCaretPlaced?.invoke(gap, true)
                }
            }
        }
        return true
    }

    private fun strike(range: IntRange) {
        struck = range
        replacing = null
        render()
        onStrike?.invoke(range)
    }

    /** The offset of the gap nearest to a touch at [x], [y] in the text view, or null with no text. */
    private fun gapAt(x: Float, y: Float): Int? {
        val layout = ink.layout ?: return null
        if (text.isEmpty()) return null
        val line = layout.getLineForVertical((y - ink.totalPaddingTop).toInt())
        return layout.getOffsetForHorizontal(line, x - ink.totalPaddingLeft).coerceAtMost(text.length)
    }

    /** The character under a touch, or null past the end of its line or with no text. */
    private fun charAt(x: Float, y: Float): Int? {
        val layout = ink.layout ?: return null
        if (text.isEmpty()) return null
        val line = layout.getLineForVertical((y - ink.totalPaddingTop).toInt())
        val lx = x - ink.totalPaddingLeft
        val end = minOf(layout.getLineEnd(line), text.length)
        return (layout.getLineStart(line) until end).firstOrNull { i ->
            val left = layout.getPrimaryHorizontal(i)
            val right = if (i + 1 < end) layout.getPrimaryHorizontal(i + 1) else layout.getLineRight(line)
            lx >= left && lx < right
        }
    }

    /** The text view, drawing the caret over its text. */
    private inner class Ink(context: Context) : TextView(context) {
        private val pen = Paint().apply { color = Tokens.ACCENT }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val at = caret?.coerceIn(0, this@Transcript.text.length) ?: return
            val layout = layout ?: return
            val line = layout.getLineForOffset(at)
            val x = layout.getPrimaryHorizontal(at) + totalPaddingLeft
            canvas.drawRect(
                x, (layout.getLineTop(line) + totalPaddingTop).toFloat(),
                x + dp(2), (layout.getLineBottom(line) + totalPaddingTop).toFloat(), pen,
            )
        }
    }

    companion object {
        /** How long revealed words stay highlighted, ms. */
        const val REVEAL_MS = 1200L
    }
}
