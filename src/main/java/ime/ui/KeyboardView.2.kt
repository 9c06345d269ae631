package ime.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import ime.asr.BiasContext
import ime.buffer.TranscriptBuffer
import ime.context.CommitAction
import ime.context.InputTypeRouter
import ime.correct.CharacterPicker
import ime.correct.Complaint
import ime.correct.Escalation
import ime.correct.Fillers
import ime.correct.FuzzyPinyin
import ime.correct.Phonetics
import ime.correct.Understanding
import ime.intent.FieldPurpose
import ime.intent.SpokenAddress
import ime.telemetry.Event
import ime.telemetry.Metrics
import ime.telemetry.Telemetry
import ime.text.MarkMode
import ime.text.Punctuation
import ime.text.PunctuationPolicy
import ime.vocab.CorrectionMemory
import kotlin.concurrent.thread

class KeyboardView(context: Context) : FrameLayout(context) {
    private val buffer = TranscriptBuffer()
    private lateinit var purpose: FieldPurpose
    private lateinit var fieldMarks: MarkMode
    private lateinit var markModeInUse: MarkMode
    private val punctuationInUse: Boolean
        get() = markModeInUse.marks

    var autoPunctuation: Boolean = false
    var marksAsSpaces: Boolean = false
        set(value) {
            field = value
            paintPunct()
        }
    var onAutoPunctuation: ((Boolean) -> Unit)? = null
    var onMarksAsSpaces: ((Boolean) -> Unit)? = null
    var directOutput: Boolean = false
    var dropFinalMark: Boolean = false
    var imeOptions: Int = 0
        set(value) { field = value; refreshActions() }
    var talkMode: TalkMode
        set(value) { field = value; if (currentSurface == InputTypeRouter.Surface.VOICE) refreshActions() }
    var phonetics: Phonetics? = null
    var fuzzy: FuzzyPinyin
        set(value) {
            // Replacing with a value whose enabled flag matches is ignored. Otherwise the cached
            // character picks are dropped, because they were built under the old fuzzy setting.
            if (field.enabled == value.enabled) return
            field = value
            picksFor = null
        }
    private var events: Telemetry? = null
    private lateinit var transcript: Transcript
    private var phoneListened = false
    private lateinit var currentSurface: InputTypeRouter.Surface

    var correctedBefore: (() -> Collection<String>)? = null
        set(value) { field = value; refreshSuspects() }

    /**
     * These codes are recorded as the "stage" number on utterance events, so changing them changes
     * what logged data means.
     */
    enum class Stage(val code: Long) {
        STREAM(1), FINAL(2), SPLICE(3)
    }

    private fun noteCorrection(wrong: String, right: String, rung: Metrics.Rung) {
        correctedThisMessage = true
        // Guarded so the count of open spans never goes below zero when a correction arrives with
        // none pending.
        if (unresolvedSpans > 0) unresolvedSpans--
        correctionSpan = null
        metrics?.correctionResolved(rung)
        recordCorrection?.invoke(wrong, right, buffer.text(), rung)
        events?.record(
            Event.Kind.CORRECTION,
            strings = mapOf(Event.Field.WRONG to wrong, Event.Field.RIGHT to right,
                            Event.Field.SENTENCE to buffer.text()),
            numbers = mapOf("rung" to rung.ordinal.toLong(),
                            "tries" to correctionTries.toLong(),
                            "rank" to pickerRank.toLong()))
        // Frustration is reported only from the second attempt on, e.g. tries = 2 after one failed
        // correction.
        if (correctionTries >= 2) {
            events?.frustration(phoneListened, tries = correctionTries, said = wrong)
        }
    }

    var onForgetCorrection: ((String) -> Unit)? = null
    private var soundsUnhappy = false

    private var correctionTries = 0
    private var correctionSpan: Int? = null
    private var correctedThisMessage = false

    private var metrics: Metrics? = null
    var recordCorrection: ((String, String, String, Metrics.Rung) -> Unit)? = null
    private var picksFor: Pair<String, CharacterPicker.Picks?>? = null
    private var pickerRank = 0

    var reader: ((context: String, complaint: String, soundsUnhappy: Boolean) -> Understanding?)? = null
    private var bias: BiasContext? = null
    /**
     * transcript must be initialised before this is called, or the lateinit access throws.
     */
    fun updateBias(next: BiasContext) {
        bias = next
        transcript.setVocabulary(next.terms)
    }

    private fun onPadKey(key: String) {
        if (key == "删除") {
            // A missing callback falls through and the key does nothing.
            onDeleteBefore?.let { it(); return }
        } else if (key == "确定") {
            val what = CommitAction.of(imeOptions)
            // The low byte of imeOptions holds the editor's action id. If the field asks for no
            // real action, DONE is sent instead.
            onEditorAction?.let { it(if (CommitAction.performs(what)) imeOptions and 0xFF else EditorInfo.IME_ACTION_DONE); return }
        } else {
            onCommit?.invoke(key)
        }
    }

    internal fun settleSuggestionsForTest() {
        suggestionsSettled = true
        refreshActions()
    }

    private fun rememberUndo(
        describe: String,
        learned: String? = null,
        corrected: String? = null,
    ) {
        undo = Undo(buffer.text(), describe, learned, corrected)
        // A plain snapshot of the buffer never adds text back on undo.
        undoAddsBack = false
    }

