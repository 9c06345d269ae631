package ime.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ime.app.TtsReader
import ime.buffer.TranscriptBuffer
import ime.context.InputTypeRouter
import ime.elder.R
import kotlin.ranges.IntRange

/**
 * The keyboard view: the edit band above, with its labels and chips, and the column of side actions.
 */
@Suppress("DEPRECATION", "NAME_SHADOWING")
class KeyboardView(context: Context) : FrameLayout(context) {

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    private lateinit var buffer: TranscriptBuffer
    private lateinit var tts: TtsReader
    lateinit var currentSurface: InputTypeRouter.Surface
    private lateinit var transcript: Transcript
    private lateinit var firstRunState: String
    private lateinit var profile: Profile
    private lateinit var sideActions: LinearLayout
    private lateinit var mode: Mode
    private var listening = false
    private var holdInProgress = false

    /** A recoverable recognition failure, shown in the band. */
    private var retryMessage: String? = null

    /** A one-off note for the band, set through [say]. */
    private var transientMessage: String? = null

    /** The last recorded audio, kept so recognition can be retried. */
    private var lastAudio: ByteArray? = null
    private var autoCommitted = false

    /** Text offered for adoption into the buffer; [onAdoptAccepted] runs once it is taken. */
    private var adoptOffer: String? = null
    private var onAdoptAccepted: (() -> Unit)? = null

    /** Called with a learned word when the change that taught it is undone. */
    var onUnlearn: ((String) -> Unit)? = null
    private var onForgetCorrection: ((String) -> Unit)? = null

    /** A range remembered so [restoreSelection] can strike it again. */
    private var respeakTarget: IntRange? = null
    private var pendingSuggestions: List<String> = emptyList()

    /** Whether undo is offered as "add back". */
    private var undoAddsBack = false

    /** Pending correction pairs; undoing a correction drops its entry. */
    private val pendingPairs = linkedMapOf<String, String>()

    /** Whether the symbol pad is open. */
    private var symbolPadOpen = false

    /** Whether the symbol pad shows letters rather than symbols. */
    private var symbolPadLetters = false
    private var symbolPadUpper = false

    /** Full-width symbols on the pad. */
    private var symbolPadWide = false

    private var struck: IntRange? = null
    private var insertAt: Int? = null
    private var undo: Undo? = null
    private var sideActionKey: String? = null
    private val sideActionLabels: MutableList<String> = mutableListOf()
    private var readButton: TextView? = null
    /**
     * A value of -1 means no picker slot is selected.
     */
    private var pickerSlot = -1
    private val MIN_TARGET_W_DP: Int

    /** The struck range whose picker was closed by hand. */
    private var pickerDismissed: IntRange? = null

    /** A struck range the picker was opened for by hand. */
    private var pickerForced: IntRange? = null

    private var talkMode: TalkMode = TalkMode.HOLD

    private val band: LinearLayout = LinearLayout(context)

    private fun paintSideActions() {
        // mutableMapOf keeps insertion order, so the order the actions are added here is the order
        // the buttons appear.
        val actions = mutableMapOf<String, () -> Unit>()

        val struckHere = struck
        val u = undo
        if (symbolPadOpen) {
            val menu = actions
            // Leaving the pad resets it to symbols, but the upper-case and full-width choices
            // persist to the next opening.
            actions[context.getString(R.string.nav_back)] = {
                symbolPadOpen = false
                symbolPadLetters = false
                refreshActions()
            }
            menu[if (symbolPadLetters) "符号" else "字母"] = {
                symbolPadLetters = !symbolPadLetters
                refreshActions()
            }
            // The letters view offers a case toggle, and the symbols view offers a width toggle
            // instead.
            if (symbolPadLetters) menu[if (symbolPadUpper) "小写" else "大写"] = {
                symbolPadUpper = !symbolPadUpper
                refreshActions()
            } else menu[if (symbolPadWide) "半角" else "全角"] = {
                symbolPadWide = !symbolPadWide
                refreshActions()
            }
        } else if (pickerIsOpen()) {
            // Remembering the dismissed range keeps the picker closed for that span. Clearing
            // pickerForced and resetting the slot to -1 leaves no hand-picked state behind.
            actions[context.getString(R.string.nav_back)] = {
                val struckNow = struck; if (struckNow != null) pickerDismissed = struckNow
                pickerForced = null; pickerSlot = -1; resetPickerSound()
                refreshActions()
            }
        } else {
            // Forcing the picker for this span also clears any earlier dismissal, so the two flags
            // never both hold for the same range.
            if (struckHere != null && canPickByHand(struckHere)) actions[context.getString(R.string.pick_by_hand)] = { pickerForced = struckHere; pickerDismissed = null; refreshActions() }
            if (u != null) actions[context.getString(if (undoAddsBack) R.string.add_back else R.string.undo)] = { undoLastChange(u) }
            // Reading aloud is offered only when speech is available, there is text, and no
            // capture or recognition is running.
            if (tts.available && !buffer.isEmpty() && mode == Mode.IDLE && !listening) actions[context.getString(R.string.read_aloud)] = { readOrStop() }
        }
        val labels = actions.keys.toList()
        // The signature covers the button labels, the struck range and the undo text length. If
        // all three match the last paint, the views are left as they are, so a label-identical
        // rebuild never resets pressed state. Example: "Undo|Read aloud@2..4/12".
        val sig = labels.joinToString("|") + "@" + (struck?.toString() ?: "-") + "/" + (undo?.text?.length ?: -1)
        if (sig == sideActionKey) return
        sideActionKey = sig

        sideActionLabels.clear()
        sideActionLabels.addAll(actions.keys)
        sideActions.removeAllViews()
        val h = dp(if (profile.targetDp() > 90) 88 else 60)
        val readLabel = context.getString(R.string.read_aloud)
        readButton = null
        for ((label, act) in actions) {
            // The read button gets no press wash and is kept in readButton so it can be reached
            // after painting.
            val b = sideItem(label, null, pressWash = label != readLabel) { act() }
            if (label == readLabel) readButton = b
            rest(b, Tokens.ACCENT_SOFT)
            b.setTextColor(Color.BLACK)
            sideActions.addView(b, LinearLayout.LayoutParams(-1, h).apply { bottomMargin = dp(8) })
        }
    }

