/*
 * Runs a voice input panel: a transcript of dictated text, a band for hints and candidates, an
 * action zone holding the mic, send or a pad, and a side column of buttons. toggleListening starts
 * capture and a live recogniser, whose posted hypotheses and settled text pass through
 * renderPreview and commitSettled. The capture result goes through onCaptured and transcribe to
 * upgradeTo or onTranscribed, and then to applyText. Every path edits the shared TranscriptBuffer
 * along with the struck span, insert point and respeak target. Background work posts back and is
 * dropped once asrGeneration or captureGeneration has moved on, and each state change ends in
 * redraw.
 */
package ime.ui

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import ime.app.AudioCapture
import ime.app.Capture
import ime.app.LiveAsr
import ime.app.TtsReader
import ime.app.VolcStreamingAsr
import ime.asr.AsrClient
import ime.asr.AsrResult
import ime.asr.BiasContext
import ime.asr.SpeechLimit
import ime.asr.Upgrade
import ime.buffer.TranscriptBuffer
import ime.context.CommitAction
import ime.context.InputTypeRouter
import ime.context.VoiceGuard
import ime.correct.CharacterNaming
import ime.correct.CharacterPicker
import ime.correct.Complaint
import ime.correct.CorrectionLoop
import ime.correct.Escalation
import ime.correct.Fillers
import ime.correct.FuzzyPinyin
import ime.correct.Lexicon
import ime.correct.Phonetics
import ime.correct.Restatement
import ime.correct.SpokenEdit
import ime.correct.SpokenKey
import ime.correct.SpokenLetters
import ime.correct.Suggestions
import ime.correct.Suspect
import ime.correct.TablePhonetics
import ime.correct.Tidy
import ime.correct.Understanding
import ime.correct.WordRanker
import ime.elder.R
import ime.intent.FieldPurpose
import ime.intent.IntentRewriter
import ime.intent.SendPhrase
import ime.intent.SpokenAddress
import ime.telemetry.AbArm
import ime.telemetry.Event
import ime.telemetry.Metrics
import ime.telemetry.Telemetry
import ime.text.ChangeSummary
import ime.text.EnglishCase
import ime.text.Fragment
import ime.text.MarkMode
import ime.text.Punctuation
import ime.text.PunctuationPolicy
import ime.text.ReadingCompare
import ime.vocab.CorrectionMemory
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * The input panel: transcript, suggestion band and action zone in one column,
 * with a scrolling sidebar in the column's right margin.
 */
