package ime.ui

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import ime.asr.BiasContext
import ime.asr.SpeechLimit
import ime.buffer.TranscriptBuffer
import ime.context.InputTypeRouter
import ime.correct.CharacterPicker
import ime.correct.Complaint
import ime.correct.CorrectionLoop
import ime.correct.FuzzyPinyin
import ime.correct.Lexicon
import ime.correct.TablePhonetics
import ime.elder.R
import ime.intent.FieldPurpose
import ime.text.MarkMode
import ime.vocab.CorrectionMemory
import kotlin.math.min

/**
 * The keyboard the user sees, built entirely in code.
 */
class KeyboardView(context: Context) : FrameLayout(context) {

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    /**
     * Width in dp, for example 1080 px at density 2.75 gives about 393.
     */
    private val profile = Profiles.forWidth(context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density)
    private val column = LinearLayout(context)
    private val transcript = Transcript(context)
    private val buffer = TranscriptBuffer()
    private var fuzzy: FuzzyPinyin = FuzzyPinyin()
    private var bias: BiasContext = BiasContext()

    // Read side of the text field. Null when no field is wired.
    var fieldBefore: (() -> String)? = null
    var fieldEmpty: (() -> Boolean)? = null
    var onClearField: (() -> Unit)? = null
    private var currentSurface: InputTypeRouter.Surface? = null
    private var fieldMarks: MarkMode? = null
    var multiLineField: Boolean = false
    var onFieldPunctuation: ((MarkMode) -> Unit)? = null
    private var purpose: FieldPurpose = FieldPurpose.STRICT_STYLE

    private val sideScroll = ScrollView(context)
    private val sidebar = LinearLayout(context)
    private lateinit var sideDelete: TextView
    private val sideActions = LinearLayout(context)
    private val sideSlotBox = LinearLayout(context)
    private lateinit var sidePunct: TextView
    private val sideSoundBox = LinearLayout(context)
    private lateinit var sideSymbols: TextView
    private lateinit var sideSettings: TextView
    private lateinit var sideFeedback: TextView
    // Where the current utterance begins in the buffer.
    private var utteranceStart = 0
    // Where the current and the previous sentence begin; judgementFrom picks
    // between them.
    private var sentenceStart = 0
    private var previousSentenceStart = 0
    private var correctionTries = 0

    // Picks computed for the last target text.
    private var picksFor: Pair<String, CharacterPicker.Picks>? = null
    // Where the current correction is being worked on; together with
    // correctionTries it decides when voice has been tried enough.
    private var correctingAt: Int? = null
    private var correctedThisMessage = false
    private val attempts = CorrectionLoop.Tracker()

    // Set by beginField.
    private var fieldRemembers: Boolean = false

    fun getPurpose(): FieldPurpose = purpose

    fun setPurpose(value: FieldPurpose) {
        purpose = value
        paintPunct()
    }

    fun beginField(purpose: FieldPurpose, restarting: Boolean, remembered: MarkMode? = null, remembers: Boolean = false) {
        setPurpose(purpose)
        fieldRemembers = remembers
        when {
            // A remembered mode always wins. Without one, a restart keeps the current marks and a
            // fresh field clears them.
            remembered != null -> fieldMarks = remembered
            !restarting        -> fieldMarks = null
        }
        // The symbol pad stays open across a restart of the same field.
        if (!restarting) symbolPadOpen = false
        // Painted again because fieldMarks may have changed after setPurpose painted.
        paintPunct()
    }

    // Cleared when a new utterance is pinned.
    private var unsettledFrom: Int? = null
    // Set when a new utterance is pinned.
    private var readBackPending = false

    /** Starts a new utterance at [at]; every sentence marker restarts there. */
    private fun pinUtterance(at: Int = buffer.text().length) {
        utteranceStart = at
        intentLiteral = null
        utteranceSent = false
        readBackPending = true
        symbolPadOpen = false
        // Sampled once per utterance. With no field wired it reads as not empty.
        fieldWasEmpty = fieldEmpty?.invoke() ?: false
        sentenceStart = at
        // Both markers start at the new utterance, so judgementFrom returns this point until a
        // sentence boundary moves them.
        previousSentenceStart = at
        unsettledFrom = null
    }

