package ime.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import ime.app.Capture
import ime.app.LiveAsr
import ime.app.TtsReader
import ime.asr.BiasContext
import ime.buffer.TranscriptBuffer
import ime.context.InputTypeRouter
import ime.elder.R
import ime.telemetry.Metrics
import ime.telemetry.Telemetry
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.ranges.IntRange

class KeyboardView(context: Context) : FrameLayout(context) {

    private val buffer = TranscriptBuffer()
    private val asr = OfflineRecognizer(context)
    private val capture = Capture(context)
    private val streaming = asr.liveAvailable()
    private var offlineLive: LiveAsr? = null
    private val suggest = asr.correctionAvailable()
    private val tts = TtsReader(context)

    private enum class Mode { IDLE, LISTENING, RECOGNISING }
    private var mode = Mode.IDLE
    private var listening = false
    private var bias = BiasContext.NONE
    private var micAllowed = false
    private var currentSurface: InputTypeRouter.Surface? = null
    private var events: Telemetry? = null
    private var transientMessage: String? = null
    private var upgradeBaseline: String? = null
    private var talkMode: TalkMode? = null
    private var stableChars = 0
    private var speechStartedAt = 0L

    private var respeakTarget: IntRange? = null

    private var insertAt: Int? = null

    private var struck: IntRange? = null

    private var correctionSpan: Int? = null

    private var metrics: Metrics? = null
    private var undo: Undo? = null

    private var settlingFrom: Int? = null

    private var shownSettled = 0

    private var lastSettled = ""
    private var hypothesis = ""

    private data class Undo(
        val text: String,
        val describe: String,
        val learned: String? = null,
        val corrected: String? = null,
    )

    private var unresolvedSpans = 0

    private val transcript = Transcript(context) { onStruck(it) }

    private fun onStruck(range: IntRange) {
        transientMessage = null
        upgradeBaseline = null
        settlingFrom = null

        // A strike that reaches past the settled text touches words still being recognised, so it
        // is refused and the strike is cleared.
        if (range.last >= buffer.text().length) {
            transcript.clearStrike()
            say(context.getString(R.string.wait_until_done))
            return
        }
        // A pending re-speak or insert can only be dropped while idle; while listening the strike
        // is refused instead.
        if (respeakTarget != null || insertAt != null) {
            if (listening) {
                transcript.clearStrike()
                say(context.getString(R.string.wait_until_done))
                return
            }
            respeakTarget = null
            insertAt = null
        }
        struck = range
        noteFirstRun(gone = true)
        // Only a strike starting at a new position counts as a new correction, so re-striking the
        // same span does not raise unresolvedSpans twice.
        if (correctionSpan != range.first) {
            correctionSpan = range.first
            unresolvedSpans++
            metrics?.correctionStarted()
        }
        pickerDismissed = null
        pickerForced = null
        undo = null
        pendingSuggestions = emptyList()
        suggestionsSettled = false
        renderBand()
        if (currentSurface == InputTypeRouter.Surface.VOICE) showActionsFor(buffer.text().isNotBlank())
        transcript.setCaretWithoutScrolling(range.last + 1)
        // The text is captured before the thread starts, so the suggester works on the text as it
        // was when struck.
        val text = buffer.text()
        // Without a suggester, suggestionsSettled stays false and the band shows no suggestions.
        val suggester = suggest ?: return
        thread(name = "elder-ime-suggest") {
            val result = suggester.forSpan(text, range, bias.terms)
            post {
                // Results for an earlier strike are dropped if the user has struck another range
                // since.
                if (struck != range) return@post
                pendingSuggestions = result
                suggestionsSettled = true
                renderBand()
            }
        }
    }

    private var suggestionsSettled = false

    private var primaryView: TextView? = null
    private var holdInProgress = false
    private var lastPrimaryFill = 0
    private var lastPrimaryInk: Int? = null

    private class PrimaryLook(
        val label: String,
        val fill: Int,
        val ink: Int,
        val border: Int?,
        val fillDeep: Int?,
        val icon: Int? = null,
        val pressedFill: Int = 0xFFE4E4E7.toInt(),
    )

