package ime.ui

import android.content.Context
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ime.app.LiveAsr
import ime.app.TtsReader
import ime.buffer.TranscriptBuffer
import ime.context.InputTypeRouter
import ime.elder.R
import ime.telemetry.Metrics
import ime.text.MarkMode
import ime.text.Punctuation

/**
 * The whole keyboard as three bands -- heard-text panel, a ladder of
 * deliberate actions, mode switches -- and the state machine that ties
 * them together. Everything spoken or shown goes through [say].
 */
class KeyboardView(ctx: Context) : FrameLayout(ctx) {

    /** Sizes for keys, touch targets and touch slop. */
    private val profile: Profile
    /** Receives text to commit straight to the field. */
    var onCommit: ((String) -> Unit)? = null
    /** Deletes before the field's caret when the panel holds no text. */
    var onDeleteBefore: (() -> Unit)? = null

    /** True while onboarding has not finished — the main mode cannot listen yet. */
    var setupNeeded: Boolean = false
        set(value) {
            field = value
            // Only the voice surface shows the setup notice, so only that surface is rebuilt when
            // the flag changes.
            if (currentSurface == InputTypeRouter.Surface.VOICE) showSurface(InputTypeRouter.Surface.VOICE, micAllowed = true)
        }

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    private val buffer = TranscriptBuffer()
    private val tts = TtsReader(ctx)

    // Set when the cloud path failed and the kept recording can be sent again.
    private var retryMessage: String? = null
    private var offlineWatch: ConnectivityManager.NetworkCallback? = null
    private var lastAudio: ByteArray? = null
    private var bufferAdopted = false
    private var adoptOffer: String? = null
    private var onAdoptAccepted: (() -> Unit)? = null
    private var correctedThisMessage = false

    private var unsettledFrom: Int? = null
    private var settlingFrom: Int? = null
    private var shownSettled = 0
    private var settledCommitted = ""
    private var typedMarkAt = -1
    private var typedMarkChar = '\u0000'
    private var multiLineField = false
    private var struck: IntRange? = null
    private var listening = false
    private var mode = Mode.IDLE
    private var insertAt: Int? = null

    private var holdInProgress = false
    private lateinit var sidePunct: TextView
    private var symbolPadOpen = false
    private var symbolPadLetters = false
    private var symbolPadUpper = false
    private var symbolPadWide = false
    private val transcript: Transcript