    private fun renderBand() {
        // The finally block runs fadeBandIfChanged on every exit, including each early return
        // below.
        try {
        band.removeAllViews()

        // Password fields get a single hint line and nothing else.
        if (currentSurface == InputTypeRouter.Surface.PASSWORD)
        {
            // Password fields skip ranking, chips and candidates entirely.
            refreshFeedback(); band.minimumHeight = 0
            val hint = context.getString(R.string.password_hint)
            band.addView(bandLabel(hint), LinearLayout.LayoutParams(-1, -2))
            return
        }
        if (currentSurface == InputTypeRouter.Surface.VOICE) pickerIsOpen()
        refreshFeedback()
        band.minimumHeight = 0

        fun chipParams() = LinearLayout.LayoutParams(-2, dp(profile.targetDp())).apply { leftMargin = dp(8) }
        fun TextView.roomy(): TextView { setPadding(dp(12), paddingTop, dp(12), paddingBottom); return this }
        fun beside(v: View) = band.addView(v, LinearLayout.LayoutParams(dp(108), dp(profile.targetDp())).apply { leftMargin = dp(8) })

        // The insert-here hint is only offered while idle and not listening. The result decides
        // the label and whether the adopt or retry chip appears.
        val rank = Band.rank(retryMessage, transientMessage, undo?.describe, struck != null,
                adoptOffer?.let { context.getString(R.string.adopt_offer, Band.quote(it)) },
                if (insertAt != null && mode == Mode.IDLE && !listening) context.getString(R.string.insert_here) else null)
        val label = rank.label
        speak(label, rank.note)
        if (label != null) {
            if (rank.adopt) beside(chip(context.getString(R.string.adopt_accept)) {
                // The callback is cleared before adopting, so it can run at most once. It is
                // invoked only if adopt returns true, and stays cleared even when adopt fails.
                val offer = this.adoptOffer; val go = this.onAdoptAccepted; this.onAdoptAccepted = null
                if (offer != null && adopt(offer)) go?.invoke()
            })
            if (rank.retry) beside(chip(context.getString(R.string.retry_recognition)) {
                // The retry message is cleared before transcribing. With no saved audio, the band
                // is just redrawn.
                val audio = lastAudio; retryMessage = null; if (audio != null) transcribe(audio) else renderBand()
            })
            // While a ranked label shows, no candidates or hints are added.
            return
        }

        val struckNow = struck
        if (struckNow != null) {
            if (pickerIsOpen()) {
                // Struck ranges are inclusive, so a range of 1..3 over "hello" gives "ell". A
                // range running past the text yields an empty target instead of throwing.
                val target = buffer.text().let { t -> if (struckNow.last < t.length) t.substring(struckNow.first, struckNow.last + 1) else "" }
                val hint = context.getString(R.string.picking_hint, target); band.addView(bandLabel(hint), LinearLayout.LayoutParams(0, -2, 1f)); return
            }

            // Up to two candidates for the struck span, in a row that scrolls sideways.
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            var first = true
            fun add(v: View) {
                // Only children after the first get the 4dp gap.
                val lp = LinearLayout.LayoutParams(-2, -1)
                if (!first) lp.leftMargin = dp(4)
                row.addView(v, lp)
                first = false
            }
            if (pendingSuggestions.isNotEmpty()) {
                // At most two candidates are shown, whatever the list length.
                for (w in pendingSuggestions.take(2)) {
                    val b = candidateChip(w) { replaceStruck(struckNow, w) }; padCandidate(b)
                    add(b)
                }
            }
            // With no candidates, the band is left empty.
            if (row.childCount == 0) return
            val pager = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                isHorizontalFadingEdgeEnabled = false
                addView(row, FrameLayout.LayoutParams(-2, -1))
            }
            band.addView(pager, LinearLayout.LayoutParams(-1, dp(profile.targetDp())))
            return
        }

        // Until the first-run steps are done, the band shows the next step instead of the hints.
        val fr = FirstRun.decode(firstRunState)
        // First-run steps are shown only while idle with nothing struck.
        if (!FirstRun.finished(fr.first, fr.second, fr.third) && mode == Mode.IDLE && struck == null) {
            val step = FirstRun.next(fr.first, fr.second, fr.third)
            val res = when (step) {
                FirstRun.Step.SPEAK -> R.string.first_speak
                FirstRun.Step.FIX -> R.string.first_fix
                else -> R.string.first_finish
            }
            val fallbackLabel = commitLabel()
            val text = context.getString(res, fallbackLabel)
            band.addView(bandLabel(text), LinearLayout.LayoutParams(-1, -2))
            return
        }

        if (mode == Mode.IDLE && !buffer.isEmpty() && struck == null) { }
        speak(if (mode == Mode.LISTENING) context.getString(
                    if (talkMode == TalkMode.HOLD && holdInProgress)
                        (if (autoCommitted) R.string.band_listening_hold_after_commit else R.string.band_listening_hold)
                    else (if (autoCommitted) R.string.band_listening_after_commit else R.string.band_listening))
                else if (mode == Mode.RECOGNISING) context.getString(R.string.band_recognising)
                else if (buffer.isEmpty()) context.getString(R.string.band_hint_empty)
                else context.getString(R.string.band_hint_edit, commitLabel()))
        } finally { fadeBandIfChanged() }
    }

    /** Tight side padding with the minimum target width. */
    private fun padAction(b: View) { val p = dp(4); b.setPadding(p, b.paddingTop, p, b.paddingBottom); b.minimumWidth = dp(MIN_TARGET_W_DP) }

    /** Roomier side padding and a 64dp minimum width for candidate chips. */
    private fun padCandidate(b: View) { val p = dp(12); b.setPadding(p, b.paddingTop, p, b.paddingBottom); b.minimumWidth = dp(64) }

    /** A band text line inside its own vertical scroller. */
    private fun bandLabel(text: String, note: Boolean = false): View {
        val label = TextView(context).apply {
            this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(17f)); setTextColor(if (note) 0xFF262626.toInt() else 0xFF4D4D4D.toInt()); setLineSpacing(0f, 1.5f)
        }
        val scroller = object : ScrollView(context) {
        }
        scroller.isVerticalScrollBarEnabled = false; scroller.overScrollMode = View.OVER_SCROLL_NEVER
        scroller.addView(label, FrameLayout.LayoutParams(-1, -2))
        return scroller
    }

    private fun restoreSelection() {
        // The target is cleared first, so a remembered range is restored at most once. It is only
        // struck again if it still fits the current text. markReplacing takes an exclusive end, so
        // a target of 2..4 becomes markReplacing(2, 5).
        val target = respeakTarget; respeakTarget = null; if (target != null) { val c = buffer.text(); if (target.first >= 0 && target.last < c.length && target.first <= target.last) { struck = target; transcript.markReplacing(target.first, target.last + 1) } }
    }

    /**
     * Undo restores the whole buffer from the snapshot and forgets any word or correction pair the
     * change taught. It also drops the strike, insert point and transient note.
     */
    private fun undoLastChange(u: Undo) { buffer.clear(); buffer.append(u.text); u.learned?.let { word -> onUnlearn?.invoke(word) }; u.corrected?.let { wrong -> pendingPairs.remove(wrong); onForgetCorrection?.invoke(wrong) }; transientMessage = null; undo = null; struck = null; insertAt = null; transcript.clearStrike(); redraw() }

    /** The top compound drawable of a side item, if any. */
    private fun restingIcon(v: TextView): Drawable? = v.compoundDrawables.getOrNull(1)

    /**
     * The note shows at once because the band is re-rendered here.
     */
    internal fun say(message: String) { transientMessage = message; renderBand() }

}