    private fun primaryButton(hasText: Boolean): TextView {
        val look = primaryLook(hasText)
        /**
         * The fill only animates when the ink is unchanged; an ink change jumps straight to the
         * new look.
         */
        val inkChanged = lastPrimaryInk != null && lastPrimaryInk != look.ink
        val animate = lastPrimaryFill != look.fill && !inkChanged
        /**
         * Press-and-hold applies only from idle; once recognising, a tap abandons the wait
         * instead.
         */
        val hold = talkMode == TalkMode.HOLD && mode == Mode.IDLE
        fun press() {
            holdInProgress = true
            if (!listening) toggleListening()
        }
        fun release() {
            holdInProgress = false
            if (listening) stopCapture()
            refreshActions()
        }
        val button = styledButton(
            label = look.label, fill = look.fill, ink = look.ink,
            border = look.border, sp = 20f, pressedFill = look.pressedFill,
            fromColor = if (animate) lastPrimaryFill else null,
            onDown = if (hold) ::press else null,
            fillDeep = look.fillDeep, iconRes = look.icon,
            onTap = {
                if (hold) release()
                else if (mode == Mode.RECOGNISING) abandonWait()
                else toggleListening()
            },
        )
        lastPrimaryFill = look.fill
        lastPrimaryInk = look.ink
        /**
         * The old button's breathing is stopped before it is replaced, so no animation keeps
         * running on a discarded view.
         */
        primaryView?.let { Motion.stopBreath(it) }
        primaryView = button
        breathe(button, look, lastPrimaryFill != look.fill && !inkChanged)
        return button
    }

    private fun breathe(v: TextView, look: PrimaryLook, easing: Boolean = false) {
        Motion.stopBreath(v)
        // While the fill is easing to a new colour, breathing is skipped.
        if (easing) return
        if (windowVisibility != View.VISIBLE) return
        val bg = v.background as? GradientDrawable ?: return
        val quiet: Int
        val loud: Int
        when (mode) {
            Mode.IDLE -> { quiet = Color.WHITE; loud = Tokens.SURFACE_DEEP }
            Mode.LISTENING -> { quiet = Tokens.LIVE; loud = Tokens.LIVE_DEEP }
            else -> return
        }
        // Breathing runs only when the button rests on the mode's quiet colour; recognising never
        // breathes.
        if (look.fill != quiet) return
        Motion.breathe(v, bg, quiet, loud)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        val v = primaryView ?: return
        if (visibility == View.VISIBLE) breathe(v, primaryLook(!buffer.isEmpty()))
        else Motion.stopBreath(v)
    }

    private fun refreshActions() {
        // During a hold the held button is restyled in place rather than rebuilt, so the view
        // under the finger stays the one that gets the release.
        if (holdInProgress) {
            restylePrimary()
            renderBand()
            return
        }
        // Clearing the key forces the next showActionsFor to rebuild.
        actionsKey = null
        if (currentSurface == InputTypeRouter.Surface.VOICE) {
            showSurface(InputTypeRouter.Surface.VOICE, micAllowed)
        }
        renderBand()
    }

    private var actionsKey: Int? = null

    private fun restylePrimary() {
        val button = primaryView ?: return
        val look = primaryLook(!buffer.isEmpty())
        button.text = look.label
        button.setTextColor(look.ink)
        look.icon?.let { res ->
            val d = resources.displayMetrics.density
            val px = Math.round(Tokens.iconDp(20f) * d)
            val icon = ContextCompat.getDrawable(context, res)?.mutate()?.also {
                it.setBounds(0, 0, px, px)
                it.setTint(look.ink)
            }
            button.setCompoundDrawablesRelative(icon, null, null, null)
        }
        button.requestLayout()
        // Posted so centring runs after the relayout, when the new label width is known.
        button.post { centreIconWithLabel(button) }
        breathe(button, look)
        (button.background as? GradientDrawable)?.let { bg ->
            val rest = look.fillDeep
            if (rest != null) bg.setColors(intArrayOf(look.fill, rest))
            else bg.setColor(look.fill)
            bg.setStroke(
                if (look.border != null) (2f * resources.displayMetrics.density).toInt() else 0,
                look.border ?: look.fill,
            )
        }
        // Keeps primaryButton's animation baseline in step with this restyle.
        lastPrimaryFill = look.fill
        lastPrimaryInk = look.ink
    }

    private fun showActionsFor(hasText: Boolean) {
        // Everything the action row depends on, packed so it is rebuilt only when one of them changes.
        val key = (if (hasText) 1 else 0) or
            (if (struck != null) 2 else 0) or
            (if (pickerTarget() != null) 4 else 0) or
            (mode.ordinal shl 3) or
            (if (symbolPadOpen) 32 else 0) or
            (if (symbolPadLetters) 128 else 0) or
            (if (symbolPadUpper) 256 else 0) or
            (if (symbolPadWide) 512 else 0) or
            ((pickerSlot + 1) shl 10) or
            (buffer.text().length shl 14)
        if (actionsKey == key) return
        // The key is not stored here, so the full rebuild still happens on the first call after
        // the hold ends.
        if (holdInProgress) {
            restylePrimary()
            return
        }
        actionsKey = key
        showSurface(InputTypeRouter.Surface.VOICE, micAllowed, warm = false)
    }