@Suppress("DEPRECATION", "NAME_SHADOWING")
class KeyboardView(
    context: Context,
    private val profile: Profile,
    private val asr: AsrClient?,
    private val streaming: LiveAsr?,
    private val suggest: Suggestions?,
    private val edits: SpokenEdit?,
    private val tidy: Tidy?,
    bias: BiasContext,
    buffer: TranscriptBuffer,
    private val guard: VoiceGuard,
    private val capture: Capture = AudioCapture(context),
) : FrameLayout(context) {

    /** A vertical box whose height is capped at [budget] when one is set. */
    private inner class ActionZone : LinearLayout(this@KeyboardView.context) {
        /**
         * Zero leaves the height spec untouched. KeyboardView.onMeasure resets it to 0 before
         * measuring the column, then sets it to the panel height left after fixedHeight, never
         * below 0.
         */
        var budget = 0

        /**
         * With a budget, the incoming spec is replaced by AT_MOST budget, so children may come out
         * smaller but never taller: a 600 px budget under an EXACTLY 900 spec measures the zone at
         * 600 px or less.
         */
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            val budget = this.budget
            super.onMeasure(
                widthSpec,
                if (budget > 0) MeasureSpec.makeMeasureSpec(budget, MeasureSpec.AT_MOST) else heightSpec,
            )
        }
    }

    /**
     * HOLD_TO_CLEAR_MS is how long holdToClear waits before its hold action fires, and
     * sidebarWidthDp picks SIDEBAR_DP or SIDEBAR_TREMOR_DP from the profile's target size.
     */
    companion object {
        const val FAB_DP = 40
        const val HEIGHT_ANIMATION = true
        const val HEIGHT_STEP_DP = 8
        const val HOLD_TO_CLEAR_MS = 700L
        const val INSTRUMENT = "instrument"
        const val PAD_CONFIRM = "\u786e\u5b9a"
        const val PAD_DELETE = "\u5220\u9664"
        const val SIDEBAR_DP = 72
        const val SIDEBAR_TREMOR_DP = 88
        const val STATE_DP = 34
        const val UNDO_W_DP = 108
    }

    /**
     * The ordinal is packed at shift 3 of the showActionsFor key, so IDLE, LISTENING and
     * RECOGNISING add 0, 8 and 16; an ordinal of 4 or more would reach bit 32, which already marks
     * the open symbol pad.
     */
    private enum class Mode {
        IDLE,
        LISTENING,
        RECOGNISING,
    }

    /**
     * The code is written as the stage field of each UTTERANCE event by asMessage. Streaming and
     * early landings use STREAM, upgradeTo and plain file-pass landings use FINAL, and landings
     * into an insert point or respeak target use SPLICE.
     */
    enum class Stage(val code: Long) {
        STREAM(1), FINAL(2), SPLICE(3)
    }

    /** A vertical scroller that leaves moves shorter than the touch slop to the key underneath. */
    private class PadScroller(ctx: Context, private val slopPx: Int) : ScrollView(ctx) {
        /**
         * Y of the last ACTION_DOWN, the origin each later move is measured against.
         */
        private var downY = 0f
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = ev.y
                // A move within the slop stays with the pressed key.
                MotionEvent.ACTION_MOVE ->
                    if (Math.abs(ev.y - downY) < slopPx) return false
            }
            // A move of the slop or more, and every other action, is left to ScrollView's own
            // decision, which can take the gesture from the key once it scrolls.
            return super.onInterceptTouchEvent(ev)
        }
    }

    /**
     * One undo step. text is the whole buffer to restore, not a diff, and describe is the band
     * line naming the change. learned is a word handed to onUnlearn, and corrected is a wrong word
     * whose pending pair is forgotten when the step is taken.
     */
    private data class Undo(
        val text: String,
        val describe: String,
        val learned: String? = null,
        val corrected: String? = null,
    )

    /**
     * The primary button's appearance for one state, built by primaryLook. fill and fillDeep form
     * the background gradient, or fill alone when fillDeep is null. ink colours the label and
     * icon, border is an optional stroke colour, and pressedFill shows under the finger.
     */
    private class PrimaryLook(
        val label: String,
        val fill: Int,
        val ink: Int,
        val border: Int?,
        val fillDeep: Int?,
        val icon: Int? = null,
        val pressedFill: Int = 0xFFE4E4E7.toInt(),
    )

    /**
     * Reads the mark mode captured when listening starts and at each settled result, not the live
     * setting, so a mark change made mid-utterance reaches the text only at the next settle.
     */
    private val punctuationInUse: Boolean
        get() = markModeInUse.marks

    /**
     * Feeds effectiveMarks through PunctuationPolicy.mode; rotateMarks writes it only for fields
     * whose purpose takes the policy default.
     */
    var autoPunctuation: Boolean = true
    /**
     * rotateMarks sets this together with autoPunctuation, and the setter repaints the side
     * punctuation key to match.
     */
    var marksAsSpaces: Boolean = false
        set(value) {
            field = value
            paintPunct()
        }
    var onAutoPunctuation: ((Boolean) -> Unit)? = null
    var onMarksAsSpaces: ((Boolean) -> Unit)? = null
    /**
     * When true, maybeDirectSend writes the buffer into the field after each landing, and
     * readBackNow strips a send phrase before reading.
     */
    var directOutput: Boolean = false
    /**
     * Honoured by send only for MESSAGE fields, where Punctuation.dropFinalMark trims the
     * committed text.
     */
    var dropFinalMark: Boolean = false
    /**
     * CommitAction.of reads these options for the send label, icon and action. The setter rebuilds
     * the action row so the send button follows.
     */
    var imeOptions: Int = 0
        set(value) { field = value; refreshActions() }
    /**
     * In HOLD mode the idle primary button starts listening on press and stops on release. The
     * setter rebuilds only while the voice surface is showing.
     */
    var talkMode: TalkMode = TalkMode.DEFAULT
        set(value) { field = value; if (currentSurface == InputTypeRouter.Surface.VOICE) refreshActions() }
    var phonetics: Phonetics? = null
    /**
     * A value with the same enabled rules as the current one is ignored. Any real change clears
     * the picksFor cache, so the next picksOf builds picks with the new rules.
     */
    var fuzzy: FuzzyPinyin = FuzzyPinyin()
        set(value) {
            if (field.enabled == value.enabled) return
            field = value
            picksFor = null
        }

    /**
     * Words corrected before, which refreshSuspects marks as suspects; the setter reruns it at
     * once.
     */
    var correctedBefore: (() -> Collection<String>)? = null
        set(value) { field = value; refreshSuspects() }

    var onForgetCorrection: ((String) -> Unit)? = null
    /**
     * Called by noteCorrection with the wrong text, the right text, the whole buffer after the
     * change, and the rung that made it.
     */
    var recordCorrection: ((String, String, String, Metrics.Rung) -> Unit)? = null
    /**
     * Run on a background thread by askReader with the buffer text, the corrected utterance and
     * whether the voice sounded unhappy; a non-null answer goes to applyUnderstanding.
     */
    var reader: ((context: String, complaint: String, soundsUnhappy: Boolean) -> Understanding?)? = null
    /**
     * Maps text to its corrected form plus the list of corrections applied. asMessage treats a
     * null answer as the text unchanged, with nothing applied.
     */
    var corrections: ((String) -> Pair<String, List<String>>?)? = null
    /**
     * Remembered wrong-right pairs that picksOf passes to CharacterPicker alongside the
     * recogniser's own alternative.
     */
    var rememberedPairs: (() -> List<CorrectionMemory.Pair>)? = null

    /**
     * The on-phone recogniser. transcribe uses it when offline, when forced, in the PHONE arm, or
     * after a network failure of the main client, and shadowCompare runs it against the cloud
     * reading.
     */
    var offline: AsrClient? = null
    /**
     * When set, toggleListening starts no live recogniser, so text arrives only from the file pass
     * in transcribe.
     */
    var noStreaming = false
    /**
     * Makes onlineNow report offline whatever the network says.
     */
    var simulateOffline = false

    /**
     * Puts the recogniser's name and latency into the band as a transient message after each
     * landing.
     */
    var showAsrSource = false
        set(value) {
            field = value
            refreshFeedback()
        }

    var onOpenSettings: (() -> Unit)? = null
        set(value) {
            field = value
            refreshFeedback()
        }

    var onFeedback: (() -> Unit)? = null
        set(value) {
            field = value
            refreshFeedback()
        }

    /**
     * Enables readBackNow, which reads each landed utterance aloud once.
     */
    var readBack = false
    /**
     * Live recogniser on the phone. toggleListening chooses it when offline or forced offline with
     * a phone client, or in the PHONE arm when both phone clients exist.
     */
    var offlineLive: LiveAsr? = null
    /**
     * Prefers the phone recogniser for live and file passes, skips preconnecting the stream, and
     * turns off shadow comparison.
     */
    var forceOfflineAsr = false
    @Volatile
    var abArm: AbArm = AbArm.CLOUD

    // Read side of the text field. Null when no field is wired.
    var fieldBefore: (() -> String)? = null
    /**
     * pinUtterance polls this to remember whether the field started empty, treating null as not
     * empty. deleteHold clears the field only when it answers false.
     */
    var fieldEmpty: (() -> Boolean)? = null
    var onClearField: (() -> Unit)? = null
    /**
     * Lets a spoken newline insert a line break in applyText, and is passed to SymbolPad.
     */
    var multiLineField: Boolean = false
    /**
     * Told the new mode when the field remembers its own punctuation choice.
     */
    var onFieldPunctuation: ((MarkMode) -> Unit)? = null

    /** Receives text to commit straight to the field. */
    var onCommit: ((String) -> Unit)? = null
    /** Deletes before the field's caret when the panel holds no text. */
    var onDeleteBefore: (() -> Unit)? = null

    /** True while onboarding has not finished — the main mode cannot listen yet. */
    var setupNeeded: Boolean = false
        set(value) {
            field = value
            if (currentSurface == InputTypeRouter.Surface.VOICE) showSurface(InputTypeRouter.Surface.VOICE, micAllowed = true)
        }

    /**
     * Reorders the picker's words on a background thread; without it the picks keep
     * CharacterPicker's order.
     */
    var wordRanker: WordRanker? = null
    var onFuzzyRule: ((FuzzyPinyin.Rule) -> Unit)? = null

    private lateinit var sideDelete: TextView
    private lateinit var sidePunct: TextView
    private lateinit var sideSymbols: TextView
    private lateinit var sideSettings: TextView
    private lateinit var sideFeedback: TextView

    internal val bufferForTest: TranscriptBuffer get() = buffer
    /** True while adopted text is in the panel. */
    val holdsAdoptedText: Boolean get() = bufferAdopted && !buffer.isEmpty()

    private var PUNCT_W_DP = 0
    /**
     * Last packed key from showActionsFor. Null forces the next call to rebuild, which
     * refreshActions and replaceStruck rely on.
     */
    private var actionsKey: Int? = null
    /**
     * Recogniser that the capture callback feeds audio chunks to, and that is stopped when the
     * capture result arrives; null when noStreaming is set.
     */
    private var activeStreamer: LiveAsr? = null
    private var asrSource: String? = null
    /**
     * True when commitBeforeNewUtterance sent the previous text before this listen. It switches
     * the listening band wording and is recorded with each COMMIT.
     */
    private var autoCommitted = false
    /**
     * Elapsed-realtime start of the wait for a final result, set by transcribe. onTranscribed
     * reports the wait to metrics once and clears it.
     */
    private var awaitingFinalMs: Long? = null
    /**
     * True after adopt seeded the buffer from the field. The send label then says replace; send
     * skips metrics, pair learning and the recent-context list; and neither auto nor direct
     * sending happens.
     */
    private var bufferAdopted = false
    /**
     * Buffer span where the latest rewrite differed from what was shown, fed to Suspect.spans.
     * refreshSuspects drops it once it no longer fits the text.
     */
    private var changedSpan: IntRange? = null
    /**
     * Length of streamed text the recogniser confirmed while more followed. Upgrade.mayReplace
     * checks it before a final result or reader verdict may rewrite.
     */
    private var confirmedChars = 0
    private var correctedThisMessage = false
    /**
     * Start of the span being respoken, with the number of respeaks there in correctionTries;
     * voiceSpent gives up on voice after two tries at one place.
     */
    private var correctingAt: Int? = null
    /**
     * Start of the strike already counted in unresolvedSpans, so striking the same start again is
     * not counted twice; noteCorrection clears it.
     */
    private var correctionSpan: Int? = null
    private var correctionTries = 0
    /**
     * Per-field mark mode; null leaves the choice to the automatic settings in effectiveMarks.
     */
    private var fieldMarks: MarkMode? = null
    private var fieldRemembers = false
    /**
     * Whether the field was empty when the utterance began. maybeDirectSend performs the field's
     * action only then, or after a spoken send phrase.
     */
    private var fieldWasEmpty = false
    /**
     * Elapsed-realtime stamps of the first speech level, the first recognised text and the first
     * drawn text, used in the PERF event; 0 means not yet.
     */
    private var firstShownAt = 0L
    private var firstSoundAt = 0L
    private var firstTextAt = 0L
    /**
     * Telemetry id of the first utterance in the message being built, valid only while
     * firstUtteranceSession matches the telemetry session.
     */
    private var firstUtteranceOfMessage = 0L
    /**
     * Height animation state for easedHeight: the start time (0 when no animation runs), the start
     * height and the target height, in pixels.
     */
    private var heightAt = 0L
    private var heightFrom = 0
    private var heightTo = 0
    /**
     * Largest height wanted so far within heldShape; onMeasure never returns less while the shape
     * stays the same.
     */
    private var heldHeight = 0
    /**
     * True while a HOLD-mode press is down. refreshActions, showActionsFor and showSurface then
     * only restyle the primary button, so the pressed view that owns the gesture is not replaced.
     */
    private var holdInProgress = false
    /**
     * Buffer index where the next utterance is inserted instead of appended. redraw drops it when
     * it falls outside the text or the text is empty.
     */
    private var insertAt: Int? = null
    /**
     * The spoken text kept aside when applyIntent replaced the buffer with a rewrite;
     * commitSettled puts it back if the buffer still equals intentResult.
     */
    private var intentLiteral: String? = null
    /**
     * Set when commitSettled restored an intent literal, so onSettled reapplies the intent once
     * without another undo step.
     */
    private var intentRestored = false
    /**
     * Audio of the last file pass, kept for the retry chip and the network watch.
     */
    private var lastAudio: ByteArray? = null
    /**
     * Text-and-visibility signature of the band last animated in by fadeBandIfChanged.
     */
    private var lastBandKey: String? = null
    private var lastPrimaryInk: Int? = null
    private var lastSentenceEndMs = 0
    private var listening = false
    var metrics: Metrics? = null
    /**
     * True when the phone answered the latest file pass with text; onTranscribed then shows the
     * offline note if still offline.
     */
    private var offlineAnswered = false
    /**
     * The registered network callback, non-null exactly while a retry waits for connectivity.
     */
    private var offlineWatch: ConnectivityManager.NetworkCallback? = null
    /**
     * Runs after the user accepts the adoption offer and adopt succeeds. It is cleared before
     * adopt, so a second tap cannot run it again.
     */
    private var onAdoptAccepted: (() -> Unit)? = null
    var onLearn: ((String) -> Unit)? = null
    /**
     * Another recogniser's reading passed to Suspect.spans; each settle and each upgrade resets it
     * to null.
     */
    private var otherReading: String? = null
    /**
     * Whether the current utterance was heard by the phone recogniser. It tags telemetry, the
     * ASR-source text and shadow comparisons.
     */
    private var phoneListened = false
    /**
     * pickerTarget opens the picker only for a span equal to pickerForced and not equal to
     * pickerDismissed. So the picker shows after pick-by-hand or a kept-open letter pick, and
     * stays shut after back.
     */
    private var pickerDismissed: IntRange? = null
    private var pickerForced: IntRange? = null
    /**
     * Index of the chosen sound in the active slot and whether the user chose it; resetPickerSound
     * returns both to 0 and false.
     */
    private var pickerSound = 0
    private var pickerSoundChosen = false
    /**
     * Cache of the last target text and its picks, cleared when the fuzzy rules change.
     */
    private var picksFor: Pair<String, CharacterPicker.Picks>? = null
    /**
     * Start of the sentence before sentenceStart; judgementFrom uses it when the new words are a
     * complaint about that sentence.
     */
    private var previousSentenceStart = 0
    private var primaryView: TextView? = null
    /**
     * Set at each new utterance and cleared once readBackNow reads it, so an utterance is read
     * back at most once.
     */
    private var readBackPending = false
    /**
     * The read-aloud side button, if shown; touches on it do not stop reading.
     */
    private var readButton: TextView? = null
    /**
     * Span the next landing replaces. toggleListening moves struck here, and pendingTarget clears
     * it once it no longer fits the buffer.
     */
    private var respeakTarget: IntRange? = null
    /**
     * Message for a recoverable recognition failure. While it is set, the band offers retry and
     * maybeDirectSend holds back.
     */
    private var retryMessage: String? = null
    /**
     * Buffer index where the current sentence begins; commitSettled moves it to where each settled
     * piece lands.
     */
    private var sentenceStart = 0
    /**
     * Index where streamed text was put down ahead of the final result. upgradeTo rewrites from
     * here, and redraw keeps the text from here volatile.
     */
    private var settlingFrom: Int? = null
    /**
     * Height last returned by easedHeight; it is 0 after snapHeight, so the next measure jumps
     * straight to its target.
     */
    private var shownHeight = 0
    /**
     * Highest volatile start shown so far, so the volatile part of the transcript does not move
     * backwards while text settles.
     */
    private var shownSettled = 0
    /**
     * Signatures of the side actions and sound cells last built, so unchanged rows are not
     * rebuilt.
     */
    private var sideActionKey: String? = null
    private var sideSoundKey: String? = null
    /**
     * Latest tone verdict from the live recogniser, passed to the reader and the escalation gate.
     */
    private var soundsUnhappy = false
    /**
     * The pending tick of the speech time limit, removed by stopSpeechClock.
     */
    private var speechClock: Runnable? = null
    private var speechStartedAt = 0L
    /**
     * Set when a splice landed from the file pass. The next settled text from the live recogniser
     * is then recorded as committed without landing a second copy.
     */
    private var spliceLanded = false
    /**
     * Leading hypothesis characters treated as stable; only the rest is shown as volatile. It
     * never exceeds the hypothesis length.
     */
    private var stableChars = 0
    /**
     * Elapsed-realtime moment the capture result arrived, used for the latency shown with
     * showAsrSource.
     */
    private var stoppedAt = 0L
    /**
     * The span the user struck; candidates, the picker and deletion act on it.
     */
    private var struck: IntRange? = null
    /**
     * True once the suggestion thread has answered for the current strike.
     */
    private var suggestionsSettled = false
    /**
     * Symbol pad state: open, letters rather than symbols, upper case, and full width. Each change
     * rebuilds the pad through refreshActions.
     */
    private var symbolPadLetters = false
    private var symbolPadOpen = false
    private var symbolPadUpper = false
    /**
     * One-off band message set by say, cleared by a new strike or listen.
     */
    private var transientMessage: String? = null
    /**
     * The single undo step on offer. Each change replaces it, and listening or sending removes it.
     */
    private var undo: Undo? = null
    /**
     * True when the undo step restores dropped words, so its side button reads add back.
     */
    private var undoAddsBack = false
    /**
     * Strikes opened and not yet resolved by a correction, reported when the session ends or a
     * message is sent.
     */
    private var unresolvedSpans = 0
    /**
     * Start of streamed text appended ahead of settling; commitSettled replaces from here with the
     * settled words.
     */
    private var unsettledFrom: Int? = null
    /**
     * Buffer text right after the last landing; upgradeTo rewrites only while the buffer still
     * equals it.
     */
    private var upgradeBaseline: String? = null
    /**
     * Set once send runs, so a late settled result arriving after listening ended is ignored.
     */
    private var utteranceSent = false
    /**
     * Buffer index where the current utterance began; intent rewrites and read-back work on the
     * text after it.
     */
    private var utteranceStart = 0

    private val column = LinearLayout(context)

    /**
     * Encoded progress of the first-run steps, decoded and re-encoded by FirstRun. Each write
     * redraws so the band's step hint follows.
     */
    var firstRunState: String = "111"
        set(value) {
            field = value
            redraw()
        }
    /**
     * Index of the word taken from the picker, recorded as the correction's rank; -1 at all other
     * times.
     */
    private var pickerRank = -1

    /**
     * Replaced by updateBias and read at each recognition start, so a new context reaches the next
     * utterance.
     */
    private var bias: BiasContext = bias

    private val buffer: TranscriptBuffer = buffer
    /**
     * Candidates the suggester found for the struck span; renderBand shows the first two.
     */
    private var pendingSuggestions: List<String> = emptyList()

    var onEditorAction: ((Int) -> Unit)? = null
    /**
     * Which pad is showing; most voice-only work checks it first.
     */
    private var currentSurface: InputTypeRouter.Surface = InputTypeRouter.Surface.VOICE

    /**
     * The lambda handed to TtsReader marks the phone as heard, notes a finger event and clears the
     * reading highlight. onRange highlights each range the reader reports.
     */
    private val tts: TtsReader = TtsReader(context) { phoneListened = true; events?.finger(); transcript.setReading(null) }.also {
        it.onRange = { range -> transcript.setReading(range) }
    }

    /**
     * Wrong-to-right pairs made in this message, in insertion order. send hands on only those
     * whose right text is in the sent message, and an undo removes its own pair.
     */
    private val pendingPairs = LinkedHashMap<String, String>()
    /**
     * Spans where the shadow recogniser read differently, in buffer coordinates, and each span's
     * alternative text for picksOf.
     */
    private var modelSpans: List<IntRange> = emptyList()
    private var modelAlternatives: Map<IntRange, String> = emptyMap()
    /**
     * Field text offered for adoption, shown in the band until accepted or withdrawn.
     */
    private var adoptOffer: String? = null

    /**
     * Bumped whenever pending recognition work must be ignored. Posted file-pass, reader and
     * network-retry results check it and do nothing once it has moved.
     */
    private var asrGeneration = 0
    /**
     * Bumped at each capture start; a capture result carrying an older number is dropped.
     */
    private var captureGeneration = 0
    var onRemember: ((before: String, after: String) -> Unit)? = null
    var onUnlearn: ((String) -> Unit)? = null

    /** Setting it also routes control taps to [Telemetry.record], or stops routing them when null. */
    var events: Telemetry? = null
        set(value) {
            field = value
            // The phone flag is read at tap time, so it reflects the recogniser of the latest
            // utterance.
            onControlTap =
                value?.let { telemetry ->
                    { control: String ->
                        telemetry.record(
                            Event.Kind.UI,
                            mapOf(Event.Field.CONTROL to control),
                            mapOf("phone" to if (phoneListened) 1L else 0L),
                        )
                    }
                }
        }

    var onFirstRunProgress: ((String) -> Unit)? = null

    private val transcript = Transcript(context, profile)
    private val status = TextView(context)
    /**
     * The action zone, whose height budget onMeasure sets on each pass.
     */
    private val actions = ActionZone()
    private val band = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Telemetry session in which firstUtteranceOfMessage was taken; -1 before any utterance.
     */
    private var firstUtteranceSession = -1L
    /**
     * Mark mode captured from effectiveMarks at listening start and at each settle, and read by
     * punctuate and withoutMarks.
     */
    private var markModeInUse = MarkMode.MARKS
    /**
     * Corrections asMessage applied to the latest text, and that text before them;
     * offerUndoForAutoCorrections uses both to offer the uncorrected form.
     */
    private var lastAutoCorrections: List<String> = emptyList()
    private var lastUncorrected = ""
    /**
     * Live hypothesis with the already-committed settled prefix removed; previousHypothesis holds
     * the one before, for counting stable characters.
     */
    private var hypothesis = ""
    private var previousHypothesis = ""
    /**
     * Last settled string from the live recogniser, and below it the part of that text already
     * landed in the buffer for this utterance.
     */
    private var lastSettled = ""
    private var settledCommitted = ""
    /**
     * The text applyIntent wrote over the buffer; commitSettled compares against it before
     * restoring intentLiteral.
     */
    private var intentResult: String? = null
    private var symbolPadWide = false
    /**
     * asrGeneration when the network watch began; a retry after reconnection runs only if it still
     * matches.
     */
    private var offlineFor = -1

    private val sideScroll = ScrollView(context).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        clipToPadding = false
    }
    private val sidebar = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }
    private val sideSlotBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val sideSoundBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * One cell per picker slot, in slot order; an empty list means the slot column is not built.
     */
    private val sideSlots: MutableList<TextView> = ArrayList()
    /**
     * Each side button's resting fill, read by its press handler to restore it; weak keys let
     * removed buttons be collected.
     */
    private val sideResting = WeakHashMap<View, Int>()
    private val sideActions = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutTransition = LayoutTransition().apply {
            setDuration(200)
            setStartDelay(LayoutTransition.APPEARING, 0)
            setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
            setStartDelay(LayoutTransition.DISAPPEARING, 0)
            setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
            setAnimateParentHierarchy(false)
        }
    }
    /**
     * Labels of the side actions last built, in map order.
     */
    private val sideActionLabels: MutableList<String> = ArrayList()
    private var partial = ""
    private var mode = Mode.IDLE
    private var lastPrimaryFill = -1
    /**
     * Whether the mic may be used; toggleListening does nothing when false.
     */
    private var micAllowed = true
    private var purpose = FieldPurpose.MESSAGE
    /**
     * Per-target correction attempts. Exhausted targets make voiceSpent true, and a successful
     * change clears them.
     */
    private val attempts = CorrectionLoop.Tracker()
    /**
     * At most this many sent messages are kept, newest first, and given to the streaming
     * recogniser as recent context.
     */
    private val RECENT_SENT = 6
    /**
     * Packed layoutShape value that heldHeight belongs to; -1 before the first measure.
     */
    private var heldShape = -1
    private val ROOMY_TARGET_DP = 88
    /**
     * Period of the speech-limit clock.
     */
    private val SPEECH_TICK_MS = 250L
    /**
     * A reader Discard is ignored when the judged text is longer than this many characters.
     */
    private val MAX_JUDGED_DISCARD = 48
    internal val AUTOSCROLL_HOLD_MS = 1200L
    internal val AUTOSCROLL_MS_PER_DP = 26L
    /**
     * Minimum width of tight action buttons, used by padAction.
     */
    private val MIN_TARGET_W_DP = 60
    /**
     * Capture level at or above which the utterance's first sound is stamped.
     */
    private val SPEECH_LEVEL = 0.12f
    /**
     * The picker slot chosen on the side column, or -1 to use the first slot that has offers.
     */
    private var pickerSlot = -1
    /**
     * Index and character of the last mark typed from the symbol pad; the index is -1 when the
     * last key was not all marks. userTypedTheMarkBefore checks both still match the buffer.
     */
    private var typedMarkAt = -1
    private var typedMarkChar = ' '
    private val recentlySent = ArrayDeque<String>()

    /**
     * Builds the view tree, then wires the transcript callbacks and shows the voice surface.
     * buildSidebar must run before showSurface, because showSurface reaches refreshFeedback, which
     * uses the lateinit side buttons. The column is added before the side scroller, so the sidebar
     * is drawn over its reserved margin.
     */
    init {
        column.orientation = LinearLayout.VERTICAL

        // Layout changes animate with no start delay in any phase.
        column.layoutTransition = LayoutTransition().apply {
            setDuration(200)
            setStartDelay(LayoutTransition.DISAPPEARING, 0)
            setStartDelay(LayoutTransition.APPEARING, 0)
            setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
            setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
            setAnimateParentHierarchy(false)
        }

        // Vertical gradient with rounded top corners only.
        background = android.graphics.drawable.GradientDrawable().apply {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM
            colors = intArrayOf(Tokens.GROUND_TOP, Tokens.GROUND_BOTTOM)
            // Radius in pixels. cornerRadii holds an x and y value per corner, starting top-left,
            // so only the first four values round the top two corners.
            val r = Tokens.RADIUS_SHEET * resources.displayMetrics.density
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }

        val pad = dp(16)
        // Right padding starts at 12 dp beside the sidebar; refreshFeedback switches it to 16 dp
        // on surfaces without the sidebar.
        column.setPadding(pad, dp(12), dp(12), dp(12))

        column.clipToPadding = false
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Weight 1 lets the transcript take whatever height the band and action zone leave.
        column.addView(transcript, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f))

        column.addView(band, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        actions.orientation = LinearLayout.VERTICAL
        column.addView(actions, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        buildSidebar()

        // The column leaves a right margin as wide as the sidebar, which sits there.
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            .also { it.rightMargin = dp(sidebarWidthDp()) })

        sideScroll.addView(sidebar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The scroller is 8 dp narrower than the reserved margin and inset 8 dp from the right, so
        // at 72 dp the buttons get 64 dp.
        addView(sideScroll, LayoutParams(dp(sidebarWidthDp()) - dp(8), LayoutParams.MATCH_PARENT, Gravity.TOP or Gravity.END)
            .apply { topMargin = dp(12); rightMargin = dp(8); bottomMargin = dp(4) })

        // Keep the panel clear of the system navigation bar.
        setOnApplyWindowInsetsListener { v, insets -> applyBottomInset(v, insets) }

        transcript.setVocabulary(bias.terms)
        // A strike first dismisses the range in the buffer and stops any reading; onStruck then
        // sets up suggestions and the picker state.
        transcript.onStrike = { range ->
            buffer.dismiss(range)
            tts.stop()
            events?.finger()
            emit(Metrics.Event.Kind.CORRECTION_ACTION) {
                mapOf(Metrics.Field.ACTION to Metrics.Action.STRIKE, Metrics.Field.CODE to range.first)
            }
            onStruck(range)
            refreshUndo()
        }
        // Every caret placement is logged, but showCorrection acts only on those made by touch.
        transcript.onCaretPlaced = { at, fromTouch ->
            emit(Metrics.Event.Kind.CORRECTION_ACTION) {
                mapOf(Metrics.Field.ACTION to Metrics.Action.TOUCH,
                      Metrics.Field.CODE to at)
            }
            showCorrection(context, at, fromTouch)
        }
        // Clearing a strike also clears the transcript's senseId before the redraw.
        transcript.onStrikeCleared = {
            transcript.senseId = null
            redraw()
        }
        // warm false keeps this first showing from preconnecting the streaming recogniser.
        showSurface(InputTypeRouter.Surface.VOICE, true, false)
        redraw()
    }

    /** Marks first-run steps as done; the others keep their recorded state. */
    private fun noteFirstRun(spoke: Boolean = false, selected: Boolean = false, sent: Boolean = false) {
        // A step only ever moves from not done to done: the new flags are ORed into the decoded
        // ones, and the callback fires only when the encoded state changed.
        val (spokeBefore, selectedBefore, sentBefore) = FirstRun.decode(firstRunState)
        val next = FirstRun.encode(spokeBefore || spoke, selectedBefore || selected, sentBefore || sent)
        if (next != firstRunState) {
            firstRunState = next
            onFirstRunProgress?.invoke(next)
        }
    }

    /** Records a correction-action metric; the fields are built only when metrics are on. */
    private fun emit(kind: Metrics.Event.Kind, fields: () -> Map<Metrics.Field, Any>) {
        // fields() is called only when metrics is non-null, so no map is built otherwise.
        metrics?.record(kind, fields())
    }

    /** Re-offers the side undo (or withdraws it) once a strike has changed the panel under it. */
    private fun refreshUndo() = paintSideActions()

    /**
     * A caret the user placed by touch becomes the insert point, and the letter beside it is named
     * ([placeCaret]). Carets the view sets itself are not the user's and change nothing.
     */
    private fun showCorrection(context: Context, at: Int, fromTouch: Boolean) {
        // For text abc, a touch at 1 names b after the caret, and a touch at 3 names c before it.
        val text = buffer.text()
        if (!fromTouch || text.isEmpty()) return
        // At the end of the text there is no letter after the caret, so the one before is named.
        placeCaret(at, before = at < text.length)
    }

    /**
     * Sets up a fresh strike. It clears messages, upgrade state and undo, counts the span as
     * unresolved once, redraws the band and actions, then fetches candidates on a background
     * thread.
     */
    private fun onStruck(range: IntRange) {
        transientMessage = null
        upgradeBaseline = null
        settlingFrom = null

        // A strike reaching past the buffer's end covers text shown after it, which is not in the
        // buffer yet, so it is refused with a wait message.
        if (range.last >= buffer.text().length) {
            transcript.clearStrike()
            say(context.getString(R.string.wait_until_done))
            return
        }
        // An insert point or respeak target is already pending: while listening the new strike is
        // refused, otherwise the strike replaces both.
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
        noteFirstRun(selected = true)
        // A strike at a new start opens a new unresolved span; striking the same start again does
        // not count twice.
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
        // The caret sits just after the struck span without scrolling the view.
        transcript.setCaretWithoutScrolling(range.last + 1)
        val text = buffer.text()
        val suggester = suggest ?: return
        // The buffer text is copied before the thread starts, so the suggester sees the text as
        // struck. The posted result is kept only if the same range is still struck.
        thread(name = "elder-ime-suggest") {
            val result = suggester.forSpan(text, range, bias.terms)
            post {
                if (struck != range) return@post
                pendingSuggestions = result
                suggestionsSettled = true
                renderBand()
            }
        }
    }

    /**
     * Builds the primary mic button for the current mode. In HOLD mode while idle, pressing starts
     * listening and the release tap stops it. The button built before the press keeps that release
     * handler, because refreshActions only restyles during a hold. Otherwise a tap stops waiting
     * while recognising and toggles listening in the other modes.
     */
    private fun primaryButton(hasText: Boolean): TextView {
        val look = primaryLook(hasText)
        // A colour animation from the previous fill runs only when the label ink stays the same;
        // an ink change swaps the look at once.
        val inkChanged = lastPrimaryInk != null && lastPrimaryInk != look.ink
        val animate = lastPrimaryFill != look.fill && !inkChanged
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
            label = look.label, fill = look.fill, labelColor = look.ink,
            stroke = look.border, textSp = 20f, pressed = look.pressedFill,
            animateFrom = if (animate) lastPrimaryFill else null,
            onHoldStart = if (hold) ::press else null,
            depth = look.fillDeep, iconRes = look.icon,
            onTap = {
                if (hold) release()
                else if (mode == Mode.RECOGNISING) abandonWait()
                else toggleListening()
            },
        )
        lastPrimaryFill = look.fill
        lastPrimaryInk = look.ink
        // The previous primary view stops breathing before it is replaced, so no pulse keeps
        // running on a detached view.
        primaryView?.let { Motion.stopBreath(it) }
        primaryView = button
        breathe(button, look, lastPrimaryFill != look.fill && !inkChanged)
        return button
    }

    /**
     * Pulses the button between a quiet and a loud colour only while idle with a white fill, or
     * while listening with the live fill, and only when the window is visible. easing skips the
     * pulse while a fill animation plays.
     */
    private fun breathe(v: TextView, look: PrimaryLook, easing: Boolean = false) {
        Motion.stopBreath(v)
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
        if (look.fill != quiet) return
        Motion.breathe(v, bg, quiet, loud)
    }

    /**
     * Breathing stops when the window is hidden and resumes with the current look when it shows
     * again.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        val v = primaryView ?: return
        if (visibility == View.VISIBLE) breathe(v, primaryLook(!buffer.isEmpty()))
        else Motion.stopBreath(v)
    }

    /**
     * During a hold only the primary style and the band change. Otherwise the packed key is
     * cleared, so showSurface rebuilds the voice controls.
     */
    private fun refreshActions() {
        if (holdInProgress) {
            restylePrimary()
            renderBand()
            return
        }
        actionsKey = null
        if (currentSurface == InputTypeRouter.Surface.VOICE) {
            showSurface(InputTypeRouter.Surface.VOICE, micAllowed)
        }
        renderBand()
    }

    /**
     * Changes the existing primary button in place, so a finger held on it keeps its pressed
     * state. The label, tinted icon, breathing, fill gradient and stroke all follow the current
     * look.
     */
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
        // Centring waits for the next layout pass, after the new label has been measured.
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
        lastPrimaryFill = look.fill
        lastPrimaryInk = look.ink
    }

    /**
     * Rebuilds the voice controls only when the packed key changes. Example: text present, a
     * strike, idle, pad closed, no picker slot and a 5-character buffer give 1 or 2 or (5 shl 14),
     * that is 81923. A change in buffer length alone forces a rebuild.
     */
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
        // During a hold the key is not stored, so the first call after release still rebuilds.
        if (holdInProgress) {
            restylePrimary()
            return
        }
        actionsKey = key
        showSurface(InputTypeRouter.Surface.VOICE, micAllowed, warm = false)
    }

    /**
     * Repaints the transcript, caret, band and voice controls from the buffer and the current
     * state. While not idle the transcript shows the buffer plus the live hypothesis, and
     * volatileFrom marks where the less certain text begins.
     */
    private fun redraw() {
        refreshSuspects()
        val settled = buffer.text()
        val hyp = if (mode == Mode.IDLE) "" else hypothesis
        val shown = when {
            // While listening, the stable part of the hypothesis counts as settled: a 10-character
            // buffer with 3 stable characters makes everything from 13 on volatile.
            mode == Mode.LISTENING -> {
                val n = settled.length + stableChars
                shownSettled = n
                n
            }
            // Text put down ahead of the final result stays volatile from settlingFrom, or from
            // shownSettled if that is later, clipped to the buffer.
            settlingFrom != null ->
                maxOf(settlingFrom!!, shownSettled).coerceIn(0, settled.length)
            else -> settled.length
        }
        // A live hypothesis bound for an insert point or respeak target is drawn in place by
        // renderPreview instead of after the buffer.
        if (hyp.isNotEmpty() && (insertAt != null || respeakTarget != null)) {
            renderPreview()
        } else {
            transcript.setText(settled + hyp, volatileFrom = shown)
        }
        // The caret shows only when idle and not listening: at the insert point, after the strike,
        // or at the end.
        val idleCaret = mode == Mode.IDLE && !listening
        insertAt?.let { if (it < 0 || it > settled.length || settled.length == 0) insertAt = null }
        if (idleCaret && struck == null && respeakTarget == null && insertAt == null) {
            transcript.clearStrike()
        }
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

    /**
     * Reports the session's unresolved strikes and the text left behind to metrics and telemetry,
     * then resets the count.
     */
    fun noteSessionEnded() {
        metrics?.sessionEnded(unresolvedSpans)
        events?.dropoff(unresolvedSpans, buffer.text(), cleared = false,
            ms = if (speechStartedAt != 0L) SystemClock.elapsedRealtime() - speechStartedAt else 0L)
        unresolvedSpans = 0
    }

    /**
     * A live failure ends the capture; try again is said only when neither settled nor live text
     * exists.
     */
    private fun onLiveError(msg: String) {
        Log.w("ElderKeyboard", "live recogniser failed: $msg")
        if (!listening) return
        stopCapture()
        if (lastSettled.isBlank() && hypothesis.isBlank()) {
            say(context.getString(R.string.try_again))
        }
    }

    /**
     * Stops the speech clock, capture, reading and band message, and returns to IDLE even when
     * capture was not running.
     */
    fun stopCapture() {
        stopSpeechClock()
        if (listening) {
            listening = false
            capture.stop()
        }
        mode = Mode.IDLE
        transcript.listening = false
        tts.stop()
        say(null)
    }

    /**
     * Ends this panel's capture, network watch and speech reader but leaves the recognisers
     * running; releaseShared also frees them.
     */
    fun release() {
        holdInProgress = false
        stopCapture()
        stopWatchingNetwork()
        tts.release()
    }

    fun releaseShared() {
        release()
        streaming?.release()
        offlineLive?.release()
    }

    internal fun releaseRecogniser() {
        streaming?.release()
        offlineLive?.release()
    }

    private fun keepForComparison(pcm: ByteArray) {}

    /**
     * Rebuilds the side action buttons for the current state. The symbol pad gets navigation, an
     * open picker gets back, and otherwise pick by hand, undo and read aloud appear as they apply.
     * Entries keep insertion order, which is their order on screen.
     */
    private fun paintSideActions() {
        val actions = mutableMapOf<String, () -> Unit>()

        val struckHere = struck
        val u = undo
        if (symbolPadOpen) {
            actions[context.getString(R.string.nav_back)] = {
                symbolPadOpen = false
                symbolPadLetters = false
                refreshActions()
            }
            actions[if (symbolPadLetters) "符号" else "字母"] = {
                symbolPadLetters = !symbolPadLetters
                refreshActions()
            }
            if (symbolPadLetters) actions[if (symbolPadUpper) "小写" else "大写"] = {
                symbolPadUpper = !symbolPadUpper
                refreshActions()
            } else actions[if (symbolPadWide) "半角" else "全角"] = {
                symbolPadWide = !symbolPadWide
                refreshActions()
            }
        } else if (pickerIsOpen()) {
            actions[context.getString(R.string.nav_back)] = {
                val struckNow = struck; if (struckNow != null) pickerDismissed = struckNow
                pickerForced = null; pickerSlot = -1; resetPickerSound()
                refreshActions()
            }
        } else {
            // Pick by hand forces the picker onto the struck span and clears any earlier dismissal
            // of it.
            if (struckHere != null && canPickByHand(struckHere)) actions[context.getString(R.string.pick_by_hand)] = { pickerForced = struckHere; pickerDismissed = null; refreshActions() }
            if (u != null) actions[context.getString(if (undoAddsBack) R.string.add_back else R.string.undo)] = { undoLastChange(u) }
            if (tts.available && !buffer.isEmpty() && mode == Mode.IDLE && !listening) actions[context.getString(R.string.read_aloud)] = { readOrStop() }
        }
        val labels = actions.keys.toList()
        // The signature includes the struck span and the undo length because the closures capture
        // them, so identical labels over a new strike still rebuild.
        val sig = labels.joinToString("|") + "@" + (struck?.toString() ?: "-") + "/" + (undo?.text?.length ?: -1)
        if (sig == sideActionKey) return
        sideActionKey = sig

        sideActionLabels.clear()
        sideActionLabels.addAll(actions.keys)
        sideActions.removeAllViews()
        // Rows are 88 dp on profiles whose target exceeds 90 dp and 60 dp otherwise, matching the
        // sidebar.
        val h = dp(if (profile.targetDp() > 90) 88 else 60)
        val readLabel = context.getString(R.string.read_aloud)
        readButton = null
        for ((label, act) in actions) {
            // The read-aloud button gets no press wash, and it is remembered so touches on it do
            // not stop reading.
            val b = sideItem(label, null, pressWash = label != readLabel) { act() }
            if (label == readLabel) readButton = b
            rest(b, Tokens.ACCENT_SOFT)
            b.setTextColor(Color.BLACK)
            sideActions.addView(b, LinearLayout.LayoutParams(-1, h).apply { bottomMargin = dp(8) })
        }
    }

    /**
     * Rebuilds the band in order of precedence: the password hint; a ranked message with its adopt
     * or retry chip; candidates or the picking hint for a strike; the next first-run step; and
     * finally the mode's hint. The finally block runs after every return, so visibility and the
     * entrance animation always follow the new content.
     */
    private fun renderBand() {
        try {
        band.removeAllViews()

        // Password fields get a single hint line and nothing else.
        if (currentSurface == InputTypeRouter.Surface.PASSWORD)
        {
            refreshFeedback(); band.minimumHeight = 0
            val hint = context.getString(R.string.password_hint)
            band.addView(bandLabel(hint), LinearLayout.LayoutParams(-1, -2))
            return
        }
        // Called for its effect of filling the picks cache before the sidebar is repainted.
        if (currentSurface == InputTypeRouter.Surface.VOICE) pickerIsOpen()
        refreshFeedback()
        band.minimumHeight = 0

        fun chipParams() = LinearLayout.LayoutParams(-2, dp(profile.targetDp())).apply { leftMargin = dp(8) }
        fun TextView.roomy(): TextView { setPadding(dp(12), paddingTop, dp(12), paddingBottom); return this }
        fun beside(v: View) = band.addView(v, LinearLayout.LayoutParams(dp(108), dp(profile.targetDp())).apply { leftMargin = dp(8) })

        // Band.rank picks the message to show from the retry, transient, undo, adoption and
        // insert-point texts. When it yields a label, that label and at most its chips fill the
        // band.
        val rank = Band.rank(retryMessage, transientMessage, undo?.describe, struck != null,
                adoptOffer?.let { context.getString(R.string.adopt_offer, Band.quote(it)) },
                if (insertAt != null && mode == Mode.IDLE && !listening) context.getString(R.string.insert_here) else null)
        val label = rank.label
        speak(label, rank.note)
        if (label != null) {
            if (rank.adopt) beside(chip(context.getString(R.string.adopt_accept)) {
                // The callback is taken and cleared before adopting, so a second tap on the chip
                // finds nothing to run.
                val offer = this.adoptOffer; val go = this.onAdoptAccepted; this.onAdoptAccepted = null
                if (offer != null && adopt(offer)) go?.invoke()
            })
            if (rank.retry) beside(chip(context.getString(R.string.retry_recognition)) {
                // The retry message is cleared before transcribing. With no saved audio, the band
                // is just redrawn. A network watch is stopped first, as its own retry does: left
                // pending, the redraw in transcribe drops it and this very retry with it.
                val audio = lastAudio; retryMessage = null; stopWatchingNetwork()
                if (audio != null) transcribe(audio) else renderBand()
            })
            return
        }

        val struckNow = struck
        if (struckNow != null) {
            if (pickerIsOpen()) {
                // The target text is re-read from the buffer, and is empty when the strike no
                // longer fits.
                val target = buffer.text().let { t -> if (struckNow.last < t.length) t.substring(struckNow.first, struckNow.last + 1) else "" }
                val hint = context.getString(R.string.picking_hint, target); band.addView(bandLabel(hint), LinearLayout.LayoutParams(0, -2, 1f)); return
            }

            // Up to two candidates for the struck span, in a row that scrolls sideways.
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            var first = true
            fun add(v: View) {
                val lp = LinearLayout.LayoutParams(-2, -1)
                if (!first) lp.leftMargin = dp(4)
                row.addView(v, lp)
                first = false
            }
            if (pendingSuggestions.isNotEmpty()) {
                // At most two candidates show; tapping one replaces the struck span through
                // replaceStruck.
                for (w in pendingSuggestions.take(2)) {
                    val b = candidateChip(w) { replaceStruck(struckNow, w) }; padCandidate(b)
                    add(b)
                }
            }
            // With no candidates yet, or none found, the band stays empty.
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
        // The step hint shows only while idle with nothing struck; the commit label fills a
        // placeholder in each step string.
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

        // Default hint. Listening wording depends on whether a hold is in progress and whether the
        // previous text was auto-sent; idle wording depends on whether the buffer is empty.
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

    /**
     * Puts an unused respeak target back as the struck span if it still lies within the buffer, so
     * the next listen can target it again.
     */
    private fun restoreSelection() {
        val target = respeakTarget; respeakTarget = null; if (target != null) { val c = buffer.text(); if (target.first >= 0 && target.last < c.length && target.first <= target.last) { struck = target; transcript.markReplacing(target.first, target.last + 1) } }
    }

    /**
     * Restores the whole buffer text of the undo step, unlearns the word it learned, forgets its
     * correction pair, and clears the strike and insert point.
     */
    private fun undoLastChange(u: Undo) { buffer.clear(); buffer.append(u.text); u.learned?.let { word -> onUnlearn?.invoke(word) }; u.corrected?.let { wrong -> pendingPairs.remove(wrong); onForgetCorrection?.invoke(wrong) }; transientMessage = null; undo = null; struck = null; insertAt = null; transcript.clearStrike(); redraw() }

    /** The top compound drawable of a side item, if any. */
    private fun restingIcon(v: TextView): Drawable? = v.compoundDrawables.getOrNull(1)

    /**
     * Passing null clears the message, so the band falls back to whatever else there is to show.
     */
    internal fun say(message: String?) { transientMessage = message; renderBand() }

    /**
     * Open only when a target exists and CharacterPicker offers something for it.
     */
    private fun pickerIsOpen(): Boolean {
        val target = pickerTarget() ?: return false
        return !picksOf(target).isEmpty
    }

    /**
     * Builds the picker pad for the open target, or null. Its callbacks replace the whole span
     * with a chosen word; replace one letter and move to the next slot that offers something;
     * dismiss the picker; or add a fuzzy rule.
     */
    private fun buildPicker(): PickerPad? {
        val struck = struck ?: return null
        val target = pickerTarget() ?: return null
        val picks = picksOf(target)
        if (picks.isEmpty) return null
        val pad = PickerPad(
            context,
            profile,
            picks,
            { word ->
                endCorrectionRun(target)
                // pickerRank is set only around replaceStruck, so noteCorrection records the
                // chosen word's position and every other correction sees -1.
                pickerRank = picks.words.indexOf(word)
                replaceStruck(struck, word, Metrics.Rung.PICKER)
                pickerRank = -1
            },
            { index, letter ->
                endCorrectionRun(target)
                pickerRank = -1
                // Move on to the next slot that still has offers, if any.
                val next = picks.slots.drop(index + 1).firstOrNull { it.offers }?.index
                pickerSlot = next ?: -1
                replaceStruck(struck, CharacterPicker.replaced(target, index, letter), Metrics.Rung.PICKER, next != null)
            },
            {
                pickerDismissed = struck
                pickerForced = null
                pickerSlot = -1
                redraw()
            },
            { rule ->
                fuzzy = FuzzyPinyin(fuzzy.enabled + rule)
                // The fuzzy assignment just above goes through the setter, which clears the picks
                // cache when the rule set changes.
                onFuzzyRule?.invoke(rule)
            },
            pickerSlot,
            pickerSound,
            pickerSoundChosen,
        )
        rankWords(pad, target, struck, picks)
        return pad
    }

    /** Reorders the picker's words off the main thread; the result only applies if the same strike is still open. */
    private fun rankWords(pad: PickerPad, target: String, sel: IntRange, picks: CharacterPicker.Picks) {
        val ranker = wordRanker ?: return
        // Nothing to rank with fewer than two words, or when this pick list has already been
        // ranked.
        if (picks.words.size < 2 || picks.wordsRanked) return
        val text = buffer.text()
        thread(name = "elder-ime-rank") {
            val ranked = ranker.rank(text, sel, picks.words)
            post {
                // The answer is dropped if the strike or target changed. An empty ranking keeps
                // the old order but still marks the picks ranked, so no second pass starts.
                if (struck != sel || pickerTarget() != target) return@post
                val current = picksFor?.takeIf { it.first == target }?.second ?: return@post
                picksFor = target to current.copy(
                    words = if (ranked.isEmpty()) current.words else ranked,
                    wordsRanked = true,
                )
                if (ranked.isNotEmpty()) pad.updateWords(ranked)
            }
        }
    }

    /**
     * Room is 55% of the screen height minus fixedHeight; the stacked picker needs a primary row,
     * 4 dp and the pad's floor.
     */
    private fun stackedPickerFits(): Boolean {
        val room = (resources.displayMetrics.heightPixels * 0.55f).toInt() - fixedHeight()
        return dp(profile.targetDp()) + dp(4) + PickerPad.floorPx(resources, profile) <= room
    }

    private fun endCorrectionRun(target: String) {
        attempts.clear(target)
        correctingAt = null
        correctionTries = 0
    }

    /**
     * dp to pixels, rounded: 16 dp at density 2.625 is 42 px.
     */
    private fun dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

    /** Packs everything that changes the keyboard's natural height into one key. */
    private fun layoutShape(): Int {
        // Example: at 1080 px wide the width term is 33 shl 14, so a width change of 32 px or more
        // starts a new shape and frees the held height to shrink.
        val flags = (if (transcript.visibility == GONE) 1 else 0) or
            (if (symbolPadOpen) 2 else 0) or
            (if (pickerIsOpen()) 4 else 0) or
            (currentSurface.ordinal shl 3) or
            (profile.targetDp() shl 6) or
            ((resources.configuration.fontScale * Tokens.typeScale * 10f).toInt().coerceIn(0, 63) shl 8)
        return (measuredWidth / 32 shl 14) or flags
    }

    /**
     * shownHeight 0 makes the next easedHeight jump straight to its target.
     */
    internal fun snapHeight() {
        shownHeight = 0
        requestLayout()
    }

    /** Eases toward [target] over 200 ms when motion is on and the jump is large enough to notice. */
    private fun easedHeight(target: Int): Int {
        // Returns the height to show this frame and posts another layout until the animation ends.
        // Example: from 600 px to 800 px, 100 ms in, progress is 0.5 and the height is 600 plus
        // 200 times the eased value.
        if (target <= 0) return target
        if (shownHeight != 0 && Motion.enabled(context) && abs(target - shownHeight) >= dp(8)) {
            val from = shownHeight
            // A new target restarts the clock from the current height; repeats of the same target
            // keep the running animation.
            if (target != heightTo && target != from) {
                heightFrom = from
                heightTo = target
                heightAt = SystemClock.uptimeMillis()
            }
            // No animation is running and the target is already set, so the height jumps to it.
            if (heightAt == 0L) { shownHeight = target; return target }
            val progress = (SystemClock.uptimeMillis() - heightAt) / 200f
            if (progress >= 1f) {
                heightAt = 0L
                shownHeight = heightTo
                postOnAnimation { requestLayout() }
                return heightTo
            }
            // Progress below 0 is clamped before interpolation.
            val e = Tokens.EASE_STANDARD.getInterpolation(progress.coerceAtLeast(0f))
            shownHeight = (heightFrom + (heightTo - heightFrom) * e).toInt()
            postOnAnimation { requestLayout() }
            return shownHeight
        }
        shownHeight = target
        heightTo = target
        heightAt = 0L
        return target
    }

    /**
     * Measures the column within 55% of the screen and works out the wanted height. It holds that
     * height so the panel never shrinks within one layout shape, fits the side scroller and the
     * action budget to it, and eases the shown height toward it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        actions.budget = 0
        val maxH = (resources.displayMetrics.heightPixels * 0.55f).toInt()

        // The width left for the column excludes the sidebar whenever the sidebar is not GONE.
        val sideW = if (sideScroll.visibility != GONE) dp(sidebarWidthDp()) else 0
        column.measure(
            MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight - sideW).coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((maxH - paddingTop - paddingBottom).coerceAtLeast(1), MeasureSpec.AT_MOST),
        )
        val main = column.measuredHeight + paddingTop + paddingBottom
        val minimum = minimumUsableHeight()

        val sideParams = sideScroll.layoutParams as? ViewGroup.MarginLayoutParams
        // Fixed-height sidebar rows with their margins; the action, slot and sound boxes are not counted.
        val sideRows = (0 until sidebar.childCount).sumOf { i ->
            val child = sidebar.getChildAt(i)
            if (child === sideActions || child === sideSlotBox || child === sideSoundBox) {
                0
            } else {
                val params = child.layoutParams as? ViewGroup.MarginLayoutParams
                (params?.height?.takeIf { it > 0 } ?: 0) + (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0)
            }
        }
        // Side height counts only the fixed rows plus paddings and margins, and is 0 when the side
        // scroller is hidden.
        val sideHeight = if (sideScroll.visibility == VISIBLE) {
            sideRows + sidebar.paddingTop + sidebar.paddingBottom + (sideParams?.topMargin ?: 0) + (sideParams?.bottomMargin ?: 0) +
                paddingTop + paddingBottom
        } else {
            0
        }
        // Example: main 700, maxH 1100, minimum 500 and sideHeight 900 give max(700, max(500,
        // 900)), that is 900. The column and sidebar heights are each capped at maxH; the minimum
        // is not.
        val wanted = max(min(main, maxH), max(minimum, min(sideHeight, maxH)))

        // Within one shape the height only grows, so the keyboard does not shrink under the user's hand.
        val shape = layoutShape()
        // A new shape resets the held height to what is wanted now; within a shape it only rises,
        // from 700 to 900 but never back to 800.
        val rung = if (shape != heldShape) {
            heldShape = shape; heldHeight = wanted
            wanted
        } else if (wanted > heldHeight) {
            heldHeight = wanted; wanted
        } else {
            heldHeight
        }

        if (sideScroll.visibility == VISIBLE) {
            val params = sideScroll.layoutParams as? ViewGroup.MarginLayoutParams
            val topMargin = params?.topMargin ?: 0
            val bottomMargin = params?.bottomMargin ?: 0
            val available = rung - paddingTop - paddingBottom - topMargin - bottomMargin
            if (available > 0) {
                // The scroller is re-measured to fill the held height exactly, so the sidebar
                // scrolls when its rows need more room.
                sideScroll.measure(
                    MeasureSpec.makeMeasureSpec(sideScroll.measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY))
            }
        }
        // The action zone may use whatever the held height leaves after the fixed parts.
        actions.budget = (rung - fixedHeight()).coerceAtLeast(0)

        // Children are measured at the held height while the view reports the eased height, so
        // content lays out at its final size as the panel animates.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rung, MeasureSpec.EXACTLY))
        setMeasuredDimension(measuredWidth, rung)
        setMeasuredDimension(measuredWidth, easedHeight(rung))
    }

    /**
     * The fixed parts plus either the picker's floor or one touch-target row.
     */
    internal fun minimumUsableHeight(): Int {
        return fixedHeight() + if (pickerIsOpen()) PickerPad.floorPx(resources, profile) else dp(profile.targetDp())
    }

    /** Height of everything but the action zone: paddings, spacing, transcript floor and band. */
    private fun fixedHeight(): Int {
        val sidePadding = column.paddingTop + column.paddingBottom
        val transcriptHeight = if (transcript.visibility == GONE) 0 else transcript.floorHeight()
        // The two 12 dp terms are the band's and the action zone's top margins;
        // band.measuredHeight comes from the latest measure.
        return paddingTop + paddingBottom + sidePadding + dp(12) * 2 + transcriptHeight + band.measuredHeight
    }

    /** Keeps the bottom row above the navigation bar by padding [v] with its inset. */
    private fun applyBottomInset(v: View, insets: WindowInsets): WindowInsets {
        // From API 30 the navigation bar inset is read by type; older versions use the deprecated
        // system window inset. Padding is written only when it changes, avoiding a needless
        // layout.
        val bottom = if (Build.VERSION.SDK_INT >= 30) {
            insets
                .getInsets(WindowInsets.Type.navigationBars())
                .bottom
        } else {
            @Suppress("DEPRECATION")
            insets.systemWindowInsetBottom
        }
        if (v.paddingBottom != bottom) {
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
        }
        return insets
    }

    /** Caret placed next to the letter at [index]; announced only while idle and in range. */
    private fun placeCaret(index: Int, before: Boolean) {
        // Carets are placed only while idle and within 0 to the text length; either way the panel
        // redraws.
        if (!listening && mode == Mode.IDLE && index >= 0 && index <= buffer.text().length) {
            struck = null
            pendingSuggestions = emptyList()
            insertAt = index
            val text = buffer.text()
            transientMessage = if (before) {
                // offsetByCodePoints steps over a whole code point, so a surrogate pair is named
                // as one letter.
                context.getString(R.string.caret_before_letter, text.substring(index, text.offsetByCodePoints(index, 1)))
            } else {
                context.getString(R.string.caret_after_letter, text.substring(text.offsetByCodePoints(index, -1), index))
            }
        }
        redraw()
    }

    private fun clearStrike() {
        struck = null
        pendingSuggestions = emptyList()
        // While listening or recognising, the insert point survives, since it still awaits speech.
        if (!listening && mode == Mode.IDLE) {
            insertAt = null
        }
        redraw()
    }

    /**
     * Shows the message as the transcript's narration; a changed line animates in unless it only
     * continues the previous one.
     */
    private fun speak(message: String?, note: Boolean = false) {
        val text = message ?: ""
        Log.i("ElderKeyboard", "band: len=${text.length} note=$note")
        if (transcript.narrationForTest() != text) {
            val continues = continues(transcript.narrationForTest(), text)
            transcript.setNarration(text, note)
            if (text.isNotBlank() && !continues) {
                Motion.appear(transcript)
            }
        }
    }

    internal fun narrationForTest(): String = transcript.narrationForTest()

    /** True when [next] is [previous] with only its numbers changed, so it needs no fresh entrance. */
    private fun continues(previous: String, next: String): Boolean {
        // Example: 5 s left and 4 s left both become # s left, so a countdown updates without a
        // fresh entrance.
        if (previous.isBlank() || next.isBlank()) return false
        val digits = Regex("[0-9]+")
        return digits.replace(previous, "#") == digits.replace(next, "#")
    }

    /** Shows or hides the band and animates it in only when its visible content changed. */
    private fun fadeBandIfChanged() {
        // The band shows when it has children, except on the number pad. The signature joins each
        // TextView's text and every view's visibility with separators, so only a visible change
        // animates.
        band.visibility = if (band.childCount != 0 && currentSurface != InputTypeRouter.Surface.NUMBER_PAD) VISIBLE else GONE
        val key = StringBuilder()
        ViewTree.walk(band) { v ->
            if (v is TextView) key.append(v.text).append('\u001f')
            key.append(v.visibility).append('|')
        }
        val s = key.toString()
        if (s != lastBandKey) {
            lastBandKey = s
            Motion.appear(band)
        }
    }

    fun getPurpose(): FieldPurpose = purpose

    fun setPurpose(value: FieldPurpose) {
        purpose = value
        paintPunct()
    }

    /**
     * A remembered mode wins. A fresh field clears the per-field mode and closes the symbol pad; a
     * restart keeps both.
     */
    fun beginField(purpose: FieldPurpose, restarting: Boolean, remembered: MarkMode? = null, remembers: Boolean = false) {
        setPurpose(purpose)
        fieldRemembers = remembers
        when {
            remembered != null -> fieldMarks = remembered
            !restarting        -> fieldMarks = null
        }
        if (!restarting) symbolPadOpen = false
        paintPunct()
    }

    /** Starts a new utterance at [at]; every sentence marker restarts there. */
    private fun pinUtterance(at: Int = buffer.text().length) {
        // Also resets intent, send and read-back state, closes the symbol pad, and notes whether
        // the field is empty now.
        utteranceStart = at
        intentLiteral = null
        utteranceSent = false
        readBackPending = true
        symbolPadOpen = false
        fieldWasEmpty = fieldEmpty?.invoke() ?: false
        sentenceStart = at
        previousSentenceStart = at
        unsettledFrom = null
    }

    // Builds the right-hand column: delete on top, then the action row, the slot
    // and sound boxes, and the symbols, punctuation, settings and feedback buttons.
    private fun buildSidebar() {
        // Taller buttons on profiles with large touch targets.
        val btnHeight = dp(if (profile.targetDp() > 90) 88 else 60)

        // Views go in top-to-bottom order; onMeasure counts only the fixed-height rows added with
        // buildSidebarParams, not the three boxes.
        sidebar.setPadding(0, 0, 0, 0)
        // sideItem gets an empty tap, leaving delete's behaviour to holdToClear's listeners, which
        // decide between a tap and a hold.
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
            // Closing the pad also returns it to symbols for the next opening.
            symbolPadOpen = !symbolPadOpen
            Log.i("ElderKeyboard", "symbols tap open=$symbolPadOpen struck=${struck != null}")
            if (!symbolPadOpen) symbolPadLetters = false
            refreshActions()
        }
        sidebar.addView(sideSymbols, buildSidebarParams(btnHeight))
        sidePunct = sideItem(context.getString(R.string.punct_label), null) {
            // Steps to the mode after the effective one, then repaints the key.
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
        // Deletes the struck span when no picker is open for it. Otherwise it removes one code
        // point before the panel's caret, or, with an empty panel, deletes before the field's
        // caret.
        val hasStruck = struck != null
        val at = insertAt
        val bufSize = buffer.text().length
        Log.i("ElderKeyboard", "delete tap struck=$hasStruck insertAt=$at buffer=$bufSize")
        val dead = struck
        if (dead != null && pickerTarget() == null) deleteStruck(dead) else {
            if (!buffer.isEmpty()) deleteLastFromPanel() else {
                onDeleteBefore?.invoke()
                renderBand()
            }
        }
    }

    /** Hold delete: clear the panel first, then the field when the panel is empty. */
    private fun deleteHold() {
        // A non-empty panel is cleared with an undo step. Only an empty panel with a non-empty
        // field clears the field, with no undo step.
        if (!buffer.isEmpty()) {
            val deletedAllText = context.getString(R.string.deleted_all)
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

    /**
     * Shows the sidebar only on the voice surface, reserving its width with the column's right
     * margin, and hides settings and feedback while the user is mid-action. Margin and padding are
     * written only when they change, avoiding extra layouts.
     */
    private fun refreshFeedback() {
        val voice = currentSurface == InputTypeRouter.Surface.VOICE
        sideScroll.isVisible = voice
        sidebar.isVisible = voice
        // Reserve the sidebar's width on the right so the column is not drawn
        // underneath it.
        val params = column.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            val target = if (voice) dp(sidebarWidthDp()) else 0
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
        // isInvisible keeps their space, so the side column does not jump when they step back.
        sideFeedback.isInvisible = !(!userActed && onFeedback != null)
        sideSettings.isInvisible = !(!userActed && onOpenSettings != null)
        // Symbols steps aside while a picker or the symbol pad is open.
        sideSymbols.isVisible = !pickerIsOpen() && !symbolPadOpen
        paintSidebar()
        paintPunct()
    }

    // What this utterance may be judged against: where the current sentence
    // begins, or for a complaint, where the previous one began.
    private fun judgementFrom(pending: String): Int {
        // Example: with the utterance from 0, the previous sentence from 5 and the current one
        // from 12, plain text is judged from 12 and a complaint from 5.
        val full = maxOf(utteranceStart, sentenceStart)
        if (!Complaint.isComplaint(pending)) return full
        // A complaint is about what came before it, so judge from the previous sentence.
        return maxOf(utteranceStart, previousSentenceStart)
    }

    // Number of leading characters the two strings share.
    private fun commonPrefixLength(a: String, b: String): Int {
        val n = min(a.length, b.length)
        var i = 0
        // Example: abcd and abxy share 2.
        while (i < n && a[i] == b[i]) i++
        return i
    }

    /**
     * Checks the elapsed speech every 250 ms while listening. Past the limit it stops capture and
     * says so; within the warning window it shows the remaining seconds. The tick reposts itself,
     * and any earlier clock is removed first.
     */
    private fun startSpeechClock() {
        stopSpeechClock()
        val tick = object : Runnable {
            override fun run() {
                if (!listening) return
                val elapsed = SystemClock.elapsedRealtime() - speechStartedAt
                when {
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
     * Backdates the start by 45 s and runs one tick.
     */
    internal fun expireSpeechForTest() { speechStartedAt = SystemClock.elapsedRealtime() - 45_000; speechClock?.run() }

    private fun stopSpeechClock() {
        speechClock?.let(::removeCallbacks); speechClock = null
    }

    /** The struck text the picks panel is for, or null when no picker should show. */
    private fun pickerTarget(): String? {
        // No picker while recognising, while listening without room to stack it, after a dismissal
        // of this span, or for a span outside the buffer.
        val span = struck ?: return null
        if (mode == Mode.RECOGNISING) return null
        if (listening && !stackedPickerFits()) return null
        if (pickerDismissed == span) return null
        val buffer = buffer.text()
        if (span.first < 0 || span.last >= buffer.length ||
            span.first > span.last) return null
        if (pickerForced != span) return null
        return buffer.substring(span.first, span.last + 1)
    }

    // Voice is spent on a span after two tries at the same place, or when the
    // tracker has given up on the target.
    private fun voiceSpent(sel: IntRange, target: String): Boolean =
        (correctingAt == sel.first && correctionTries >= 2) || attempts.exhausted(target)

    /**
     * Says to pick by hand when voice is spent on the span; otherwise asks for the same word
     * again.
     */
    private fun sayEscalation(sel: IntRange, was: String) {
        val spent = voiceSpent(sel, was)
        say(context.getString(if (spent) R.string.try_picking_instead else R.string.same_word_again, was))
    }

    /**
     * Offered only when no picker is open, nothing blocks one, and the struck text has picks.
     */
    private fun canPickByHand(sel: IntRange): Boolean {
        if (mode == Mode.RECOGNISING) return false
        if (holdInProgress) return false
        if (listening && !stackedPickerFits()) return false
        if (pickerIsOpen()) return false
        val text = buffer.text()
        if (sel.first < 0 || sel.last >= text.length || sel.first > sel.last) return false
        return !picksOf(text.substring(sel.first, sel.last + 1)).isEmpty
    }

    /** Picks for [target], cached until the target text changes. */
    private fun picksOf(target: String): CharacterPicker.Picks {
        // The cache is keyed by text alone, so a different span with the same text reuses its
        // picks until the cache is cleared.
        picksFor?.let { if (it.first == target) return it.second }
        val span = struck
        var rest = buffer.text()
        // The context handed to CharacterPicker is the buffer without the struck span.
        if (span != null && span.first >= 0 && span.last < rest.length) {
            rest = rest.removeRange(span.first, span.last + 1)
        }
        // The recogniser's own alternative for a span covering the struck one.
        val alternative = if (span != null) {
            // Uses the first alternative whose span covers the strike, unless it is blank or the
            // same text.
            modelAlternatives.entries
                .firstOrNull { (it.key.first <= span.first && it.key.last >= span.last) || it.key == span }
                ?.value
                ?.takeUnless { it.isBlank() || it == target }
        } else null
        val pairs = (rememberedPairs?.invoke() ?: emptyList()) +
            listOfNotNull(alternative?.let { CorrectionMemory.Pair(target, it) })
        val picks = CharacterPicker.forSpan(
            target, TablePhonetics, bias.terms, pairs,
            fuzzy = fuzzy, lexicon = Lexicon, context = rest,
        )
        picksFor = target to picks
        return picks
    }

    /**
     * Repaints the side actions. While a picker is open it replaces delete and punctuation with
     * one cell per letter slot, and shows the sounds of the active slot below them.
     */
    private fun paintSidebar() {
        paintSideActions()
        sidePunct.visibility = if (symbolPadOpen) GONE else VISIBLE
        val target = if (pickerIsOpen()) pickerTarget() else null
        if (target == null) {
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
        val h = dp(if (profile.targetDp() > 90) 88 else 60)
        // Slot cells are rebuilt only when the slot count changes; their colours and enabled state
        // are refreshed on every call.
        if (sideSlots.size != picks.slots.size) {
            sideSlotBox.removeAllViews()
            sideSlots.clear()
            picks.slots.forEachIndexed { i, slot ->
                val cell = sideItem(slot.original.toString(), null) {
                    pickerSlot = i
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
        // A valid chosen slot wins, then the first slot that offers something, then slot 0.
        val active = pickerSlot.takeIf { it in picks.slots.indices }
            ?: picks.slots.indexOfFirst { it.offers }.coerceAtLeast(0)
        sideSlots.forEachIndexed { i, cell ->
            rest(cell, if (i == active) Tokens.ACCENT_SOFT else Color.WHITE)
            cell.setTextColor(if (picks.slots[i].readable) Color.BLACK else 0xFF4D4D4D.toInt())
            // Unreadable slots are greyed out and cannot be tapped.
            cell.isEnabled = picks.slots[i].readable
        }
        paintSideSounds(picks.slots.getOrNull(active), h)
    }

    /**
     * Sound choices for the active slot show only when it has more than one, and the cells are
     * rebuilt only when the syllable list changes.
     */
    private fun paintSideSounds(slot: CharacterPicker.Slot?, h: Int) {
        val sounds = slot?.sounds.orEmpty()
        if (sounds.size <= 1) { sideSoundBox.removeAllViews(); return }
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
                    // Choosing a sound whose rule is off reports the rule and adds it to the fuzzy
                    // set, which clears the picks cache.
                    s.rule?.let { if (!s.enabled) onFuzzyRule?.invoke(it) }
                    fuzzy = s.rule?.let { FuzzyPinyin(fuzzy.enabled + it) } ?: fuzzy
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
            cell.text = SpannableString(s.example + "\n" + s.syllable).apply {
                // The spans start after the first character, shrinking and darkening the newline
                // and the syllable under the example.
                setSpan(RelativeSizeSpan(8f / 9f), 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(0xFF262626.toInt()), 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            cell.setTextColor(Color.BLACK)
        }
    }

    private fun resetPickerSound() { pickerSound = 0; pickerSoundChosen = false; sideSoundKey = null }

    /**
     * Replaces the struck range with alt as a correction, with an undo to the old text, a pending
     * pair, metrics and learning. keepOpen leaves the same range struck with the picker forced
     * open for the next letter; otherwise the picker closes and the replacement is selected with
     * the caret after it.
     */
    private fun replaceStruck(
        range: IntRange,
        alt: String,
        rung: Metrics.Rung = Metrics.Rung.CANDIDATE,
        keepOpen: Boolean = false,
    ) {
        val wrong = buffer.text().substring(range.first, range.last + 1)
        val before = buffer.text()
        val right = buffer.replace(range, alt)
        rememberUndoTo(before, context.getString(R.string.changed_to, wrong, right), learned = right, corrected = wrong)
        pendingPairs[wrong] = right
        noteCorrection(wrong, right, rung)
        onLearn?.invoke(right)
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
            // Example: replacing 2..3 with a 3-letter word puts the caret at 5, clipped to the
            // buffer.
            insertAt = (range.first + right.length).coerceIn(0, buffer.text().length)
            selectReplacement(range.first, right)
            actionsKey = null
            redraw()
            transcript.revealSpan(range.first, range.first + right.length)
        }
    }

    /**
     * Outlined band chip; each tap is reported by its label before it acts.
     */
    private fun chip(label: String, onTap: () -> Unit) = TextView(context).apply {
        text = label; gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(18f))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextColor(Tokens.ACCENT)
        background = GradientDrawable().apply { cornerRadius = dp(12).toFloat()
            setColor(Color.WHITE); setStroke(dp(2), Tokens.ACCENT) }
        elderTap(profile) {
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

    /**
     * An adopted buffer replaces the field's text, so its label wins over the editor action.
     */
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

    /**
     * While listening, the send button turns white with dark text and a border, standing back from
     * the live mic.
     */
    private fun sendButton(): TextView {
        val label = commitLabel()
        val icon = when (CommitAction.of(imeOptions)) {
            CommitAction.Kind.SEND -> R.drawable.ic_send
            CommitAction.Kind.GO -> R.drawable.ic_go
            CommitAction.Kind.SEARCH -> R.drawable.ic_search
            CommitAction.Kind.NEXT, CommitAction.Kind.DONE -> R.drawable.ic_check
        }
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
     * Routes a new mark mode: to the field's memory when it remembers, to the automatic settings
     * when the field takes the policy default, and otherwise to this field only. The band then
     * announces the new mode.
     */
    private fun rotateMarks(to: MarkMode) {
        when {
            fieldRemembers -> {
                fieldMarks = to
                onFieldPunctuation?.invoke(to)
            }
            PunctuationPolicy.fieldDefault(purpose) -> {
                autoPunctuation = to.marks
                marksAsSpaces = to == MarkMode.SPACES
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

    /**
     * Fills the punctuation key when marks are on and writes its second line and spoken
     * description from the effective mode. Calls made before buildSidebar creates the key are
     * ignored.
     */
    private fun paintPunct() {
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

    internal fun punctuationOnForTest(): Boolean = markModeForTest() == MarkMode.MARKS

    /**
     * Applies the corrector's verdict to the tail of the current utterance, but only
     * while the buffer is still exactly what was judged and nothing is struck.
     */
    private fun applyUnderstanding(
        out: Understanding,
        before: String,
    ) {
        // The verdict is dropped when the buffer moved on since the reader saw it, when a strike
        // is open, or when confirmed text may no longer be replaced.
        if (buffer.text() != before || struck != null || !Upgrade.mayReplace(confirmedChars)) return
        val now = buffer.text()
        val start = maxOf(utteranceStart, sentenceStart).coerceIn(0, now.length)
        val whole = now.substring(start)
        // cut reaches back to the previous sentence when the utterance is a complaint.
        val cut = judgementFrom(whole).coerceIn(0, now.length)
        val anchored = now.substring(cut)
        if (anchored.isBlank()) return
        when (out) {
            is Understanding.Write -> {
                // Only a judged Write that differs from the text is a correction.
                if (out.judged && out.text != anchored) {
                    val was = getContext().getString(R.string.tidied_up)
                    rememberUndoTo(now, was)
                    if (cut < now.length) buffer.delete(cut until now.length)
                    buffer.insert(cut, out.text)
                    say(getContext().getString(R.string.tidied_up))
                    redraw()
                }
            }

            is Understanding.Discard -> {
                // Only short judged text may be discarded.
                if (anchored.length > MAX_JUDGED_DISCARD) return
                val spoken = out.spoken.trim()
                val at =
                    if (spoken.isBlank()) {
                        -1
                    } else {
                        // The last occurrence of the spoken words must lie inside the current
                        // utterance, at or after start.
                        now.lastIndexOf(spoken, now.length)
                    }
                if (at < start || at + spoken.length > now.length) return
                val words = getContext().getString(R.string.dropped_complaint, spoken)
                rememberUndoTo(now, words)
                buffer.delete(at until at + spoken.length)
                say(getContext().getString(R.string.dropped_complaint, spoken))
                val suggested = out.repair
                if (suggested != null) say(getContext().getString(R.string.repair_not_applied, suggested))
                redraw()
            }

            else -> {}
        }
    }

    /** Offers an undo back to the uncorrected text; the message names what changed. */
    private fun offerUndoForAutoCorrections(committed: String) {
        // Example: with buffer AB xyz CD, committed xyz and uncorrected xzz, the undo step
        // restores AB xzz CD. The list is then cleared, so one landing offers this only once.
        if (lastAutoCorrections.isEmpty() || committed.isEmpty()) return
        val current = buffer.text()
        val at = current.lastIndexOf(committed)
        if (at < 0) return
        val revision = current.substring(0, at) + lastUncorrected + current.substring(at + committed.length)
        rememberUndoTo(
            revision,
            getContext().getString(
                R.string.rewrote_as,
                ChangeSummary.of(lastUncorrected, committed),
            ),
        )
        lastAutoCorrections = emptyList()
    }

    /**
     * Surfaces a complaint the corrector held back: the repair is applied with an
     * undo when the wrong words are still in the buffer, otherwise the dropped
     * complaint is reported.
     */
    private fun noteHeldBack(
        kept: Complaint.Kept,
        appended: Boolean = true,
    ) {
        // Nothing is done unless the complaint split changed something.
        if (!kept.changed) return
        val from = kept.wrong
        val to = kept.repair
        if (from != null && to != null) {
            val before = buffer.text()
            // The repair targets the last occurrence of the wrong words.
            val start = before.lastIndexOf(from)
            if (start < 0) {
                say(getContext().getString(R.string.repair_not_applied, to))
                return
            }
            // With appended, the undo restores the buffer with the dropped words added back at its
            // end.
            val was = if (appended) before + kept.dropped else before
            rememberUndoTo(was, getContext().getString(R.string.changed_to, from, to))
            buffer.replace(start until start + from.length, to)
            pendingPairs[from] = to
            redraw()
            return
        }
        val msg =
            getContext().getString(
                R.string.dropped_complaint,
                Band.quote(kept.dropped),
            )
        val alt = kept.repair
        val why = alt?.let { getContext().getString(R.string.repair_not_applied, it) }
        // An appended drop gets an add-back undo. say(why) shows the unapplied repair, or with
        // null clears the transient message so the band falls back to its other messages.
        if (appended) {
            rememberUndoTo(buffer.text() + kept.dropped, msg, true)
            say(why)
        } else {
            say(why ?: msg)
        }
    }

    /** Lands the streamed text: what has settled, or the live hypothesis when nothing has. */
    private fun landStreamedSplice() {
        onTranscribed(AsrResult.Text(lastSettled.ifBlank { hypothesis }), null)
    }

    // Read-back: tapping reads the whole buffer; tapping again stops.
    private fun readOrStop() {
        // A second tap stops reading; otherwise reading starts from the buffer's first character.
        if (tts.speaking) {
            tts.stop()
            return
        }
        readAloud(buffer.text(), 0)
    }

    // Reads the text; without a position it is looked up in the buffer.
    private fun readAloud(
        said: String,
        at: Int = -1,
    ) {
        // Without a position, indexOf finds the first occurrence, which is -1 when the text is not
        // in the buffer.
        tts.read(said, at.takeIf { it >= 0 } ?: buffer.text().indexOf(said))
    }

    // A touch anywhere but the read button stops the reading.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only a new touch stops reading, and the event is still delivered.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && tts.speaking && !onReadButton(ev)) {
            tts.stop()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Compares raw screen coordinates with the button's on-screen bounds, edges included.
     */
    private fun onReadButton(ev: MotionEvent): Boolean {
        val button = readButton ?: return false
        if (!button.isShown) return false
        val at = IntArray(2)
        button.getLocationOnScreen(at)
        val x = ev.rawX
        val y = ev.rawY
        return x >= at[0] && x <= at[0] + button.width && y >= at[1] && y <= at[1] + button.height
    }

    private fun readBackNow() {
        // Reads only once per utterance, only when idle, and only the text after utteranceStart.
        if (!readBack || !readBackPending || !tts.available || mode != Mode.IDLE || listening) return
        val current = buffer.text()
        val from = utteranceStart.coerceIn(0, current.length)
        val sentence = current.substring(from)
        val said = sentence.trim()
        // With direct output the send phrase is stripped before reading.
        val spoken = (if (directOutput) SendPhrase.strip(said)?.text else null) ?: said
        if (spoken.isBlank()) return
        readBackPending = false
        // Only unstripped text still sits at the utterance's position in the buffer.
        readAloud(spoken, from.takeIf { spoken == said } ?: -1)
    }

    // Retries the last offline recording once a network is available again.
    // It listens only until the network comes back.
    private fun watchForNetwork() {
        // One watch at a time; its generation ties the retry to this recording.
        if (offlineWatch != null) return
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        offlineFor = asrGeneration
        val watched =
            object : ConnectivityManager.NetworkCallback() {
                // Work is posted to the main thread. It unregisters first, then retries only if a
                // retry is still offered for the same generation and nothing is listening.
                override fun onAvailable(network: Network) {
                    post {
                        stopWatchingNetwork()
                        val audio = lastAudio ?: return@post
                        if (retryMessage == null || offlineFor != asrGeneration || listening) return@post
                        retryMessage = null
                        say(getContext().getString(R.string.offline_recognised))
                        transcribe(audio)
                    }
                }
            }
        // A failed registration leaves offlineWatch null, so a later call may try again.
        try {
            connectivity.registerNetworkCallback(
                NetworkRequest
                    .Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                watched,
            )
            offlineWatch = watched
        } catch (_: Exception) {
        }
    }

    private fun stopWatchingNetwork() {
        // Cleared before unregistering, so a repeat call does nothing.
        val watched = offlineWatch ?: return
        offlineWatch = null
        try {
            context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(watched)
        } catch (_: Exception) {
        }
    }

    // The colour a side button returns to when nothing is pressing it.
    private fun rest(
        v: TextView,
        fill: Int,
    ) {
        // Records the resting fill for the press handler to return to.
        sideResting[v] = fill
        // A rest that lands mid-press waits for the release instead
        if (!v.isPressed) (v.background as? GradientDrawable)?.setColor(fill)
    }

    // Wider sidebar for profiles with large touch targets.
    private fun sidebarWidthDp(): Int = if (profile.targetDp() > 90) SIDEBAR_TREMOR_DP else SIDEBAR_DP

    /**
     * A rounded, outlined side button. A pressed button with a wash lights solid, or takes its
     * deep shade when it rests filled; release restores the resting fill with matching text and
     * icon tint. Each tap is reported before it acts.
     */
    private fun sideItem(
        label: String,
        icon: Int?,
        pressWash: Boolean = true,
        onTap: () -> Unit,
    ): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(18f))
            setTextColor(0xFF262626.toInt())
            letterSpacing = 0.04f
            if (icon != null) {
                ContextCompat.getDrawable(context, icon)?.mutate()?.also {
                    it.setTint(0xFF262626.toInt())
                    val px = dp(Tokens.iconDp(17f))
                    it.setBounds(0, 0, px, px)
                }.also { setCompoundDrawables(null, it, null, null) }
                compoundDrawablePadding = dp(4)
            }
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(Tokens.ACCENT)
            val glass = 0xFFFFFFFF.toInt()
            val rim =
                GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(glass)
                    setStroke(dp(2), Tokens.ACCENT)
                }
            background = rim
            sideResting[this] = glass
            elderTap(
                profile = profile,
                onPressChanged = { latched ->
                    val resting = sideResting[this] ?: glass
                    val on = resting != glass
                    if (latched && pressWash) {
                        // The push: a latch sinks to its depth, a key lights solid.
                        rim.setColor(if (on) Tokens.ACCENT_DEEP else Tokens.ACCENT)
                        setTextColor(0xFFFFFFFF.toInt())
                        restingIcon(this)?.setTint(0xFFFFFFFF.toInt())
                    } else {
                        rim.setColor(resting)
                        setTextColor(if (on) 0xFFFFFFFF.toInt() else Tokens.ACCENT)
                        restingIcon(this)?.setTint(if (on) 0xFFFFFFFF.toInt() else Tokens.ACCENT)
                    }
                },
            ) {
                    // onControlTap is read at tap time, so it follows later changes to events.
                    onControlTap?.let { tap ->
                        // The punctuation key reports its "on" label.
                        val spoken =
                            if (label == context.getString(R.string.punct_label)) {
                                context.getString(R.string.punct_on)
                            } else {
                                label
                            }
                        tap(spoken)
                    }
                    onTap()
            }
        }

    internal fun panelTextForTest(): String = transcript.currentText()

    /**
     * The effective mark behaviour, read from the side control's own
     * content description, so a test sees the state the control announces.
     */
    internal fun markModeForTest(): MarkMode {
        // Reads back the description paintPunct wrote, matching on its leading mode name.
        val desc = sidePunct.contentDescription?.toString().orEmpty()
        return when {
            desc.startsWith(context.getString(R.string.punct_marks)) -> MarkMode.MARKS
            desc.startsWith(context.getString(R.string.punct_spaces)) -> MarkMode.SPACES
            else -> MarkMode.NONE
        }
    }

    /** Strikes the span [written] covers from [at], clipped to the buffer, as the one being replaced. */
    private fun selectReplacement(at: Int, written: String) {
        // Example: at 3 with a 4-letter word in a 5-character buffer, the strike covers 3..4.
        if (written.isEmpty()) return
        val end = (at + written.length).coerceAtMost(buffer.text().length)
        if (end <= at) return
        struck = at until end
        transcript.markReplacing(at, end)
    }

    internal fun spokenForTest(): List<String> = tts.asked.toList()

    internal fun selectionForTest(): IntRange? = struck

    /** The hold-to-clear control: a tap runs normally, a 700 ms hold runs the alternative. */
    private fun holdToClear(v: TextView, onTap: () -> Unit, onHold: () -> Unit): TextView {
        // The touch listener returns true, consuming the gesture, so taps reach onTap through
        // ACTION_UP; the click listener remains for accessibility clicks. held stops a release
        // after the hold from also counting as a tap, and a cancel runs neither.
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
                    pressed.postDelayed(holdAction, HOLD_TO_CLEAR_MS)
                }
                MotionEvent.ACTION_UP -> {
                    pressed.isPressed = false
                    pressed.removeCallbacks(holdAction)
                    if (!held) {
                        onControlTap?.invoke(v.text.toString())
                        onTap()
                    }
                }
                MotionEvent.ACTION_CANCEL ->
                    {
                        pressed.isPressed = false
                        pressed.removeCallbacks(holdAction)
                    }
            }
            true
        }
        v.contentDescription = context.getString(R.string.delete_hold_hint)
        return v
    }

    /** Removes the struck span for real, counts the correction, plants the caret at the spot. */
    private fun deleteStruck(sel: IntRange) {
        // removed is read before the delete; the caret goes where the span began.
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
        // Example: a buffer holding a plus a two-char emoji, with the caret at 3, loses the emoji
        // from 1 to 3.
        val text = buffer.text()
        if (text.isEmpty()) return
        val at = (insertAt ?: text.length).coerceIn(0, text.length)
        if (at == 0) {
            say(context.getString(R.string.nothing_before_caret))
            return
        }
        val len = text.offsetByCodePoints(at, -1)
        val removed = text.substring(len, at)
        rememberUndo(context.getString(R.string.deleted, removed))
        buffer.delete(len until at)
        // The caret stays set only if one was set; otherwise it remains at the end.
        insertAt = if (insertAt != null) len else null
        // A strike that now runs past the shorter buffer is cleared.
        if (struck?.let { it.last >= buffer.text().length } == true) {
            struck = null
            transcript.clearStrike()
        }
        // Pending settle markers are dropped, because the text they pointed at changed.
        unsettledFrom = null
        settlingFrom = null
        shownSettled = 0
        redraw()
        transcript.ensureVisible(len)
    }

    /**
     * True when the mark just before at is the one the user typed from the pad, still at the same
     * place.
     */
    private fun userTypedTheMarkBefore(at: Int): Boolean =
        typedMarkAt >= 0 && typedMarkAt == at - 1 &&
            buffer.text().getOrNull(typedMarkAt) == typedMarkChar

    /**
     * Turns a symbol-pad key into an edit. Navigation keys change the pad's flags and rebuild it.
     * Other keys become text, committed straight to the field when the panel is empty, and
     * otherwise inserted at the caret, after the strike, or at the end.
     */
    private fun onSymbolKey(key: String) {
        // Keys arrive as their labels; the case and width toggles start with a NUL.
        when (key) {
            "\u5220\u9664" -> {
                // Deletes before the field's caret when the panel is empty, else one code point in
                // the panel.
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
        // Two labels map to a space and a newline; any other key inserts its own label.
        val token = when (key) {
            "\u7a7a\u683c" -> " "
            "\u6362\u884c" -> "\n"
            else -> key
        }
        if (buffer.isEmpty()) {
            onCommit?.invoke(token)
        } else {
            val selectedInsertion = insertAt != null || struck != null
            val at = insertAt
                ?: struck?.let { it.last + 1 }
                ?: buffer.text().length
            val prefix = buffer.text().substring(0, at)
            // Returns how many marks just before the insert point the new token replaces, given
            // whether the user typed them; those marks are deleted with an undo step.
            val marksToReplace = Punctuation.replacesMarkBefore(
                prefix, token, userTypedTheMarkBefore(at))
            val slotAt = if (marksToReplace > 0) {
                val replacedAt = at - marksToReplace
                val replaced = buffer.text().substring(replacedAt, at)
                rememberUndoTo(buffer.text(), context.getString(R.string.changed_to, replaced, token))
                buffer.delete(replacedAt until at)
                replacedAt
            } else {
                at
            }
            // Example: a comma typed at slot 7 records 7; a token that is not all marks clears the
            // record.
            typedMarkAt = if (token.all(Punctuation::isMarkChar)) {
                slotAt + token.length - 1
            } else {
                -1
            }
            typedMarkChar = token.lastOrNull() ?: ' '
            // At the end the token is appended, elsewhere it is inserted, both as literals.
            if (slotAt >= buffer.text().length) {
                buffer.appendLiteral(token)
            } else {
                buffer.insertLiteral(slotAt, token)
            }
            val next = slotAt + token.length
            // The caret stays after the token only for an insertion at a chosen point, and not
            // when that insertion ends at the buffer's end while idle.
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
        // The touch slop comes from the profile in dp, so short moves stay key presses.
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
        // A blank text or a non-blank buffer refuses, returning false. Otherwise the undo step
        // returns to an empty panel and the utterance restarts at 0.
        if (text.isBlank() || buffer.text().isNotBlank()) return false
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

    /**
     * Offers (never applies) adoption of [text]; [onAccept] runs if the user
     * takes it. The re-check in [adopt] makes a stale accept do nothing.
     */
    fun offerAdoption(text: String, onAccept: () -> Unit) {
        // Nothing is offered while the panel holds words.
        if (text.isBlank() || buffer.text().isNotBlank()) return
        adoptOffer = text
        onAdoptAccepted = onAccept
        renderBand()
    }

    /** Forgets a pending offer: the field is gone, an accept must be a nothing. */
    fun withdrawAdoption() {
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

    /**
     * Switches the surface and rebuilds the action zone. A pending network retry is cancelled with
     * its audio, and warm voice showings preconnect the stream. During a hold only the primary is
     * restyled. Voice shows the symbol pad, else the picker (under the primary while listening),
     * else the mic alone or mic and send.
     */
    private fun showSurface(surface: InputTypeRouter.Surface, micAllowed: Boolean, warm: Boolean) {
        // A surface change drops the offline watch and its pending retry.
        if (offlineWatch != null) {
            stopWatchingNetwork()
            lastAudio = null
            retryMessage = null
            // The generation bump makes any retry already posted ignore itself.
            asrGeneration++
        }
        this.micAllowed = micAllowed
        currentSurface = surface
        if (warm && surface == InputTypeRouter.Surface.VOICE && micAllowed && !forceOfflineAsr) {
            streaming?.preconnect()
        }
        if (holdInProgress && surface == InputTypeRouter.Surface.VOICE) {
            // The recording owns the gesture: a content rebuild would strip the
            // mic's pressed state mid-hold, so only its style is refreshed.
            restylePrimary()
            return
        }
        holdInProgress = false
        actions.removeAllViews()
        transcript.visibility = if (surface == InputTypeRouter.Surface.VOICE) VISIBLE else GONE
        band.visibility = if (surface == InputTypeRouter.Surface.VOICE) VISIBLE else GONE
        when (surface) {
            InputTypeRouter.Surface.PASSWORD -> {
                say(context.getString(R.string.password_hint))
                addAction(scrolling(PasswordPad(context, profile, ::onPadKey)))
            }
            InputTypeRouter.Surface.NUMBER_PAD -> {
                say(null)
                addAction(scrolling(NumberPad(context, profile, ::onPadKey)))
            }
            InputTypeRouter.Surface.VOICE -> {
                // The setup and mic messages take the band before the controls are built.
                if (setupNeeded) say(context.getString(R.string.setup_needed)) else if (!micAllowed) say(context.getString(R.string.mic_needed))
                val pad = buildPicker()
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

    /**
     * Marks the message corrected, resolves one unresolved span, and reports the correction to
     * metrics, recordCorrection and telemetry with the tries and picker rank. Two or more tries
     * also report frustration.
     */
    private fun noteCorrection(wrong: String, right: String, rung: Metrics.Rung) {
        correctedThisMessage = true
        if (unresolvedSpans > 0) unresolvedSpans--
        correctionSpan = null
        metrics?.correctionResolved(rung)
        recordCorrection?.invoke(wrong, right, buffer.text(), rung)
        events?.record(
            Event.Kind.CORRECTION,
            text = mapOf(Event.Field.WRONG to wrong, Event.Field.RIGHT to right,
                            Event.Field.SENTENCE to buffer.text()),
            nums = mapOf("rung" to rung.ordinal.toLong(),
                            "tries" to correctionTries.toLong(),
                            "rank" to pickerRank.toLong()))
        if (correctionTries >= 2) {
            events?.frustration(phoneListened, repeated = correctionTries, about = wrong)
        }
    }

    fun updateBias(next: BiasContext) {
        // Later recognition and picks use the new terms; the transcript's vocabulary follows at
        // once.
        bias = next
        transcript.setVocabulary(next.terms)
    }

    /**
     * A pad key. The first label deletes before the field's caret, the second runs the editor
     * action, and any other key is committed as it is.
     */
    private fun onPadKey(key: String) {
        if (key == "删除") {
            onDeleteBefore?.let { it(); return }
        } else if (key == "确定") {
            val what = CommitAction.of(imeOptions)
            // Actions CommitAction performs are passed masked by 0xFF, the same bits send takes
            // with IME_MASK_ACTION; other actions fall back to DONE. A missing handler does
            // nothing.
            onEditorAction?.let { it(if (CommitAction.performs(what)) imeOptions and 0xFF else EditorInfo.IME_ACTION_DONE); return }
        } else {
            onCommit?.invoke(key)
        }
    }

    internal fun settleSuggestionsForTest() {
        suggestionsSettled = true
        refreshActions()
    }

    /**
     * Captures the current buffer as the undo text. rememberUndoTo takes an explicit text, for
     * changes whose before-state differs from the buffer now.
     */
    private fun rememberUndo(
        describe: String,
        learned: String? = null,
        corrected: String? = null,
    ) {
        undo = Undo(buffer.text(), describe, learned, corrected)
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

    /**
     * Resolved from automatic punctuation, marks-as-spaces, purpose and any per-field mode.
     */
    private fun effectiveMarks(): MarkMode =
        PunctuationPolicy.mode(autoPunctuation, marksAsSpaces, purpose, fieldMarks)

    /**
     * In SPACES mode marks become spaces; otherwise they are stripped.
     */
    private fun withoutMarks(text: String): String =
        if (markModeInUse == MarkMode.SPACES) Punctuation.spaces(text)
        else Punctuation.strip(text)

    private fun punctuate(raw: String): String =
        if (punctuationInUse) Punctuation.localise(raw)
        else withoutMarks(raw)

    private fun noteComplaint(kept: Complaint.Kept) {
        if (kept.changed) {
            events?.frustration(phoneListened, complaint = true, about = kept.dropped)
        }
    }

    /**
     * Turns recognised text into what lands: marks localised, fillers trimmed at both ends,
     * learned corrections applied, the complaint split off, marks removed when off, and spelled
     * addresses joined. It records an UTTERANCE event with the raw, shown and replaced text and
     * their counts.
     */
    private fun asMessage(raw: String, stage: Stage = Stage.STREAM, replaced: String? = null): Complaint.Kept {
        val punct = Punctuation.localise(raw)
        val cleaned = Fillers.trimLead(Fillers.trimTail(punct))
        val (learned, applied) = corrections?.invoke(cleaned) ?: (cleaned to emptyList())
        if (applied.isNotEmpty()) {
            // When corrections applied, the uncorrected form is kept, split and punctuated the
            // same way, for a later undo.
            lastAutoCorrections = applied
            Complaint.split(cleaned, phonetics).let { kept -> lastUncorrected = if (punctuationInUse) kept.text else withoutMarks(kept.text) }
        }
        var kept = Complaint.split(learned, phonetics)
        if (!punctuationInUse) kept = kept.copy(text = withoutMarks(kept.text))
        SpokenAddress.joinSpelled(kept.text)?.let { kept = kept.copy(text = it) }
        noteComplaint(kept)
        events?.record(
            Event.Kind.UTTERANCE,
            text = buildMap {
                put(Event.Field.RAW, raw)
                if (kept.text != raw) put(Event.Field.SHOWN, kept.text)
                if (replaced != null) put(Event.Field.WRONG, replaced)
            },
            nums = mapOf(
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

    /**
     * Without a ConnectivityManager the panel assumes online; with no capabilities for the active
     * network it is offline.
     */
    private fun onlineNow(): Boolean {
        if (simulateOffline) return false
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Asks the reader about the current utterance when Escalation says the rules have not handled
     * it. The buffer is captured so applyUnderstanding can recheck it, and a newer recognition
     * meanwhile drops the answer.
     */
    private fun askReader(raw: String) {
        val reader = reader ?: return
        val sentence = buffer.text()
        val start = maxOf(utteranceStart, sentenceStart).coerceIn(0, sentence.length)
        // The utterance reaches back to the previous sentence when it is a complaint.
        val utterance = sentence.drop(judgementFrom(sentence.substring(start)).coerceIn(0, sentence.length))
        if (utterance.isBlank()) return
        val corrected = corrections?.invoke(punctuate(utterance))?.first ?: utterance
        val tail = sentence.substring(start)
        // changed tells the gate whether the rule-based complaint split already changed the tail.
        val changed = Complaint.split(corrections?.invoke(punctuate(tail))?.first ?: tail, phonetics).changed
        val gate = Escalation.of(corrected,
            ruleHandled = changed,
            online = onlineNow(), unhappy = soundsUnhappy)
        if (!gate.escalate) return
        val before = buffer.text()
        val raised = asrGeneration
        thread(name = "elder-ime-reader") {
            val out = reader(before, corrected, soundsUnhappy)
            // The answer is dropped if newer speech arrived while the reader was working.
            post { if (raised == asrGeneration && out != null) applyUnderstanding(out, before) }
        }
    }

    internal fun applyUnderstandingForTest(out: Understanding) {
        applyUnderstanding(out, buffer.text())
    }

    private fun refreshSuspects() {
        val text = buffer.text()
        // Spans in `text` coordinates. Drop any that the buffer has since run past
        // rather than letting them crash or highlight the wrong word.
        changedSpan = changedSpan?.takeIf { it.first >= 0 && it.last < text.length }
        modelSpans = modelSpans.filter { it.first >= 0 && it.last < text.length }
        // No suspects are shown while listening or for blank text.
        val spans = if (text.isBlank() || listening) emptyList()
                    else Suspect.spans(text, otherReading, correctedBefore?.invoke().orEmpty(), changedSpan, modelSpans)
        transcript.setSuspects( spans)
    }

    private fun otherWordFor(other: String, shown: String, span: IntRange): String {
        // Maps span from shown into other and returns those characters clipped to the other text's
        // bounds, or empty when the span does not map.
        val mapped = Suspect.mapSpans(shown, other, listOf(span)).firstOrNull() ?: return ""
        val start = mapped.first.coerceIn(0, other.length - 1)
        return other.substring(start, mapped.last.coerceIn(start, other.length - 1) + 1)
    }

    /**
     * Rewrites the current utterance to what it means for this field: a spoken address, a bare
     * number, a spelled address, or a host in web fields. With remember, each rewrite keeps an
     * undo to the buffer before it. The host and rewrite branches keep the spoken text in
     * intentLiteral, so settling can restore it.
     */
    private fun applyIntent(remember: Boolean = true, raw: String? = null) {
        val at = utteranceStart.coerceIn(0, buffer.text().length)
        val said = buffer.text().substring(at)
        if (said.isBlank()) return
        val raw = raw ?: settledCommitted.takeUnless { it.isBlank() }
        val old = buffer.text()
        val bannerName = { old:String,new:String ->
            val summary = ChangeSummary.of(old, new)
            context.getString(R.string.rewrote_as, summary)
        }
        var spoken = said
        SpokenAddress.find(said)?.let { address ->
            if (remember) rememberUndoTo(old, bannerName(said.substring(address.range), address.written))
            intentLiteral = null
            // old keeps the text from before the address change, so a later undo here still
            // returns to the unrewritten buffer.
            buffer.replace((at + address.range.first)..(at + address.range.last), address.written)
            redraw()
            // Only web fields go on to the rewrites below.
            if (purpose != FieldPurpose.WEB) return
            spoken = buffer.text().substring(at)
        }

        // The second argument is 1 for number and phone fields and 2 otherwise.
        val number = IntentRewriter.numberOnly(spoken, if (purpose == FieldPurpose.NUMBER || purpose == FieldPurpose.PHONE) 1 else 2)
        if (number != null) {
            if (remember) rememberUndoTo(old, bannerName(spoken, number))
            intentLiteral = null
            buffer.replace(at..buffer.text().lastIndex, number)
            redraw()
            return
        }

        SpokenAddress.joinSpelled(spoken)?.let { address ->
            if (remember) rememberUndoTo(old, bannerName(spoken, address))
            intentLiteral = null
            buffer.replace(at..buffer.text().lastIndex, address)
            redraw()
            return
        }

        // A multi-sentence reading becomes just its host, and only in a web field whose utterance
        // starts at 0.
        if (raw != null && IntentRewriter.isMultiSentence(raw)) {
            IntentRewriter.hostOf(raw)?.let { host ->
                if (at <= 0 && purpose == FieldPurpose.WEB) {
                    if (remember) rememberUndoTo(old, context.getString(R.string.rewrote_as, "去 $host"))
                    intentLiteral = said
                    intentResult = host
                    buffer.replace(0..buffer.text().lastIndex, host)
                    redraw()
                    return
                }
            }
        } else if (at > 0) {
            // A later utterance in a web field collapses the buffer to the earlier host when it
            // names the same host.
            if (purpose == FieldPurpose.WEB) {
                buffer.text().substring(startIndex = 0, endIndex = at).let { prefix ->
                    IntentRewriter.hostOf(prefix)?.let { prefixHost ->
                        if (IntentRewriter.hostOf(spoken) == prefixHost || raw?.let { IntentRewriter.hostOf(it) } == prefixHost) {
                            if (remember) rememberUndoTo(old, context.getString(R.string.rewrote_as, "去 $prefixHost"))
                            intentLiteral = old; intentResult = prefixHost
                            buffer.replace((0..buffer.text().lastIndex), prefixHost)
                            redraw()
                            return
                        }
                    }
                }
            }
        } else {
            // Only a single-sentence utterance starting at 0 reaches the general rewrite.
            val r = IntentRewriter.rewrite(spoken, purpose, raw) ?: return
            if (remember) rememberUndoTo(old, bannerName(spoken, r.text))
            intentLiteral = said
            intentResult = r.text
            buffer.replace(at..buffer.text().lastIndex, r.text)
            redraw()
        }
    }

    /**
     * Returns the respeak target only while it fits the buffer, and clears it otherwise.
     */
    private fun pendingTarget(): IntRange? {
        val span = respeakTarget ?: return null
        if (span.first < 0 || span.last >= buffer.text().length || span.first > span.last) {
            respeakTarget = null
            return null
        }
        return span
    }

    /**
     * Lands text: a spoken newline in a multi-line field, an insertion at the caret, a respeak of
     * the target, or the edit decision. It returns true only when text was appended, which is when
     * callers offer the autocorrection undo and apply intents.
     */
    private fun applyText(text: String, decision: SpokenEdit.Decision? = null): Boolean {
        if (multiLineField && SpokenKey.isNewline(text)) {
            val at = insertAt?.coerceIn(0, buffer.text().length) ?: buffer.text().length
            rememberUndo(context.getString(R.string.inserted, "换行"))
            if (at >= buffer.text().length) buffer.appendLiteral("\n") else buffer.insertLiteral(at, "\n")
            insertAt = null
            struck = null
            transcript.clearStrike()
            redraw()
            transcript.ensureVisible(at + 1)
            return false
        }
        insertAt?.let { splice ->
            val at = splice.coerceIn(0, buffer.text().length)
            val line = Fragment.trim(text)
            insertAt = null
            if (line.isBlank()) {
                say(context.getString(R.string.splice_nothing_heard))
                return false
            }
            rememberUndo(context.getString(R.string.inserted, line))
            // The caret moves to after the insertion unless that is the end.
            val end = buffer.insert(at, line)
            insertAt = end.takeIf { it < buffer.text().length }
            return false
        }
        // A respeak tries spelled letters, then a described character, then a plain replacement.
        // The same text again counts as a failed try and restores the strike.
        pendingTarget()?.let { target ->
            val was = buffer.text().substring(target.first, target.last + 1)
            (streaming as? VolcStreamingAsr)?.replacing = null
            // Tries are counted per target start; a new start resets them to 1.
            if (correctingAt != target.first) {
                correctingAt = target.first
                correctionTries = 1
            } else {
                correctionTries += 1 }
            val byLetter = SpokenLetters.read(text)
            if (byLetter != null) {
                val undoText = buffer.text()
                val heard = buffer.replace(target, byLetter)
                selectReplacement(target.first, heard)
                rememberUndoTo(undoText, context.getString(R.string.changed_to, was, heard), corrected = was)
                pendingPairs.put(was, heard)
                noteCorrection(was, heard, Metrics.Rung.ALPHABET)
                attempts.clear(was)
                respeakTarget = null
                redraw()
                return false
            }
            if (CorrectionLoop.looksLikeDescription(was, text)) {
                CharacterNaming.resolve(text) ?.let { named ->
                    val undoText = buffer.text()
                    val heard = buffer.replace(target, named)
                    selectReplacement(target.first, heard)
                    rememberUndoTo(undoText, context.getString(R.string.changed_to, was, heard), corrected = was)
                    pendingPairs.put(was, heard)
                    noteCorrection(was, heard, Metrics.Rung.DESCRIPTION)
                    attempts.clear(was)
                    respeakTarget = null
                    redraw()
                    return false
                }
            }
            val replacement = Fragment.forReplacement(text, was)
            // An out-of-bounds replacement is recorded as an attempt but still applied, unless it
            // is identical.
            if (!CorrectionLoop.withinBounds(was, replacement)) {
                attempts.record(was, replacement)
            }
            if (replacement == was) {
                attempts.record(was, replacement)
                struck = target
                respeakTarget = null
                sayEscalation(target, was)
                redraw()
                return false
            }
            attempts.clear(was)
            val undoText = buffer.text()
            val heard = buffer.replace(target, replacement)
            selectReplacement(target.first, heard)
            rememberUndoTo(undoText, context.getString(R.string.changed_to, was, heard), learned = heard, corrected = was)
            pendingPairs.put(was, heard)
            noteCorrection(was, heard, Metrics.Rung.RESPEAK)
            // Only plain respeaks are learned.
            onLearn?.let { learn -> learn(heard) }
            respeakTarget = null
            return false
        }
        when (decision) {
            is SpokenEdit.Decision.Replace -> {
                rememberUndo(context.getString(R.string.changed_to, decision.from, decision.to))
                buffer.replace(decision.range, decision.to)
            }
            is SpokenEdit.Decision.NoChange -> {
                // With nothing struck, the band simply says there was no change.
                val struckSpan = struck ?: run {
                    say(context.getString(R.string.no_change))
                    return false
                }
                if (struckSpan.first >= 0 && struckSpan.last < buffer.text().length) {
                    val word = buffer.text().substring(struckSpan.first, struckSpan.last + 1)
                    attempts.record(word, word)
                    sayEscalation(struckSpan, word)
                } else {
                    say(context.getString(R.string.no_change))
                }
            }
            is SpokenEdit.Decision.Append -> {
                buffer.append(decision.text)
                return true
            }
            null -> {
                buffer.append(text)
                return true
            }
        }
        return false
    }

    /**
     * Chooses the primary's label, colours, border, icon and pressed fill from the mode, hold
     * mode, strike and buffer. Example: idle with words gives a white fill, accent ink and an
     * accent border; idle and empty gives an accent fill with a deep gradient and white ink.
     */
    private fun primaryLook( compact: Boolean): PrimaryLook {
        val label = when (mode) {
            Mode.IDLE -> context.getString(
                if (struck != null) R.string.replace_by_voice
                else if (compact) R.string.speak_short else R.string.tap_to_speak
            )
            Mode.LISTENING -> context.getString(
                if (talkMode == TalkMode.HOLD && holdInProgress) R.string.hold_release
                else if (compact) R.string.finish_short else R.string.finish_speaking
            )
            Mode.RECOGNISING -> context.getString(R.string.stop_waiting)
        }
        val shownLabel = if (talkMode == TalkMode.HOLD && mode == Mode.IDLE) {
            context.getString(if (struck != null) R.string.hold_replace_by_voice else R.string.hold_to_speak)
        } else {
            label
        }
        val hasWord = mode == Mode.IDLE && !buffer.isEmpty()
        return PrimaryLook(shownLabel,
            when (mode) {
                Mode.LISTENING -> Tokens.LIVE
                Mode.RECOGNISING -> 0xFFE4E4E7.toInt()
                Mode.IDLE -> if (hasWord) 0xFFFFFFFF.toInt() else Tokens.ACCENT
            },
            when (mode) {
                Mode.RECOGNISING -> 0xFF262626.toInt()
                else -> if (hasWord) Tokens.ACCENT else 0xFFFFFFFF.toInt()
            },
            when (mode) {
                Mode.RECOGNISING -> Tokens.BORDER
                Mode.IDLE -> if (hasWord) Tokens.ACCENT else null
                Mode.LISTENING -> null
            },
            when (mode) {
                Mode.IDLE -> if (hasWord) null else Tokens.ACCENT_DEEP
                Mode.LISTENING -> Tokens.LIVE_DEEP
                Mode.RECOGNISING -> null
            },
            when (mode) {
                Mode.IDLE -> if (struck != null) {
                    R.drawable.ic_again
                } else {
                    R.drawable.ic_mic
                }
                Mode.LISTENING -> R.drawable.ic_stop
                Mode.RECOGNISING -> R.drawable.ic_close
            },
            when (mode) {
                Mode.LISTENING -> Tokens.LIVE_DEEP
                Mode.RECOGNISING -> 0xFFE4E4E7.toInt()
                Mode.IDLE -> if (hasWord) Tokens.ACCENT else Tokens.ACCENT_DEEP
            })
    }

    /**
     * Commits the buffer. It records metrics and a COMMIT event, applies dropFinalMark, joins the
     * text onto the field's text, runs the editor action when asked, remembers surviving pairs,
     * and clears all message state.
     */
    private fun send(performAction: Boolean = true) {
        utteranceSent = true; val full = buffer.text()
        // utteranceSent is set even when the buffer is blank.
        if (full.isBlank()) return
        if (!bufferAdopted) metrics?.messageSent(correctedThisMessage)
        correctedThisMessage = false
        // The COMMIT event points at the message's first utterance.
        val msgFirst = if (firstUtteranceSession == (events?.session ?: 0L)) firstUtteranceOfMessage
            else events?.utterance ?: 0L
        undo = null; undoAddsBack = false
        events?.record(
            Event.Kind.COMMIT,
            mapOf(Event.Field.COMMITTED to full),
            mapOf(
                "chars" to full.length.toLong(),
                "action" to CommitAction.of(imeOptions).ordinal.toLong(),
                "adopted" to if (bufferAdopted) 1L else 0L,
                "direct" to if (performAction) 0L else 1L,
                "autocommit" to if (autoCommitted) 1L else 0L,
                "fromUtterance" to msgFirst,
            ),
        )
        var out = if (dropFinalMark && purpose == FieldPurpose.MESSAGE)
                Punctuation.dropFinalMark(full) else full
        // Adopted text replaces the field, so it is not joined onto what precedes the cursor.
        onCommit?.let {
            // Join the commit onto the text already before the cursor.
            if (!holdsAdoptedText) out = EnglishCase.appended(fieldBefore?.invoke() ?: "", out)
            it(out)
        }
        val action = CommitAction.of(imeOptions)
        if (performAction && CommitAction.performs(action)) onEditorAction?.invoke(imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION)
        val adopted = bufferAdopted
        // Remember a pending pair only when its text survived into what was sent.
        if (!adopted) for ((slot, fixed) in pendingPairs) {
            // Example: a pair from wrong to right is remembered only if right appears in the sent
            // text.
            if (fixed.isNotBlank() && fixed in full) onRemember?.invoke(slot, fixed)
        }
        noteFirstRun(sent = true)
        metrics?.sessionEnded(unresolvedSpans)
        unresolvedSpans = 0
        correctionSpan = null
        run { (streaming as? VolcStreamingAsr)?.replacing = null }
        pendingPairs.clear(); correctingAt = null; correctionTries = 0; pickerForced = null
        if (!adopted) {
            recentlySent.addFirst(full); while (recentlySent.size > RECENT_SENT) recentlySent.removeLast()
            (streaming as? VolcStreamingAsr)?.recentContext = recentlySent.toList()
        }
        bufferAdopted = false
        buffer.clear(); respeakTarget = null; insertAt = null; struck = null; transcript.clearStrike()
        redraw()
        say(null)
    }

    /**
     * Sends the previous text without the editor action before a new listen, unless something
     * still points into it.
     */
    private fun commitBeforeNewUtterance() {
        autoCommitted = false
        val text = buffer.text()
        // A pending strike, insertion, re-speak or adopted buffer keeps the text in place.
        if (buffer.isEmpty() || text.isBlank() || struck != null || insertAt != null ||
            respeakTarget != null || bufferAdopted) return
        autoCommitted = true; send(performAction = false)
    }

    /**
     * Starts or stops listening. Starting checks the mic, permit and permission, sends leftovers,
     * resets state, picks a recogniser and registers the tone and settled callbacks. It then
     * starts the live recogniser and the capture, whose result is dropped if a newer capture has
     * started.
     */
    private fun toggleListening() {
        if (!micAllowed) return
        if (listening) {
            stopCapture()
            return
        }
        // No permit means no listening and no message.
        val permit = guard.permit() ?: return
        if (!capture.hasPermission()) {
            say(context.getString(R.string.mic_needed))
            return
        }
        commitBeforeNewUtterance()
        listening = true
        speechStartedAt = SystemClock.elapsedRealtime()
        firstSoundAt = 0L
        firstTextAt = 0L
        firstShownAt = 0L
        transcript.setOnFirstInk {
            if (firstShownAt == 0L) firstShownAt = SystemClock.elapsedRealtime()
        }
        events?.newUtterance()
        val session = events?.session ?: 0L
        // A new message, or a new telemetry session, restamps the message's first utterance.
        if (buffer.isEmpty() || firstUtteranceSession != session) {
            firstUtteranceSession = session
            firstUtteranceOfMessage = events?.utterance ?: 0L
        }
        startSpeechClock()
        markModeInUse = effectiveMarks()
        (streaming as? VolcStreamingAsr)?.enablePunc = true
        pinUtterance()
        noteFirstRun(true)
        // A struck span becomes the target the next utterance replaces.
        val strike = struck
        if (strike != null && respeakTarget == null) {
            respeakTarget = strike
            transcript.markReplacing(strike.first, strike.last + 1)
            struck = null
        }
        // Pending file-pass, reader and retry answers from before are now ignored.
        asrGeneration++
        upgradeBaseline = null
        withdrawAdoption()
        mode = Mode.LISTENING
        undo = null
        transientMessage = null
        retryMessage = null
        partial = ""
        hypothesis = ""
        previousHypothesis = ""
        stableChars = 0
        confirmedChars = 0
        lastSettled = ""
        settledCommitted = ""
        spliceLanded = false
        soundsUnhappy = false
        lastSentenceEndMs = 0
        refreshActions()
        renderPreview()
        // Example: offline with a phone client makes offlineOnly true and uses the phone live
        // recogniser; online in the PHONE arm uses it only when both phone clients exist.
        val offlineOnly = (!onlineNow() || forceOfflineAsr) && offline != null
        val usePhone = offlineOnly || (abArm == AbArm.PHONE && offline != null && offlineLive != null)
        val live = if (noStreaming) null else if (usePhone) offlineLive else streaming
        activeStreamer = live
        phoneListened = usePhone
        if (offlineOnly) say(context.getString(R.string.offline_listening))
        live?.onTone { tone ->
            post {
                // Frustration is reported once, when the tone turns unhappy, not for each unhappy
                // tone.
                val unhappy = Escalation.soundsUnhappy(tone.emotion, tone.score, tone.degree)
                if (unhappy && !soundsUnhappy) {
                    events?.frustration(phoneListened, true, score = tone.score, degree = tone.degree)
                }
                soundsUnhappy = unhappy
            }
        }
        live?.onSettled { settled ->
            post {
                lastSettled = settled
                // After send, a late settled result is ignored once listening has stopped.
                if (utteranceSent && !listening) return@post
                markModeInUse = effectiveMarks()
                commitSettled(settled)
                val restored = intentRestored
                if (restored) {
                    intentRestored = false
                    if (!listening) {
                        applyIntent(false)
                        redraw()
                    }
                }
                // After capture has ended with nothing pending, the settle finishes the utterance:
                // it stops waiting, shows the source if asked, applies the intent unless just
                // restored, and settles.
                if (!listening && respeakTarget == null && insertAt == null) {
                    if (mode == Mode.RECOGNISING) {
                        asrGeneration++
                        mode = Mode.IDLE
                        transcript.transcribing = false
                    }
                    if (showAsrSource) {
                        val name = if (phoneListened) offline?.name ?: "phone" else "cloud"
                        val source = name + " " +
                            (if (stoppedAt > 0L) SystemClock.elapsedRealtime() - stoppedAt else 0L) + "ms settled"
                        transientMessage = source
                        Log.i("ElderKeyboard", "source: $source")
                    }
                    if (!restored) applyIntent()
                    settleNow()
                    refreshActions()
                }
                if (listening) {
                    // While listening, the settled length raises the stable count, capped at the
                    // hypothesis length; confirmed text grows only when more text follows the
                    // settled part.
                    stableChars = maxOf(stableChars, settled.length).coerceAtMost(hypothesis.length)
                    if (hypothesis.length > settled.length) {
                        confirmedChars = maxOf(confirmedChars, settled.length)
                    }
                    renderPreview()
                }
            }
        }
        live?.start(
            bias, permit, guard.learningPermit(),
            { seg, cumulative ->
                post {
                    var text = seg
                    if (firstTextAt == 0L && text.isNotBlank()) firstTextAt = SystemClock.elapsedRealtime()
                    // An incremental segment extends what is already shown.
                    if (!cumulative) text = settledCommitted + hypothesis + text
                    // Example: committed Hello, hypothesis wor and an incremental segment ld give
                    // Hello world, then world once the committed prefix is removed.
                    if (text.startsWith(settledCommitted)) text = text.removePrefix(settledCommitted)
                    hypothesis = text
                    // Characters shared with the previous hypothesis become stable; the count only
                    // rises, and never past the hypothesis length.
                    val common = commonPrefixLength(previousHypothesis, text)
                    stableChars = maxOf(stableChars, common).coerceAtMost(hypothesis.length)
                    previousHypothesis = hypothesis
                    partial = previousHypothesis
                    renderPreview()
                }
            },
            { msg -> post { onLiveError(msg) } },
        )
        transcript.listening = true
        val generation = ++captureGeneration
        capture.start(
            { chunk -> activeStreamer?.send(chunk) },
            { level ->
                if (firstSoundAt == 0L && level >= SPEECH_LEVEL) firstSoundAt = SystemClock.elapsedRealtime()
                post { transcript.pushLevel(level) }
            },
            { result ->
                post {
                    // A result from an older capture is dropped.
                    if (generation != captureGeneration) {
                        Log.i("ElderKeyboard", "capture result from a superseded utterance dropped")
                        return@post
                    }
                    stoppedAt = SystemClock.elapsedRealtime()
                    activeStreamer?.stop()
                    onCaptured(result)
                }
            },
        )
    }

    /**
     * Draws the buffer with the live hypothesis composed in: appended, at the insert point, or
     * over the respeak target, trimmed as a fragment when splicing. shownSettled only rises with
     * the volatile start.
     */
    private fun renderPreview() {
        val splicing = respeakTarget != null || insertAt != null
        var shown = punctuate(hypothesis)
        SpokenAddress.joinSpelled(shown)?.let { shown = it }
        val composed = Preview.compose(
            buffer.text(), if (splicing) Fragment.trim(shown) else shown,
            respeakTarget, insertAt, stableChars,
        )
        transcript.setText(composed.text, composed.volatileFrom, composed.volatileTo)
        if (composed.volatileFrom >= 0 && composed.volatileFrom <= composed.text.length) {
            shownSettled = maxOf(shownSettled, composed.volatileFrom)
        }
        val target = respeakTarget
        if (target != null && mode != Mode.IDLE) {
            if (composed.volatileTo > composed.volatileFrom) {
                transcript.markReplacing(composed.volatileFrom, composed.volatileTo)
            } else {
                transcript.markReplacing(target.first, target.last + 1)
            }
        }
        // The caret shows only when idle.
        transcript.setCaret(if (mode == Mode.IDLE && !listening) insertAt ?: composed.text.length else null)
    }

    /**
     * Ends listening and routes the capture result. Audio goes to transcribe; silence lands any
     * streamed splice text or says nothing was heard; a denial clears splice targets and names the
     * cause. Read-back, direct send and a controls refresh follow.
     */
    private fun onCaptured(result: AudioCapture.Result) {
        listening = false
        mode = Mode.IDLE
        previousHypothesis = ""
        transcript.listening = false
        partial = ""
        when (result) {
            is AudioCapture.Result.Audio -> transcribe(result.pcm)
            is AudioCapture.Result.Silence -> {
                val splice = respeakTarget != null || insertAt != null
                // If the streaming recogniser produced text for a splice, land it rather than dropping it.
                val heard = lastSettled.isNotBlank() || hypothesis.isNotBlank()
                Log.i("ElderKeyboard", "silence verdict splice=$splice heard=$heard")
                if (splice && heard) landStreamedSplice()
                else {
                    restoreSelection() // the respeak target stays for the next go
                    insertAt = null
                    say(context.getString(if (splice) R.string.splice_nothing_heard else R.string.err_no_voice))
                }
            }
            is AudioCapture.Result.Denied -> {
                respeakTarget = null; insertAt = null // start clean
                val message = when (result.cause) {
                    AudioCapture.Result.Cause.NoPermission -> R.string.err_no_permission
                    AudioCapture.Result.Cause.Busy -> R.string.err_mic_busy
                    AudioCapture.Result.Cause.Unavailable -> R.string.err_mic_unavailable
                }
                say(context.getString(message))
            }
        }
        readBackNow()
        maybeDirectSend()
        refreshActions()
    }

    // Saves the capture as a WAV under files/itn, pruning older spoken-* files.
    private fun writeKeptAudio(pcm: ByteArray) {
        // Keeps the newest nine earlier spoken files plus this one. The name uses the clock modulo
        // 100000 ms, so names repeat about every 100 s. The logged duration is bytes divided by
        // 32, since 16 kHz 16-bit mono is 32 bytes per ms.
        try {
            val dir = File(context.filesDir, "itn")
            dir.mkdirs()
            dir.listFiles { file -> file.name.startsWith("spoken-") }
                ?.sortedBy { it.lastModified() }
                ?.dropLast(9)
                ?.forEach { it.delete() }
            val file = File(dir, String.format("spoken-%d.wav", System.currentTimeMillis() % 100000L))
            FileOutputStream(file).use { stream ->
                stream.write(wavHeader(pcm.size))
                stream.write(pcm)
            }
            Log.i("ElderSpoken", "kept ${file.name} ${pcm.size / 32}ms")
        } catch (e: Throwable) {
            Log.w("ElderSpoken", "not kept: ${e.message}")
        }
    }

    // 44-byte RIFF header for 16 kHz mono 16-bit PCM.
    private fun wavHeader(bytes: Int): ByteArray {
        // Little-endian, as WAV requires. The RIFF size is bytes plus 36, which is the file size
        // less 8. Then come fmt size 16, format 1 for PCM, 1 channel, 16000 Hz, 32000 bytes per
        // second (16000 times 2), block align 2, 16 bits, and the data size.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.UTF_8))
        header.putInt(bytes + 36)
        header.put("WAVE".toByteArray(Charsets.UTF_8))
        header.put("fmt ".toByteArray(Charsets.UTF_8))
        header.putInt(16)
        header.putShort(1)
        header.putShort(1)
        header.putInt(16000)
        header.putInt(32000)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.UTF_8))
        header.putInt(bytes)
        return header.array()
    }

    /**
     * Finishes an utterance from its audio. Streamed text with no splice is put down at once, and
     * settled streaming text ends it without a file pass. Otherwise a background pass on the cloud
     * or phone recogniser runs; its answer upgrades the early text or lands through onTranscribed,
     * and is dropped if the generation moved.
     */
    private fun transcribe(pcm: ByteArray) {
        lastAudio = pcm
        keepForComparison(pcm)
        recordSpeechCost(pcm)
        val client = asr ?: run { say(context.getString(R.string.no_asr)); return }
        val streamed = hypothesis

        // Streamed text with no pending edit is put down now; the file pass may revise it later.
        val preemptive = hypothesis.isNotBlank() && respeakTarget == null && insertAt == null
        if (preemptive) {
            val message = asMessage(hypothesis)
            // settlingFrom, sentenceStart and unsettledFrom all point at where the early text
            // begins, so upgradeTo and commitSettled can replace it.
            settlingFrom = buffer.text().length
            sentenceStart = buffer.text().length
            unsettledFrom = buffer.text().length
            buffer.append(message.text)
            hypothesis = ""
            noteHeldBack(message)
            hypothesis = ""
            stableChars = 0
            mode = Mode.IDLE
            transcript.transcribing = false
            upgradeBaseline = buffer.text()
            redraw()
        } else {
            mode = Mode.RECOGNISING
            transcript.transcribing = true
        }

        awaitingFinalMs = SystemClock.elapsedRealtime()

        // The streaming pass already settled text: use it without a file pass.
        if (lastSettled.isNotBlank()) {
            // Shows where the settled text came from and how long it took.
            if (showAsrSource) transientMessage = "${if (phoneListened) (offline?.name ?: "phone") else "cloud"} ${if (stoppedAt > 0) SystemClock.elapsedRealtime() - stoppedAt else 0}ms settled"
            shadowCompare(pcm, lastSettled, shownPhone = phoneListened, shownMs = if (stoppedAt > 0) SystemClock.elapsedRealtime() - stoppedAt else -1L)
            if (respeakTarget == null && insertAt == null) applyIntent()
            // With early text already down, the utterance settles and the reader may judge it,
            // unless writing directly.
            if (preemptive) {
                settleNow()
                refreshActions()
                if (!directOutput) askReader(lastSettled)
                return
            }
            if (respeakTarget == null && insertAt == null) { mode = Mode.IDLE; transcript.transcribing = false; settleNow() }
            else {
                // A pending edit takes the streamed text.
                onTranscribed(AsrResult.Text(lastSettled), decision = null)
            }
            refreshActions(); askReader(lastSettled)
            return
        }

        val generation = ++asrGeneration
        refreshActions()

        val words = buffer.text()
        val respeaking = respeakTarget != null
        val phone = offline
        // The phone recogniser answers when offline, when forced, or in the PHONE arm.
        val phoneOnly = !onlineNow() || (forceOfflineAsr && phone != null) || (abArm == AbArm.PHONE && phone != null)
        val asrStartedAt = SystemClock.elapsedRealtime()
        thread(name = "elder-ime-asr") {
            var fromPhone = false
            val initial = if (phoneOnly && phone != null) {
                fromPhone = true; phone.transcribe(pcm, null)
            } else {
                val first = client.transcribe(pcm, bias)
                // Fall back to the phone only when the service could not be reached.
                if (first is AsrResult.Error && phone != null &&
                    (first.message.contains("network", ignoreCase = true) ||
                     first.message.contains("timed out", ignoreCase = true))) {
                    fromPhone = true; phone.transcribe(pcm, null)
                } else first
            }
            val elapsedMs = SystemClock.elapsedRealtime() - asrStartedAt
            if (initial is AsrResult.Text) shadowCompare(pcm, initial.text, shownPhone = fromPhone, shownMs = elapsedMs)
            post {
                if (generation == asrGeneration) {
                    if (fromPhone) offlineAnswered = initial is AsrResult.Text
                    if (showAsrSource) asrSource = "${if (fromPhone) phone?.name else client.name} ${elapsedMs}ms ${initial::class.simpleName}"
                }
            }
            // The streamed text stands in when the file pass gave no text.
            val raw0 = (initial as? AsrResult.Text)?.text?.takeIf { it.isNotBlank() } ?: streamed
            val raw = if (raw0.isBlank()) raw0 else tidy?.clean(raw0) ?: raw0
            if (raw0.isNotBlank() && tidy != null) {
                events?.record(Event.Kind.TIDY, nums = mapOf(
                    "changed" to (if (raw == raw0) 0L else 1L),
                    "rawChars" to raw0.length.toLong(),
                    "cutChars" to (raw0.length - raw.length).coerceAtLeast(0).toLong()))
            }
            // An edit decision needs a text answer, words already in the buffer, and no respeak.
            val decision = if (initial is AsrResult.Text && words.isNotBlank() && !respeaking) {
                edits?.decide(words, raw, bias.terms, phonetics)
            } else null
            // Text counts when the file pass answered or streaming had text, so an error with
            // streamed text lands the streamed words.
            val hasText = initial is AsrResult.Text || streamed.isNotBlank()
            post {
                Log.i("ElderKeyboard", "file pass ${initial::class.simpleName} ${(initial as? AsrResult.Error)?.message.orEmpty()} len=${(initial as? AsrResult.Text)?.text?.length ?: -1} streamed=${streamed.length} current=${generation == asrGeneration} upgrading=$preemptive insertAt=$insertAt target=${respeakTarget != null}")
                // Drop results from a pass that has since been superseded.
                if (generation != asrGeneration) return@post
                // The text is already down; the better reading replaces it.
                if (preemptive) { upgradeTo(raw); return@post }
                onTranscribed(if (hasText) AsrResult.Text(raw) else initial, decision)
            }
        }
    }

    // ms after speech began, for a stamp; -1 when the stamp or the beginning is missing.
    private fun since(at: Long): Long =
        if (at == 0L || speechStartedAt == 0L) -1L else at - speechStartedAt

    // Records timing and streaming counters for this utterance; -1 where the streaming client has none.
    private fun recordSpeechCost(pcm: ByteArray) {
        // One PERF event per utterance. Fields the streaming client lacks are -1, and since gives
        // -1 for missing stamps.
        val volc = streaming as? VolcStreamingAsr
        val speechMs = if (speechStartedAt > 0L) SystemClock.elapsedRealtime() - speechStartedAt else 0L
        events?.recordForUtterance(Event.Kind.PERF, nums = mapOf(
            "phone" to (if (phoneListened) 1L else 0L),
            "handshakeMs" to (volc?.handshakeMs?.toLong() ?: -1L),
            "configuredMs" to (volc?.configuredMs?.toLong() ?: -1L),
            "speechMs" to speechMs,
            "sentences" to (volc?.settles?.toLong() ?: -1L),
            "restarts" to (volc?.rotations?.toLong() ?: -1L),
            "recoveries" to (volc?.recoveries?.toLong() ?: -1L),
            "audioDropped" to (volc?.droppedFrames?.toLong() ?: -1L),
            "mutedMs" to (volc?.mutedMs?.toLong() ?: -1L),
            "heardMs" to (volc?.heardMs?.toLong() ?: -1L),
            "chars" to buffer.text().length.toLong(),
            "tapToSoundMs" to since(firstSoundAt),
            "tapToTextMs" to since(firstTextAt),
            "tapToShownMs" to since(firstShownAt)))
    }

    // Stops waiting for the file pass and keeps whatever was streamed.
    private fun abandonWait() {
        // Stops waiting on the file pass: the generation bump drops its answer, and any live
        // hypothesis lands at the insert point, over the target, or at the end, with an undo for
        // the first two.
        asrGeneration++
        settlingFrom = null
        mode = Mode.IDLE
        transcript.transcribing = false
        if (hypothesis.isNotBlank()) {
            val at = insertAt
            val range = pendingTarget()
            val spoken = Fragment.trim(hypothesis)
            if (at != null) {
                rememberUndo(context.getString(R.string.inserted, spoken))
                buffer.insert(at.coerceIn(0, buffer.text().length), spoken)
            } else if (range != null) {
                rememberUndo(context.getString(R.string.changed_to, buffer.text().substring(range.first, range.last + 1), spoken))
                buffer.replace(range, spoken)
                selectReplacement(range.first, spoken)
            } else {
                buffer.append(hypothesis)
            }
        }
        insertAt = null
        respeakTarget = null
        hypothesis = ""
        previousHypothesis = ""
        stableChars = 0
        upgradeBaseline = null
        say(context.getString(R.string.stopped_waiting))
        redraw()
    }

    /**
     * Lands the newly settled part of the live recogniser's text. It is skipped while a splice is
     * pending, and after a landed splice it only records the text as committed. It first restores
     * an intent literal, then repairs a restated word or replaces the unsettled tail with the new
     * words.
     */
    private fun commitSettled(settled: String) {
        if (respeakTarget != null || insertAt != null) return
        if (spliceLanded) { spliceLanded = false; settledCommitted = settled; return }

        // A literal kept aside by intent handling is put back once speech settles.
        intentLiteral?.let { literal ->
            intentLiteral = null
            val cur = buffer.text()
            if (cur == intentResult) {             // still the result we wrote in: undo it, quietly
                buffer.replace(0 until cur.length, literal)
                intentRestored = true
            }
        }

        if (settled.isBlank() || settled == settledCommitted) return

        // The shared prefix is what was already settled.
        val already = commonPrefixLength(settledCommitted, settled)
        val fresh = settled.drop(already)            // what may now be added
        if (fresh.isBlank()) return
        settledCommitted += fresh
        val kept = asMessage(fresh)
        if (kept.text.isBlank()) return

        // A spoken restatement of an earlier word repairs that word instead of landing.
        if (respeakTarget == null && insertAt == null) {
            val text = buffer.text()
            // Restatements are sought only within the current utterance and sentence.
            val from = maxOf(utteranceStart, sentenceStart).coerceIn(0, text.length)
            val restatement = Restatement.of(text, kept.text, phonetics, from)
            if (restatement != null) {
                val description = context.getString(
                        R.string.changed_to, restatement.wrong, restatement.right)
                rememberUndo(description, null, restatement.wrong)
                buffer.replace(restatement.range, restatement.right)
                noteCorrection(restatement.wrong, restatement.right, Metrics.Rung.RESPEAK)
                if (hypothesis.startsWith(fresh)) hypothesis = hypothesis.removePrefix(fresh)
                stableChars = 0
                unsettledFrom = null
                settlingFrom = null
                previousSentenceStart = sentenceStart
                sentenceStart = buffer.text().length
                upgradeBaseline = buffer.text()
                redraw(); return
            }
        }

        // The settled words replace the unsettled tail, or are appended when there is none.
        val unsettled = unsettledFrom
        val before = buffer.text()
        previousSentenceStart = sentenceStart
        val interim = unsettled?.let { from -> if (from >= 0 && from <= before.length &&
                from < before.length) before.substring(from) else null }
        // Example: unsettled at 10 in a 14-character buffer replaces 10..13 with the settled
        // words; unsettled at 14 appends them.
        val landed = if (unsettled != null && unsettled >= 0 && unsettled <= before.length) {
            sentenceStart = unsettled
            if (unsettled < before.length) {
                buffer.replace(unsettled until before.length, kept.text)
            } else {
                buffer.append(kept.text)
            }
        } else {
            sentenceStart = before.length
            buffer.append(kept.text)
        }
        settlingFrom = null; unsettledFrom = null; shownSettled = 0; otherReading = null
        // The changed span compares the unsettled text with what replaced it, for the suspect
        // marks.
        changedSpan = interim?.let { Suspect.spanOfChange(it, landed, unsettled ?: 0) }
        offerUndoForAutoCorrections(landed)
        if (hypothesis.startsWith(fresh)) hypothesis = hypothesis.removePrefix(fresh)
        stableChars = 0
        upgradeBaseline = buffer.text()
        noteHeldBack(kept)
        renderPreview()
    }

    // ---- The buffer, and the words around it ----

    /** Clears the streaming recogniser's replacement hint. */
    private fun clearSpliceHint() {
        (streaming as? VolcStreamingAsr)?.replacing = null
    }

    /** The utterance has settled: redraw, read back, and send when writing directly. */
    private fun settleNow() {
        // Clears the splice hint and the settling marker, then redraws, reads back, and sends
        // directly when that is set.
        clearSpliceHint()
        settlingFrom = null
        redraw()
        readBackNow()
        maybeDirectSend()
    }

    /** Direct output: once nothing is pending, the buffer is sent to the field, and a spoken
     *  send phrase performs the field's action. */
    private fun maybeDirectSend() {
        // Sends only when nothing is pending: idle, not adopted, nothing struck, targeted or
        // picked, and no retry. A spoken send phrase is stripped and the field's action performed;
        // a phrase with no other text clears the panel and announces it.
        if (!directOutput || mode != Mode.IDLE || listening || buffer.isEmpty() ||
                bufferAdopted || struck != null || respeakTarget != null || insertAt != null ||
                pickerTarget() != null || retryMessage != null) return
        val action = CommitAction.of(imeOptions)
        val spoken = SendPhrase.strip(buffer.text())
        var sent = false
        if (spoken != null) {
            buffer.replace(0 until buffer.text().length, spoken.text)
            if (spoken.text.isBlank()) {
                buffer.clear()
                readBackPending = false
                say(context.getString(R.string.direct_spoken_empty, spoken.phrase))
                redraw()
                return
            }
        }
        // The editor action runs only for a field that started empty or after a spoken phrase, and
        // only for actions CommitAction performs.
        if ((fieldWasEmpty || spoken != null) && CommitAction.performs(action)) {
            sent = true
            send(performAction = true)
        } else {
            send(performAction = false)
        }
        val note = if (spoken != null && sent) R.string.direct_spoken_sent
            else if (!sent) R.string.direct_written
            else when (action) {
                CommitAction.Kind.SEARCH -> R.string.direct_searched
                CommitAction.Kind.GO -> R.string.direct_went
                CommitAction.Kind.SEND -> R.string.direct_sent
                else -> R.string.direct_written
            }
        say(context.getString(note, spoken?.phrase ?: ""))
    }

    /** Recoverable failure: the utterance settles as it stands, then a retry sits in the band. */
    private fun offerRetry(message: String) {
        retryMessage = message
        settleNow()
        renderBand()
    }

    /**
     * Replaces the early text with the final reading when that is still allowed and worth it; each
     * refusal settles the text as it stands. The checks run in order: a settling point in range, a
     * non-blank final, no strike, a buffer unchanged since the baseline, a different reading,
     * replaceable text, and a difference worth taking.
     */
    private fun upgradeTo(raw: String) {
        val from = settlingFrom ?: run {
            // Nothing is settling: settle as it stands.
            settleNow()
            return
        }
        val buf = buffer.text()
        if (from > buf.length) {
            settleNow()
            return
        }
        // Leading space in the early text is ignored in the comparison.
        val shown = buf.substring(from).trimStart()      // the span the final owns
        val kept = asMessage(raw, Stage.FINAL)
        val newText = kept.text
        if (newText.isBlank()) {
            settleNow()
            return
        }

        // While the user is picking a replacement for a struck word, the final does not rewrite.
        val struck = this.struck
        if (struck != null) {
            settleNow()
            return
        }
        // The buffer changed since the baseline: don't rewrite over it.
        if (buf != upgradeBaseline) {
            settleNow()
            return
        }
        if (newText == shown) {
            settleNow()
            return
        }
        // Past what may still be replaced, the words stay as they are.
        if (!Upgrade.mayReplace(confirmedChars)) {
            settleNow()
            return
        }
        // Small differences are not worth a rewrite.
        if (!Upgrade.worthTaking(shown, newText)) {
            settleNow()
            return
        }

        otherReading = null
        changedSpan = Suspect.spanOfChange(shown, newText, from)
        val summary = ChangeSummary.of(shown, newText)
        rememberUndo(context.getString(R.string.rewrote_as, summary))
        // The whole tail from settlingFrom is replaced, and the new text becomes the baseline.
        if (shown.isNotEmpty()) buffer.delete(from until buf.length)
        buffer.insert(from, newText)
        upgradeBaseline = buffer.text()
        settlingFrom = null
        noteHeldBack(kept)
        if (respeakTarget == null && insertAt == null) {
            applyIntent(raw = raw)
        }
        readBackNow()
        // Direct output: the final has landed, so the utterance may be written out now.
        maybeDirectSend()
        redraw()
    }

    /**
     * Lands a final recognition result. An error offers a retry when speech was heard and the
     * audio kept. Text is cleaned by asMessage and landed by applyText. Afterwards a failed result
     * restores or drops the target, the live state resets, and the offline or source note shows.
     */
    internal fun onTranscribed(r: AsrResult, decision: SpokenEdit.Decision? = null) {
        mode = Mode.IDLE
        transcript.transcribing = false
        awaitingFinalMs?.let { started ->
            metrics?.finalised((SystemClock.elapsedRealtime() - started).toInt())
            awaitingFinalMs = null
        }
        when (r) {
            is AsrResult.Error -> {
                // firstSoundAt of 0 means no speech was ever heard. There is nothing to keep, so
                // only "try again" is said and no retry is offered. (Shown words can't be the test:
                // with any, the streamed text stands in and no error arrives here.)
                val nothingYet = firstSoundAt == 0L
                val message = context.getString(
                    if (nothingYet) R.string.try_again
                    else if (r.message.contains("network", ignoreCase = true) ||
                            r.message.contains("timed out", ignoreCase = true)) R.string.err_network
                    else R.string.err_service
                )
                // A retry needs both heard speech and the kept audio. Offline, the retry also waits
                // for the network to return.
                if (!nothingYet && lastAudio != null && !onlineNow()) {
                    // Offline with the audio kept: retry once the network is back.
                    offerRetry(context.getString(R.string.err_offline_saved))
                    watchForNetwork()
                } else if (!nothingYet && lastAudio != null) {
                    offerRetry(message)
                } else {
                    say(message)
                }
            }
            is AsrResult.LeakSuppressed -> say(context.getString(R.string.try_again))
            is AsrResult.Text -> {
                val splicing = respeakTarget != null || insertAt != null
                val stage = if (splicing) Stage.SPLICE else Stage.FINAL
                // The words being respoken, when the target still fits the buffer.
                val replaced = respeakTarget?.let { target ->
                    val cur = buffer.text()
                    if (target.first >= 0 && target.last < cur.length) {
                        cur.substring(target.first, target.last + 1)
                    } else {
                        null
                    }
                }
                val kept = asMessage(r.text, stage, replaced)
                Log.i("ElderKeyboard",
                        "landing len=${r.text.length} kept=${kept.text.length} insertAt=$insertAt" +
                        " target=${respeakTarget != null} buffer=${buffer.text().length}")
                val applied = applyText(kept.text, decision)
                if (splicing && !applied) spliceLanded = true
                if (applied) offerUndoForAutoCorrections(kept.text)
                if (applied) applyIntent(raw = r.text)
                transcript.resetScroll()
                noteHeldBack(kept, applied)
            }
        }
        // If no streamed text ever arrived, the respeak target goes back to being struck;
        // otherwise it is dropped.
        val nothingYet = firstTextAt == 0L
        val landedText = r is AsrResult.Text
        if (!landedText) {
            if (nothingYet) restoreSelection() else respeakTarget = null
            insertAt = null
        }
        hypothesis = ""
        previousHypothesis = ""
        stableChars = 0
        if (offlineAnswered && landedText) {
            offlineAnswered = false
            if (!onlineNow()) transientMessage = context.getString(R.string.offline_local)
        }
        // The source note, when set, replaces the offline note.
        asrSource?.let {
            transientMessage = it
            asrSource = null
        }
        redraw()
    }

    // Runs the other recogniser on the same audio in the background, marks the words where the
    // two readings differ, and records the comparison.
    private fun shadowCompare(
        pcm: ByteArray,
        shown: String,
        shownPhone: Boolean,
        shownMs: Long,
    ) {
        // Reads the same audio with the other recogniser in the background and records the
        // comparison. It is skipped without both clients, when forced offline, when offline, or
        // with telemetry off.
        val offline = offline ?: run {
            shadowCompareNo("the offline pack is not installed")
            return
        }
        val cloud = asr ?: run {
            shadowCompareNo("no cloud client")
            return
        }
        if (forceOfflineAsr) {
            shadowCompareNo("forced offline in the debug menu")
            return
        }
        if (!onlineNow()) {
            shadowCompareNo("no network")
            return
        }
        val events = this.events ?: run {
            shadowCompareNo("telemetry is off — the disclosure has not been accepted")
            return
        }
        // Session and utterance are captured now, so a later utterance does not claim this
        // comparison.
        val shownSession = events.session
        val shownUtterance = events.utterance
        thread(name = "elder-ime-shadow") {
            val start = SystemClock.elapsedRealtime()
            // When the phone's reading was shown the cloud reads the other side, and the reverse.
            val result = if (shownPhone) cloud.transcribe(pcm, bias) else offline.transcribe(pcm, null)
            val ms = SystemClock.elapsedRealtime() - start
            val other = (result as? AsrResult.Text)?.text.orEmpty()
            post {
                // Marks apply only while idle and not listening; they are mapped onto the
                // buffer as it stands now.
                val words = Suspect.spansOfChange(other, shown)
                // Spans are mapped onto the buffer as it is now, and applied only when idle and
                // not listening.
                val buf = buffer.text()
                val mappedSpans = Suspect.mapSpans(shown, buf, words)
                if (mappedSpans.isNotEmpty() && !listening && mode == Mode.IDLE) {
                    modelSpans = mappedSpans
                    modelAlternatives = mappedSpans.zip(words) { mapped, span ->
                        mapped to otherWordFor(other, shown, span)
                    }.filter { it.second.isNotBlank() }.toMap()
                    refreshSuspects()
                }
            }
            events.recordFor(
                shownSession, shownUtterance, Event.Kind.ASR_AB,
                if (other.isNotBlank() && other != shown) mapOf(Event.Field.OTHER to other) else emptyMap(),
                mapOf(
                    "shownPhone" to if (shownPhone) 1L else 0L,
                    "cer" to ReadingCompare.distancePerMille(shown, other).toLong(),
                    "shownChars" to shown.length.toLong(),
                    "otherChars" to other.length.toLong(),
                    "shownMs" to shownMs,
                    "otherMs" to ms,
                    "otherOk" to if (result is AsrResult.Text) 1L else 0L,
                ),
            )
        }
    }

    /** Logs why the A/B shadow compare was skipped. */
    private fun shadowCompareNo(reason: String) {
        Log.i("ElderKeyboard", "shadow compare skipped: $reason")
    }
}
