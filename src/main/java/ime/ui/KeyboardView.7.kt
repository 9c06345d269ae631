package ime.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import ime.buffer.TranscriptBuffer
import ime.context.CommitAction
import ime.correct.CharacterPicker
import ime.correct.FuzzyPinyin
import ime.elder.R
import ime.intent.FieldPurpose
import ime.telemetry.Metrics
import ime.text.MarkMode
import ime.text.PunctuationPolicy

class KeyboardView(context: Context) : FrameLayout(context) {

    private var onLearn: ((String) -> Unit)? = null

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    private val profile: Profile
    private val pendingPairs: LinkedHashMap<String, String>
    private val buffer: TranscriptBuffer
    private val transcript: Transcript
    private val sideSlotBox: LinearLayout
    private val sideSoundBox: LinearLayout

    private var fieldRemembers = false
    private var bufferAdopted = false
    private var imeOptions = 0
    private lateinit var sideDelete: TextView
    private lateinit var sidePunct: TextView
    private var struck: IntRange? = null
    private var insertAt: Int? = null
    private var actionsKey: Int? = null
    private val sideSlots: MutableList<TextView>
    private var pickerSlot = -1
    private var pickerForced: IntRange? = null
    private var pickerDismissed: IntRange? = null
    private var pickerSound = 0
    private var pickerSoundChosen = false
    private var sideSoundKey: String? = null
    private var autoPunctuation = false
    private var onAutoPunctuation: ((Boolean) -> Unit)? = null
    private var marksAsSpaces = false
    private var onMarksAsSpaces: ((Boolean) -> Unit)? = null
    private var onFieldPunctuation: ((MarkMode) -> Unit)? = null

    private var symbolPadOpen = false
    private var fieldMarks: MarkMode? = null

    private var onFuzzyRule: ((FuzzyPinyin.Rule) -> Unit)? = null

    private var fuzzy: FuzzyPinyin

    private var mode = Mode.IDLE
    private var purpose: FieldPurpose

    private fun paintSidebar() {
        paintSideActions()
        sidePunct.visibility = if (symbolPadOpen) GONE else VISIBLE
        val target = if (pickerIsOpen()) pickerTarget() else null
        if (target == null) {
            // Teardown runs only when slots exist, so idle repaints do not touch the views.
            if (sideSlots.isNotEmpty()) {
                sideSlotBox.removeAllViews()
                sideSoundBox.removeAllViews()
                sideSlots.clear()
                sideDelete.visibility = VISIBLE
            }
            return
        }
        val picks = picksOf(target)
        sideDelete.visibility = GONE
        sidePunct.visibility = GONE
        // Profiles with targets above 90dp get 88dp cells, all others get 60dp.
        val h = dp(if (profile.targetDp() > 90) 88 else 60)
        // Slot cells are recreated only when the slot count changes; otherwise the existing cells
        // are reused and only restyled.
        if (sideSlots.size != picks.slots.size) {
            sideSlotBox.removeAllViews()
            sideSlots.clear()
            picks.slots.forEachIndexed { i, slot ->
                val cell = sideItem(slot.original.toString(), null) {
                    pickerSlot = i
                    // Switching slot drops any sound chosen for the previous slot.
                    pickerSound = 0; pickerSoundChosen = false
                    sideSoundKey = null
                    refreshActions()
                }
                sideSlots += cell
                sideSlotBox.addView(cell, LinearLayout.LayoutParams(-1, h).apply {
                    bottomMargin = dp(8)
                })
            }
        }
        // Use the tapped slot while it is still in range, else the first slot that offers
        // alternatives, else 0. With no slots at all, getOrNull below yields null and the sound
        // column clears.
        val active = pickerSlot.takeIf { it in picks.slots.indices }
            ?: picks.slots.indexOfFirst { it.offers }.coerceAtLeast(0)
        sideSlots.forEachIndexed { i, cell ->
            rest(cell, if (i == active) Tokens.ACCENT_SOFT else Color.WHITE)
            // Unreadable slots are greyed and cannot be tapped.
            cell.setTextColor(if (picks.slots[i].readable) Color.BLACK else 0xFF4D4D4D.toInt())
            cell.isEnabled = picks.slots[i].readable
        }
        paintSideSounds(picks.slots.getOrNull(active), h)
    }