    // Builds the right-hand column: delete on top, then the action row, the slot
    // and sound boxes, and the symbols, punctuation, settings and feedback buttons.
    private fun buildSidebar() {
        dp(sidebarWidthDp())
        // Taller buttons on profiles with large touch targets.
        val btnHeight = dp(if (profile.targetDp() > 90) 88 else 60)

        sidebar.setPadding(0, 0, 0, 0)
        sideDelete = holdToClear(
            sideItem(context.getString(R.string.field_delete_one), null) {},
            { deleteTap() }, { deleteHold() },
        )
        sidebar.addView(sideDelete, buildSidebarParams(btnHeight))
        sidebar.addView(sideActions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Slot box first, sound box second, between the actions and the mark buttons.
        sidebar.addView(sideSlotBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        sidebar.addView(sideSoundBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // Symbols toggles the symbol pad.
        sideSymbols = sideItem(context.getString(R.string.symbols), null) {
            symbolPadOpen = !symbolPadOpen
            Log.i("ElderKeyboard", "symbols tap open=$symbolPadOpen struck=${struck != null}")
            // Letters are always off when the pad reopens.
            if (!symbolPadOpen) symbolPadLetters = false
            refreshActions()
        }
        sidebar.addView(sideSymbols, buildSidebarParams(btnHeight))
        sidePunct = sideItem(context.getString(R.string.punct_label), null) {
            rotateMarks(effectiveMarks().next()); paintPunct()
        }
        sidebar.addView(sidePunct, buildSidebarParams(btnHeight))
        paintPunct()
        sideSettings = sideItem(context.getString(R.string.settings), null) { onOpenSettings?.invoke() }
        sideFeedback = sideItem(context.getString(R.string.feedback), null) { onFeedback?.invoke() }
        sidebar.addView(sideSettings, buildSidebarParams(btnHeight))
        sidebar.addView(sideFeedback, buildSidebarParams(btnHeight))
    }

    private fun buildSidebarParams(height: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height).apply { bottomMargin = dp(8) }

    /** Tap delete: remove what is struck, or the last spoken word from the panel. */
    private fun deleteTap() {
        val hasStruck = struck != null
        val bias = insertAt
        val bufSize = buffer.text().length
        Log.i("ElderKeyboard", "delete tap struck=$hasStruck insertAt=$bias buffer=$bufSize")
        val dead = struck
        // While a picker is showing for the struck span, a tap does not remove the struck text; it
        // falls through to deleting from the end of the panel.
        if (dead != null && pickerTarget() == null) deleteStruck(dead) else {
            if (!buffer.isEmpty()) deleteLastFromPanel() else {
                // With an empty panel the delete goes to the field, and the band is redrawn to
                // match.
                onDeleteBefore?.invoke()
                renderBand()
            }
        }
    }

    /** Hold delete: clear the panel first, then the field when the panel is empty. */
    private fun deleteHold() {
        if (!buffer.isEmpty()) {
            val deletedAllText = context.getString(R.string.deleted_all)
            // Recorded before the clear so the undo can still see the text.
            rememberUndo(deletedAllText)
            correctedThisMessage = false
            buffer.clear()
            struck = null
            insertAt = null
            transcript.clearStrike()
            redraw()
        } else if (fieldEmpty?.invoke() == false) {
            onClearField?.invoke()
            say(context.getString(R.string.field_cleared))
            refreshActions()
        }
    }

    private fun refreshFeedback() {
        val voice = currentSurface == InputTypeRouter.Surface.VOICE
        sideScroll.isVisible = voice
        sidebar.isVisible = voice
        // Reserve the sidebar's width on the right so the column is not drawn
        // underneath it.
        val params = column.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            val target = if (voice) dp(sidebarWidthDp()) else 0
            // Assigning layoutParams requests a new layout, so it is done only when the margin
            // actually changes.
            if (params.rightMargin != target) {
                params.rightMargin = target
                column.layoutParams = params
            }
        }
        // Right padding is tighter next to the sidebar.
        val target = dp(if (voice) 12 else 16)
        if (column.paddingRight != target) {
            column.setPadding(column.paddingLeft, column.paddingTop, target, column.paddingBottom)
        }
        // Feedback and settings step back the moment anything wants a decision.
        if (!voice) return
        val userActed = mode != Mode.IDLE || listening || pickerIsOpen() || symbolPadOpen
        // INVISIBLE keeps the button's space, so the buttons below do not shift when these come
        // and go.
        sideFeedback.isInvisible = !(!userActed && onFeedback != null)
        sideSettings.isInvisible = !(!userActed && onOpenSettings != null)
        // Symbols steps aside while a picker or the symbol pad is open.
        sideSymbols.isVisible = !pickerIsOpen() && !symbolPadOpen
        paintSidebar()
        paintPunct()
    }

    // The recogniser's alternative wording for spans of the buffer.
    private var modelAlternatives: Map<IntRange, String> = emptyMap()

    // What this utterance may be judged against: where the current sentence
    // begins, or for a complaint, where the previous one began.
    private fun judgementFrom(pending: String): Int {
        // maxOf keeps the judged range from reaching back before the current utterance.
        val full = maxOf(utteranceStart, sentenceStart)
        if (!Complaint.isComplaint(pending)) return full
        // A complaint is about what came before it, so judge from the previous sentence.
        return maxOf(utteranceStart, previousSentenceStart)
    }

    // Number of leading characters the two strings share.
    private fun commonPrefixLength(a: String, b: String): Int {
        // Example: "abcd" and "abxy" share 2.
        val n = min(a.length, b.length)
        var i = 0
        while (i < n && a[i] == b[i]) i++
        return i
    }

    // Counts speaking time while listening; warns near the limit and ends the
    // capture when it is reached.
    private var speechStartedAt = 0L
    private var speechClock: Runnable? = null
    private val SPEECH_TICK_MS = 250L

    private fun startSpeechClock() {
        // Clears any earlier chain so only one tick loop runs at a time.
        stopSpeechClock()
        val tick = object : Runnable {
            override fun run() {
                // Once listening ends the loop stops, because the tick is not posted again.
                if (!listening) return
                val elapsed = SystemClock.elapsedRealtime() - speechStartedAt
                when {
                    // The limit is checked before the warning, so an expired capture ends without
                    // a countdown message and without reposting.
                    SpeechLimit.expired(elapsed) -> {
                        stopCapture()
                        say(context.getString(R.string.speech_limit_reached))
                        refreshActions()
                        return
                    }
                    SpeechLimit.warning(elapsed) ->
                        say(context.getString(R.string.speech_countdown, SpeechLimit.remainingSeconds(elapsed)))
                }
                postDelayed(this, SPEECH_TICK_MS)
            }
        }
        speechClock = tick
        postDelayed(tick, SPEECH_TICK_MS)
    }

    /**
     * Backdates the start by 45 000 ms and runs one tick at once. It acts only while a clock
     * exists and listening is true.
     */
    internal fun expireSpeechForTest() { speechStartedAt = SystemClock.elapsedRealtime() - 45_000; speechClock?.run() }

    private fun stopSpeechClock() {
        speechClock?.let(::removeCallbacks); speechClock = null
    }

    // ── Buffer operations ────────────────────────────────────────────────────
    // The span a picker was explicitly opened for, and the span whose picker
    // was dismissed.
    private var pickerForced: IntRange? = null
    private var pickerDismissed: IntRange? = null

    /** The struck text the picks panel is for, or null when no picker should show. */
    private fun pickerTarget(): String? {
        val span = struck ?: return null
        if (mode == Mode.RECOGNISING) return null
        if (listening && !stackedPickerFits()) return null
        if (pickerDismissed == span) return null
        val buffer = buffer.text()
        if (span.first < 0 || span.last >= buffer.length ||
            span.first > span.last) return null
        // A picker shows only for a span that was explicitly opened with one; striking text alone
        // is not enough.
        if (pickerForced != span) return null
        return buffer.substring(span.first, span.last + 1)
    }

    // Voice is spent on a span after two tries at the same place, or when the
    // tracker has given up on the target.
    private fun voiceSpent(sel: IntRange, target: String): Boolean =
        (correctingAt == sel.first && correctionTries >= 2) || attempts.exhausted(target)

    private fun sayEscalation(sel: IntRange, was: String) {
        val spent = voiceSpent(sel, was)
        say(context.getString(if (spent) R.string.try_picking_instead else R.string.same_word_again, was))
    }

    private fun canPickByHand(sel: IntRange): Boolean {
        if (mode == Mode.RECOGNISING) return false
        if (holdInProgress) return false
        if (listening && !stackedPickerFits()) return false
        if (pickerIsOpen()) return false
        val text = buffer.text()
        if (sel.first < 0 || sel.last >= text.length || sel.first > sel.last) return false
        // Also fills the picks cache as a side effect.
        return !picksOf(text.substring(sel.first, sel.last + 1)).isEmpty()
    }

    /** Picks for [target], cached until the target text changes. */
    private fun picksOf(target: String): CharacterPicker.Picks {
        // The cache key is the target text alone, so a second call for the same text returns the
        // earlier picks even if the struck span or the alternatives changed.
        picksFor?.let { if (it.first == target) return it.second }
        val span = struck
        var rest = buffer.text()
        // The struck text is cut out so the picker sees only its surroundings; the span is
        // inclusive, so the exclusive end is last + 1.
        if (span != null && span.first >= 0 && span.last < rest.length) {
            rest = rest.removeRange(span.first, span.last + 1)
        }
        // The recogniser's own alternative for a span covering the struck one.
        val alternative = if (span != null) {
            modelAlternatives.entries
                .firstOrNull { (it.key.first <= span.first && it.key.last >= span.last) || it.key == span }
                ?.value
                ?.takeUnless { it.isBlank() || it == target }
        } else null
        val pairs = (rememberedPairs?.invoke() ?: emptyList()) +
            listOfNotNull(alternative?.let { CorrectionMemory.Pair(target, it) })
        val picks = CharacterPicker.forSpan(
            target, TablePhonetics, bias.terms, pairs,
            fuzzy = fuzzy, lexicon = Lexicon, surrounding = rest,
        )
        picksFor = target to picks
        return picks
    }

    // The span of the buffer the user has struck.
    private var struck: IntRange? = null
    private var insertAt: Int? = null       // caret / append anchor in `buffer`
    private var listening = false

    // ── Symbol pad ──────────────────────────────────────────────────────────
    /** True while the symbol pad is open. */
    private var symbolPadOpen = false
    /** Whether the symbol pad shows letters; reset when the pad closes. */
    private var symbolPadLetters = false

}