    /** A vertical scroller that leaves moves shorter than the touch slop to the key underneath. */
    private class PadScroller(ctx: Context, private val slopPx: Int) : ScrollView(ctx) {
        private var downY = 0f
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = ev.y
                // A move within the slop stays with the pressed key.
                MotionEvent.ACTION_MOVE ->
                    if (Math.abs(ev.y - downY) < slopPx) return false
            }
            // Past the slop, normal scroll interception applies.
            return super.onInterceptTouchEvent(ev)
        }
    }

    /** The action rows; when [budget] is set, their height is capped at it. */
    private inner class ActionZone : LinearLayout(this@KeyboardView.context) {
        var budget = 0
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // AT_MOST caps the rows at the budget but still lets them measure shorter; a zero
            // budget leaves the parent's spec unchanged.
            val h = if (budget > 0) MeasureSpec.makeMeasureSpec(budget, MeasureSpec.AT_MOST) else heightMeasureSpec
            super.onMeasure(widthMeasureSpec, h)
        }
    }
    private val actions = ActionZone()
    private val band: LinearLayout
    private val streaming: LiveAsr?
    private var asrGeneration = 0
    private var currentSurface: InputTypeRouter.Surface? = null
    private var micAllowed = false
    private var forceOfflineAsr = false

    internal val bufferForTest: TranscriptBuffer get() = buffer
    internal fun panelTextForTest(): String = transcript.currentText()

    /**
     * The effective mark behaviour, read from the side control's own
     * content description, so a test sees the state the control announces.
     */
    internal fun markModeForTest(): MarkMode {
        // A missing description becomes empty and reads as NONE.
        val desc = sidePunct.contentDescription?.toString().orEmpty()
        return when {
            desc.startsWith(context.getString(R.string.punct_marks)) -> MarkMode.MARKS
            desc.startsWith(context.getString(R.string.punct_spaces)) -> MarkMode.SPACES
            else -> MarkMode.NONE
        }
    }

    /** Strikes the span [written] covers from [at], clipped to the buffer, as the one being replaced. */
    private fun selectReplacement(at: Int, written: String) {
        if (written.isEmpty()) return
        // Clipped to the buffer: at 8 with a five-char written span in a ten-char buffer gives end
        // 10 and strikes 8..9.
        val end = (at + written.length).coerceAtMost(buffer.text().length)
        // Nothing to strike when at is at or past the end of the buffer.
        if (end <= at) return
        struck = at until end
        transcript.markReplacing(at, end)
    }

    internal fun spokenForTest(): List<String> = tts.asked.toList()

    internal fun selectionForTest(): IntRange? = struck

    /** The hold-to-clear control: a tap runs normally, a 700 ms hold runs the alternative. */
    private fun holdToClear(v: TextView, onTap: () -> Unit, onHold: () -> Unit): TextView {
        var held = false
        val holdAction = Runnable {
            held = true
            onControlTap?.invoke(context.getString(R.string.field_clear))
            onHold()
        }
        v.setOnClickListener {
            onControlTap?.invoke(v.text.toString())
            onTap()
        }
        v.setOnTouchListener { pressed, event ->
            when (event.actionMasked) {
                // A release before the hold fires counts as a tap.
                MotionEvent.ACTION_DOWN -> {
                    held = false
                    pressed.isPressed = true
                    pressed.postDelayed(holdAction, 700L)
                }
                MotionEvent.ACTION_UP -> {
                    pressed.isPressed = false
                    // A release before the 700 ms delay cancels the pending hold, so the press
                    // counts as a tap and only onTap runs.
                    pressed.removeCallbacks(holdAction)
                    // After a hold has fired, the release must not also run the tap.
                    if (!held) {
                        onControlTap?.invoke(v.text.toString())
                        onTap()
                    }
                }
                MotionEvent.ACTION_CANCEL ->
                    {
                        pressed.isPressed = false
                        // A cancelled gesture runs neither the tap nor the hold.
                        pressed.removeCallbacks(holdAction)
                    }
            }
            // Returning true consumes every event, so the view's own click handling never sees
            // touch input; the click listener then runs only when performClick is invoked, such as
            // by an accessibility service.
            true
        }
        v.contentDescription = context.getString(R.string.delete_hold_hint)
        return v
    }

    /** Removes the struck span for real, counts the correction, plants the caret at the spot. */
    private fun deleteStruck(sel: IntRange) {
        // The range is inclusive, so last + 1 is the exclusive end.
        val removed = buffer.text().substring(sel.first, sel.last + 1)
        noteCorrection(removed, "", Metrics.Rung.DELETED)
        rememberUndo(context.getString(R.string.deleted, removed))
        buffer.delete(sel)
        insertAt = sel.first
        struck = null
        transcript.clearStrike()
        redraw()
        transcript.ensureVisible(sel.first)
    }

    /**
     * The panel-mode backspace: removes one code point before the caret,
     * announces what was removed, and keeps an undo step.
     */
    private fun deleteLastFromPanel() {
        val text = buffer.text()
        if (text.isEmpty()) return
        // A null caret means the end of the text; the clamp keeps a stale caret inside the current
        // buffer.
        val at = (insertAt ?: text.length).coerceIn(0, text.length)
        if (at == 0) {
            say(context.getString(R.string.nothing_before_caret))
            return
        }
        // Steps back one code point, not one char, so a surrogate pair is removed whole (two
        // chars).
        val len = text.offsetByCodePoints(at, -1)
        val removed = text.substring(len, at)
        rememberUndo(context.getString(R.string.deleted, removed))
        buffer.delete(len until at)
        // A null caret stays null so it keeps following the end of the text.
        insertAt = if (insertAt != null) len else null
        // A strike reaching past the shortened text is dropped rather than left pointing at
        // missing characters.
        if (struck?.let { it.last >= buffer.text().length } == true) {
            struck = null
            transcript.clearStrike()
        }
        // A manual edit resets the settled-text tracking.
        unsettledFrom = null
        settlingFrom = null
        shownSettled = 0
        redraw()
        transcript.ensureVisible(len)
    }

    /**
     * Counts only when the typed mark sits right before at and that index still holds the same
     * character.
     */
    private fun userTypedTheMarkBefore(at: Int): Boolean =
        typedMarkAt >= 0 && typedMarkAt == at - 1 &&
            buffer.text().getOrNull(typedMarkAt) == typedMarkChar

    private fun onSymbolKey(key: String) {
        // Keys arrive as their labels; the case and width toggles start with a NUL.
        when (key) {
            "\u5220\u9664" -> {
                if (buffer.isEmpty()) onDeleteBefore?.invoke() else deleteLastFromPanel()
                return
            }
            "\u5b57\u6bcd" -> {
                symbolPadLetters = true
                refreshActions()
                return
            }
            "\u7b26\u53f7" -> {
                symbolPadLetters = false
                refreshActions()
                return
            }
            "\u8fd4\u56de" -> {
                symbolPadOpen = false
                symbolPadLetters = false
                refreshActions()
                return
            }
            "\u0000case" -> {
                symbolPadUpper = !symbolPadUpper
                refreshActions()
                return
            }
            "\u0000width" -> {
                symbolPadWide = !symbolPadWide
                refreshActions()
                return
            }
        }
        val token = when (key) {
            "\u7a7a\u683c" -> " "
            "\u6362\u884c" -> "\n"
            else -> key
        }
        // With an empty panel the key goes straight to the field.
        if (buffer.isEmpty()) {
            onCommit?.invoke(token)
        } else {
            // Records whether the user placed a caret or strike; this decides where the caret ends
            // up afterwards.
            val selectedInsertion = insertAt != null || struck != null
            // Insertion point: the caret, else just after the struck span, else the end. A struck
            // span is kept, not overwritten.
            val at = insertAt
                ?: struck?.let { it.last + 1 }
                ?: buffer.text().length
            val prefix = buffer.text().substring(0, at)
            val marksToReplace = Punctuation.replacesMarkBefore(
                prefix, token, userTypedTheMarkBefore(at))
            val slotAt = if (marksToReplace > 0) {
                // With at 6 and one mark to replace, index 5 is removed and the token goes in at
                // 5.
                val replacedAt = at - marksToReplace
                val replaced = buffer.text().substring(replacedAt, at)
                rememberUndoTo(buffer.text(), context.getString(R.string.changed_to, replaced, token))
                buffer.delete(replacedAt until at)
                replacedAt
            } else {
                at
            }
            // Index of the token's last character when the token is all marks: slotAt 5 with a
            // two-char token gives 6.
            typedMarkAt = if (token.all(Punctuation::isMarkChar)) {
                slotAt + token.length - 1
            } else {
                -1
            }
            // An empty token records a space, which does not match a typed mark.
            typedMarkChar = token.lastOrNull() ?: ' '
            if (slotAt >= buffer.text().length) {
                buffer.appendLiteral(token)
            } else {
                buffer.insertLiteral(slotAt, token)
            }
            val next = slotAt + token.length
            // The caret returns to following the end unless the user had placed one; it also
            // returns when the insert ends at the text's end while idle and not listening.
            // Otherwise it stays just after the token.
            insertAt = if (
                !selectedInsertion || (next >= buffer.text().length && !listening && mode == Mode.IDLE)) {
                null
            } else {
                next
            }
            struck = null
            transcript.clearStrike()
            redraw()
            transcript.ensureVisible(next)
        }
    }

    /** A full-width action row — the deliberate, one-idea-per-screen surface. */
    private fun addAction(v: View, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        actions.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
    }

    /**
     * Wraps a pad in a vertical scroller without scroll bars or overscroll,
     * using the profile's touch slop so short moves stay key presses.
     */
    private fun scrolling(pad: View): PadScroller {
        val slop = dp(profile.touchSlopDp)
        return PadScroller(context, slop).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
            addView(pad, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Seeds the buffer from the field's existing content, with an undo step.
     * Only for a blank buffer, so words already in the panel are never replaced.
     */
    fun adopt(text: String): Boolean {
        // Refuses blank text and any panel that already holds non-blank words; the caller gets
        // false.
        if (text.isBlank() || buffer.text().isNotBlank()) return false
        // The undo target is the empty text, so undoing clears the adopted words.
        rememberUndoTo("", context.getString(R.string.adopted))
        correctedThisMessage = false
        buffer.clear()
        buffer.append(text)
        settledCommitted = ""
        pinUtterance(0)
        adoptOffer = null
        bufferAdopted = true
        redraw()
        return true
    }

    /** True while adopted text is in the panel. */
    val holdsAdoptedText: Boolean get() = bufferAdopted && !buffer.isEmpty()

    /**
     * Offers (never applies) adoption of [text]; [onAccept] runs if the user
     * takes it. The re-check in [adopt] makes a stale accept do nothing.
     */
    fun offerAdoption(text: String, onAccept: () -> Unit) {
        if (text.isBlank() || buffer.text().isNotBlank()) return
        adoptOffer = text
        onAdoptAccepted = onAccept
        renderBand()
    }

    /** Forgets a pending offer: the field is gone, an accept must be a nothing. */
    fun withdrawAdoption() {
        // Nothing pending, so no redraw.
        if (adoptOffer == null) return
        adoptOffer = null
        onAdoptAccepted = null
        renderBand()
    }

    /**
     * Shows the panel for [surface]: passwords get the password pad, digits
     * get the number pad, and voice gets the transcript with its controls.
     */
    fun showSurface(surface: InputTypeRouter.Surface, micAllowed: Boolean) =
        showSurface(surface, micAllowed, warm = true)

    private fun showSurface(surface: InputTypeRouter.Surface, micAllowed: Boolean, warm: Boolean) {
        // A surface change drops the offline watch and its pending retry.
        if (offlineWatch != null) {
            stopWatchingNetwork()
            lastAudio = null
            retryMessage = null
            // Bumped so a generation taken before this surface change no longer matches the
            // current one.
            asrGeneration++
        }
        this.micAllowed = micAllowed
        currentSurface = surface
        // Preconnects only for a voice surface with the microphone allowed and cloud recognition
        // not forced off; the warm = false path never preconnects.
        if (warm && surface == InputTypeRouter.Surface.VOICE && micAllowed && !forceOfflineAsr) {
            streaming?.preconnect()
        }
        if (holdInProgress && surface == InputTypeRouter.Surface.VOICE) {
            // The recording owns the gesture: a content rebuild would strip the
            // mic's pressed state mid-hold, so only its style is refreshed.
            restylePrimary()
            return
        }
        // Any other surface, or a non-holding voice surface, gets a full rebuild from here.
        holdInProgress = false
        actions.removeAllViews()
        transcript.visibility = if (surface == InputTypeRouter.Surface.VOICE) VISIBLE else GONE
        band.visibility = if (surface == InputTypeRouter.Surface.VOICE) VISIBLE else GONE
        when (surface) {
            InputTypeRouter.Surface.PASSWORD -> {
                say(context.getString(R.string.password_hint))
                addAction(scrolling(PasswordPad(context, profile) { onCommit?.invoke(it) }))
            }
            InputTypeRouter.Surface.NUMBER_PAD -> {
                // Clears whatever was spoken or shown before.
                say(null)
                addAction(scrolling(NumberPad(context, profile) { onCommit?.invoke(it) }))
            }
            InputTypeRouter.Surface.VOICE -> {
                // The setup notice takes precedence over the microphone notice; only one is
                // spoken.
                if (setupNeeded) say(context.getString(R.string.setup_needed)) else if (!micAllowed) say(context.getString(R.string.mic_needed))
                val pad = buildPicker()
                // An open symbol pad takes the place of both the picker and the primary controls.
                if (symbolPadOpen) {
                    addAction(scrolling(SymbolPad(
                        context, profile, symbolPadLetters, symbolPadUpper,
                        symbolPadWide, multiLineField, ::onSymbolKey)))
                } else if (pad != null) {
                    // While listening, the primary control sits above the pad.
                    if (listening) {
                        val cap = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                        cap.addView(primaryButton(true),
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(profile.targetDp())))
                        cap.addView(pad,
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
                        addAction(cap)
                    } else {
                        addAction(pad)
                    }
                } else if (buffer.isEmpty()) {
                    actions.addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        addView(
                            primaryButton(false),
                            LinearLayout.LayoutParams(0, dp(profile.targetDp()), 1f)
                        )
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(profile.targetDp())))
                } else { // primary control and send side by side
                    actions.addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        addView(
                            primaryButton(true),
                            LinearLayout.LayoutParams(0, dp(profile.targetDp()), 1f)
                        )
                        addView(sendButton(), LinearLayout.LayoutParams(0, dp(profile.targetDp()), 1f)
                            .apply { leftMargin = dp(8) })
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(profile.targetDp())))
                }
            }
        }
    }

}