    private fun paintSideSounds(slot: CharacterPicker.Slot?, h: Int) {
        val sounds = slot?.sounds.orEmpty()
        // With one sound or none there is nothing to choose, so the sound column is emptied.
        if (sounds.size <= 1) { sideSoundBox.removeAllViews(); return }
        // Cells are rebuilt only when the list of syllables changes; a tap that just moves the
        // selection restyles the existing cells below.
        val key = sounds.joinToString("|") { it.syllable }
        if (key != sideSoundKey) {
            sideSoundKey = key
            sideSoundBox.removeAllViews()
            sideSoundBox.addView(View(context).apply { setBackgroundColor(Tokens.BORDER) },
                LinearLayout.LayoutParams(-1, dp(1)).apply {
                    topMargin = dp(4); bottomMargin = dp(12)
                })
            sounds.forEachIndexed { i, s ->
                val cell = sideItem(s.example.toString(), null) {
                    pickerSound = i; pickerSoundChosen = true
                    // The rule is reported only when it is not yet enabled, so choosing an active
                    // sound again does not notify twice.
                    s.rule?.let { if (!s.enabled) onFuzzyRule?.invoke(it) }
                    // A sound without a rule keeps the current fuzzy set unchanged.
                    setFuzzy(s.rule?.let { FuzzyPinyin(fuzzy.enabled + it) } ?: fuzzy)
                    refreshActions()
                }
                sideSoundBox.addView(cell, LinearLayout.LayoutParams(-1, h).apply {
                    bottomMargin = dp(8)
                })
            }
        }
        sounds.forEachIndexed { i, s ->
            // Child 0 is the divider line, so sound cells start at index 1.
            val cell = sideSoundBox.getChildAt(i + 1) as? TextView ?: return@forEachIndexed
            rest(cell, if (pickerSoundChosen && i == pickerSound) Tokens.ACCENT_SOFT else Color.WHITE)
            // Spans start at index 1, so only the first character of the example stays full size
            // and black; everything after it, including the newline and syllable, is shrunk to 8/9
            // and greyed.
            cell.text = SpannableString(s.example + "\n" + s.syllable).apply {
                setSpan(RelativeSizeSpan(8f / 9f), 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(0xFF262626.toInt()), 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            cell.setTextColor(Color.BLACK)
        }
    }

    private fun resetPickerSound() { pickerSound = 0; pickerSoundChosen = false; sideSoundKey = null }

    private fun replaceStruck(
        range: IntRange,
        alt: String,
        rung: Metrics.Rung = Metrics.Rung.CANDIDATE,
        keepOpen: Boolean = false,
    ) {
        // The range is inclusive, hence last + 1. Both strings are read before replace mutates the
        // buffer.
        val wrong = buffer.text().substring(range.first, range.last + 1)
        val before = buffer.text()
        // From here on the text returned by replace is used, not alt, for lengths and learning.
        val right = buffer.replace(range, alt)
        rememberUndoTo(before, context.getString(R.string.changed_to, wrong, right), right = right, wrong = wrong)
        pendingPairs[wrong] = right
        noteCorrection(wrong, right, rung)
        onLearn?.invoke(right)
        // keepOpen leaves the picker on the same range for a further choice. Clearing
        // pickerDismissed lets it show again.
        if (keepOpen) {
            struck = range
            pickerForced = range
            pickerDismissed = null
            resetPickerSound()
            transcript.markReplacing(range.first, range.last + 1)
            redraw()
            refreshActions()
        } else {
            pickerSlot = -1
            pickerForced = null
            resetPickerSound()
            // The caret goes just past the replacement. For example, replacing range 3..4 with a
            // three-character word puts it at 6, clamped to the buffer length.
            insertAt = (range.first + right.length).coerceIn(0, buffer.text().length)
            selectReplacement(range.first, right)
            // Clearing the key forces the action row to repaint.
            actionsKey = null
            redraw()
            transcript.revealSpan(range.first, range.first + right.length)
        }
    }

    private fun chip(label: String, onTap: () -> Unit) = TextView(context).apply {
        text = label; gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(18f))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextColor(Tokens.ACCENT)
        background = GradientDrawable().apply { cornerRadius = dp(12).toFloat()
            setColor(Color.WHITE); setStroke(dp(2), Tokens.ACCENT) }
        elderTap(profile) {
            // The control label is reported before the tap action runs.
            onControlTap?.invoke(label)
            onTap()
        }
    }

    private fun styledButton(
        label: String, fill: Int, pressed: Int, labelColor: Int, stroke: Int?,
        textSp: Float, animateFrom: Int? = null, onHoldStart: (() -> Unit)? = null,
        depth: Int? = null, radius: Int = 14, iconRes: Int? = null,
        onTap: () -> Unit,
    ): TextView = elderButton(
        context, profile, label, fill, depth, pressed, labelColor, stroke,
        textSp, radius, animateFrom, onHoldStart, iconRes, onTap
    )

    private fun commitLabel(): String = context.getString(
        if (bufferAdopted) R.string.commit_replace
        else when (CommitAction.of(imeOptions)) {
            CommitAction.Kind.SEND -> R.string.send
            CommitAction.Kind.GO -> R.string.commit_go
            CommitAction.Kind.SEARCH -> R.string.commit_search
            CommitAction.Kind.NEXT -> R.string.commit_next
            CommitAction.Kind.DONE -> R.string.commit_done
        }
    )

    private fun sendButton(): TextView {
        val label = commitLabel()
        val icon = when (CommitAction.of(imeOptions)) {
            CommitAction.Kind.SEND -> R.drawable.ic_send
            CommitAction.Kind.GO -> R.drawable.ic_go
            CommitAction.Kind.SEARCH -> R.drawable.ic_search
            CommitAction.Kind.NEXT, CommitAction.Kind.DONE -> R.drawable.ic_check
        }
        // While listening, the button is drawn inverted: white fill, border, no depth.
        val listening = mode == Mode.LISTENING
        return styledButton(
            label,
            if (listening) Color.WHITE else Tokens.ACCENT,
            if (listening) 0xFFE4E4E7.toInt() else 0xFF262626.toInt(),
            if (listening) 0xFF262626.toInt() else Color.WHITE,
            if (listening) Tokens.BORDER else null, 20f,
            depth = if (listening) null else Tokens.ACCENT_DEEP,
            iconRes = icon
        ) { send() }
    }

    private fun candidateChip(word: String, onTap: () -> Unit) = styledButton(
        word, Tokens.SELECT_FILL, Tokens.ACCENT_SOFT, Color.BLACK, null, 22f, radius = 12,
        onTap = onTap
    )

    /**
     * A field that remembers its mode stores and reports its own setting. A field using the
     * default changes the global punctuation and spaces flags and reports both. Any other field
     * keeps the mode locally without reporting it.
     */
    private fun rotateMarks(to: MarkMode) {
        when {
            fieldRemembers -> {
                fieldMarks = to
                onFieldPunctuation?.invoke(to)
            }
            PunctuationPolicy.fieldDefault(purpose) -> {
                autoPunctuation = to.marks
                setMarksAsSpaces(to == MarkMode.SPACES)
                onAutoPunctuation?.invoke(to.marks)
                onMarksAsSpaces?.invoke(marksAsSpaces)
            }
            else -> fieldMarks = to
        }
        say(context.getString(when (to) {
            MarkMode.MARKS -> R.string.punct_now_marks
            MarkMode.SPACES -> R.string.punct_now_spaces
            MarkMode.NONE -> R.string.punct_now_none
        }))
    }

    private fun paintPunct() {
        // This can run before the sidebar is built, in which case there is nothing to paint.
        if (!::sidePunct.isInitialized) return
        val mode = effectiveMarks()
        val on = mode.marks
        rest(sidePunct, if (on) Tokens.ACCENT else Color.WHITE)
        sidePunct.setTextColor(if (on) Color.WHITE else Tokens.ACCENT)
        val head = context.getString(R.string.punct_label)
        val state = context.getString(when (mode) {
            MarkMode.MARKS -> R.string.punct_state_marks
            MarkMode.SPACES -> R.string.punct_state_spaces
            MarkMode.NONE -> R.string.punct_state_none
        })
        sidePunct.text = SpannableString("$head\n$state").apply {
            // Adding 1 skips the newline, so the spans cover only the state line. For example, a
            // 5-character head gives 6.
            val at = head.length + 1
            setSpan(RelativeSizeSpan(8f / 9f), at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(if (on) Color.WHITE else 0xFF4D4D4D.toInt()),
                    at, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        sidePunct.contentDescription = context.getString(R.string.punct_talkback,
            context.getString(when (mode) {
                MarkMode.MARKS -> R.string.punct_marks
                MarkMode.SPACES -> R.string.punct_spaces
                MarkMode.NONE -> R.string.punct_none
            }))
    }

    /**
     * This is true only for MARKS; SPACES counts as off.
     */
    internal fun punctuationOnForTest(): Boolean = markModeForTest() == MarkMode.MARKS
}