    enum class Stage(val code: Long) { STREAM(1), FINAL(2), SPLICE(3) }

    private fun redraw() {
        refreshSuspects()
        val settled = buffer.text()
        val hyp = if (mode == Mode.IDLE) "" else hypothesis
        val shown = when {
            // While listening, the stable part of the hypothesis counts as shown. For example, 10
            // settled chars and 4 stable give 14.
            mode == Mode.LISTENING -> {
                val n = settled.length + stableChars
                shownSettled = n
                n
            }
            // After listening, the shown count never drops below what was shown while listening,
            // and is capped at the settled length.
            settlingFrom != null ->
                maxOf(settlingFrom!!, shownSettled).coerceIn(0, settled.length)
            else -> settled.length
        }
        if (hyp.isNotEmpty() && (insertAt != null || respeakTarget != null)) {
            renderPreview()
        } else {
            transcript.setText(settled + hyp, volatileFrom = shown)
        }
        val idleCaret = mode == Mode.IDLE && !listening
        // An insert position outside the text, or any insert position in an empty buffer, is
        // dropped.
        insertAt?.let { if (it < 0 || it > settled.length || settled.length == 0) insertAt = null }
        if (idleCaret && struck == null && respeakTarget == null && insertAt == null) {
            transcript.clearStrike()
        }
        // No caret is shown while listening or recognising.
        val caret = when {
            !idleCaret -> null
            insertAt != null -> insertAt!!
            struck != null -> struck!!.last + 1
            else -> settled.length
        }
        transcript.setCaret(caret)
        renderBand()
        if (currentSurface == InputTypeRouter.Surface.VOICE) {
            showActionsFor(settled.isNotBlank())
        }
    }

    // Lets small finger jitter through as taps instead of starting a scroll.
    private class PadScroller(context: Context, private val slopPx: Int) : ScrollView(context) {
        private var downY = 0f
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = ev.y; super.onInterceptTouchEvent(ev) }
            // Movement under slopPx is not intercepted, so the child still sees a tap.
            MotionEvent.ACTION_MOVE ->
                if (abs(ev.y - downY) < slopPx) false else super.onInterceptTouchEvent(ev)
            else -> super.onInterceptTouchEvent(ev)
        }
    }

    // Caps its height at budget when one is set.
    private inner class ActionZone : LinearLayout(this@KeyboardView.context) {
        var budget = 0
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // A budget of 0 leaves the parent's height spec unchanged.
            val spec = if (budget > 0) {
                MeasureSpec.makeMeasureSpec(budget, MeasureSpec.AT_MOST)
            } else heightMeasureSpec
            super.onMeasure(widthMeasureSpec, spec)
        }
    }

    fun noteSessionEnded() {
        metrics?.sessionEnded(unresolvedSpans)
        events?.dropoff(unresolvedSpans, buffer.text(), loggedOff = false,
            sessionMs = if (speechStartedAt != 0L) SystemClock.elapsedRealtime() - speechStartedAt else 0L)
        // Reset so the next session counts its spans from zero.
        unresolvedSpans = 0
    }

    private fun onLiveError(msg: String) {
        Log.w("ElderKeyboard", "live recogniser failed: $msg")
        // Errors arriving after capture has already stopped are only logged.
        if (!listening) return
        stopCapture()
        if (lastSettled.isBlank() && hypothesis.isBlank()) {
            say(context.getString(R.string.try_again))
        }
    }

    fun stopCapture() {
        stopSpeechClock()
        // Capture is stopped only once, but the mode, transcript and speech output are reset on
        // every call.
        if (listening) {
            listening = false
            capture.stop()
        }
        mode = Mode.IDLE
        transcript.listening = false
        tts.stop()
        say(null)
    }

    fun release() {
        holdInProgress = false
        stopCapture()
        stopWatchingNetwork()
        tts.release()
    }

    fun releaseShared() {
        // Unlike release, this also frees the recognisers.
        release()
        streaming?.release()
        offlineLive?.release()
    }

    internal fun releaseRecogniser() {
        streaming?.release()
        offlineLive?.release()
    }

    private fun keepForComparison(pcm: ByteArray) {}

    private fun shadowCompare(id: String, pcm: ByteArray, fused: String) {
        fun no(s: String) {}
    }

    companion object
}