    private fun rememberUndoTo(
        text: String,
        describe: String,
        addBack: Boolean = false,
        learned: String? = null,
        corrected: String? = null,
    ) {
        undo = Undo(text, describe, learned, corrected)
        undoAddsBack = addBack
    }

    private fun effectiveMarks(): MarkMode =
        PunctuationPolicy.mode(autoPunctuation, marksAsSpaces, purpose, fieldMarks)

    private fun withoutMarks(text: String): String =
        if (markModeInUse == MarkMode.SPACES) Punctuation.spaces(text)
        else Punctuation.strip(text)

    private fun punctuate(raw: String): String =
        if (punctuationInUse) Punctuation.localise(raw)
        else withoutMarks(raw)

    private fun noteComplaint(kept: Complaint.Kept) {
        if (kept.changed) {
            events?.frustration(phoneListened, corrected = true, said = kept.dropped)
        }
    }

    private fun asMessage(raw: String, stage: Stage = Stage.STREAM, replaced: String? = null): Complaint.Kept {
        val punct = Punctuation.localise(raw)
        val cleaned = Fillers.trimLead(Fillers.trimTail(punct))
        // When corrections is unset or returns null, the cleaned text is used unchanged and
        // nothing counts as applied.
        val (learned, applied) = corrections?.invoke(cleaned) ?: (cleaned to emptyList())
        if (applied.isNotEmpty()) {
            lastAutoCorrections = applied
            // The uncorrected text is stored in the same mark style as the shown text, so the two
            // can be swapped directly.
            Complaint.split(cleaned, phonetics).let { kept -> lastUncorrected = if (punctuationInUse) kept.text else withoutMarks(kept.text) }
        }
        var kept = Complaint.split(learned, phonetics)
        // Marks are removed only after splitting, because the split works on punctuated text.
        if (!punctuationInUse) kept = kept.copy(text = withoutMarks(kept.text))
        SpokenAddress.joinSpelled(kept.text)?.let { kept = kept.copy(text = it) }
        noteComplaint(kept)
        events?.record(
            Event.Kind.UTTERANCE,
            strings = buildMap {
                put(Event.Field.RAW, raw)
                // SHOWN is recorded only when the displayed text differs from what was heard.
                if (kept.text != raw) put(Event.Field.SHOWN, kept.text)
                if (replaced != null) put(Event.Field.WRONG, replaced)
            },
            numbers = mapOf(
                "rawChars" to raw.length.toLong(),
                "keptChars" to kept.text.length.toLong(),
                "droppedChars" to kept.dropped.length.toLong(),
                "punctuation" to if (punctuationInUse) 1L else 0L,
                "stage" to stage.code,
                "phone" to if (phoneListened) 1L else 0L,
            ),
        )
        return kept
    }

    private var simulateOffline: Boolean = false

    private fun onlineNow(): Boolean {
        if (simulateOffline) return false
        // With no connectivity service the device is treated as online. With no active network it
        // is treated as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun askReader(raw: String) {
        val reader = reader ?: return
        val sentence = buffer.text()
        // The later of the two starts is used, clamped to the buffer, because either may point
        // past text that has since been deleted.
        val start = maxOf(utteranceStart, sentenceStart).coerceIn(0, sentence.length)
        val utterance = sentence.drop(judgementFrom(sentence.substring(start)).coerceIn(0, sentence.length))
        if (utterance.isBlank()) return
        val corrected = corrections?.invoke(punctuate(utterance))?.first ?: utterance
        val tail = sentence.substring(start)
        // The complaint test looks at the whole tail from start, while the escalation text above
        // is only the judged utterance.
        val changed = Complaint.split(corrections?.invoke(punctuate(tail))?.first ?: tail, phonetics).changed
        val gate = Escalation.of(corrected,
            complained = changed,
            online = onlineNow(), soundsUnhappy = soundsUnhappy)
        if (!gate.escalate) return
        // The text as it is now is captured, so the answer is applied against what the reader
        // actually saw.
        val before = buffer.text()
        // The generation is taken before the reader runs so a later utterance can invalidate this
        // answer.
        val raised = asrGeneration
        // The reader runs off the UI thread. Its result is handed back through post so buffer
        // changes happen on the UI thread.
        thread(name = "elder-ime-reader") {
            val out = reader(before, corrected, soundsUnhappy)
            // The answer is dropped if newer speech arrived while the reader was working.
            post { if (raised == asrGeneration && out != null) applyUnderstanding(out, before) }
        }
    }

    internal fun applyUnderstandingForTest(out: Understanding) {
        applyUnderstanding(out, buffer.text())
    }

    private var utteranceStart = 0

    private var lastAutoCorrections: List<String>? = null
    private var lastUncorrected: String? = null
    var corrections: ((String) -> Pair<String, List<String>>?)? = null
    var rememberedPairs: (() -> List<CorrectionMemory.Pair>)? = null
    private var undo: Undo? = null
    private var undoAddsBack = false
    private var sentenceStart = 0
    var setupNeeded = false
    private var micAllowed: Boolean = false
    var onDeleteBefore: (() -> Unit)? = null
    var onEditorAction: ((Int) -> Unit)? = null
    var onCommit: ((String) -> Unit)? = null
    private var suggestionsSettled: Boolean = false
    private var unresolvedSpans = 0
    private var asrGeneration = 0

}
