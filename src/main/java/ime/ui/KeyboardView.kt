package ime.ui

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ime.app.AudioCapture
import ime.app.Capture
import ime.app.LiveAsr
import ime.app.TtsReader
import ime.asr.AsrClient
import ime.asr.BiasContext
import ime.buffer.TranscriptBuffer
import ime.context.InputTypeRouter
import ime.context.VoiceGuard
import ime.correct.CharacterPicker
import ime.correct.CorrectionLoop
import ime.correct.FuzzyPinyin
import ime.correct.Phonetics
import ime.correct.SpokenEdit
import ime.correct.Suggestions
import ime.correct.Tidy
import ime.correct.Understanding
import ime.correct.WordRanker
import ime.intent.FieldPurpose
import ime.telemetry.AbArm
import ime.telemetry.Event
import ime.telemetry.Metrics
import ime.telemetry.Telemetry
import ime.text.MarkMode
import ime.vocab.CorrectionMemory
import java.util.WeakHashMap

/**
 * The input panel: transcript, suggestion band and action zone in one column,
 * with a scrolling sidebar in the column's right margin.
 */
class KeyboardView(
    context: Context,
    private val profile: Profile,
    private val asr: AsrClient?,
    private val streaming: LiveAsr?,
    private val suggest: Suggestions?,
    private val edits: SpokenEdit?,
    private val tidy: Tidy?,
    bias: BiasContext,
    shared: TranscriptBuffer,
    private val guard: VoiceGuard,
    private val capture: Capture = AudioCapture(context),
) : FrameLayout(context) {

    /** A vertical box whose height is capped at [budget] when one is set. */
    private inner class ActionZone : LinearLayout(this@KeyboardView.context) {
        var budget = 0

        /**
         * Zero or less leaves the parent's spec untouched. A positive budget is in pixels and
         * becomes an AT_MOST cap. With a budget of 300 and the parent offering exactly 500, the
         * zone measures at most 300 but may come out shorter.
         */
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            // The field is read once so the check and the spec below use the same value.
            val budget = this.budget
            super.onMeasure(
                widthSpec,
                if (budget > 0) MeasureSpec.makeMeasureSpec(budget, MeasureSpec.AT_MOST) else heightSpec,
            )
        }
    }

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

    private enum class Mode {
        IDLE,
        LISTENING,
        RECOGNISING,
    }

    private var PUNCT_W_DP = 0
    private var actionsKey: Int? = null
    private var activeStreamer: LiveAsr? = null
    private var asrSource: String? = null
    private var autoCommitted = false
    private var awaitingFinalMs: Long? = null
    private var bufferAdopted = false
    private var changedSpan: IntRange? = null
    private var confirmedChars = 0
    private var correctedBefore: (() -> Collection<String>)? = null
    private var correctedThisMessage = false
    private var correctingAt: Int? = null
    private var correctionSpan: Int? = null
    private var correctionTries = 0
    private var corrections: ((String) -> Pair<String, List<String>>)? = null
    private var directOutput = false
    private var dropFinalMark = false
    private var fieldMarks: MarkMode? = null
    private var fieldRemembers = false
    private var fieldWasEmpty = false
    private var firstShownAt = 0L
    private var firstSoundAt = 0L
    private var firstTextAt = 0L
    private var firstUtteranceOfMessage = 0L
    private var forceOfflineAsr = false
    private var heightAt = 0L
    private var heightFrom = 0
    private var heightTo = 0
    private var heldHeight = 0
    private var holdInProgress = false
    private var imeOptions = 0
    private var insertAt: Int? = null
    private var intentLiteral: String? = null
    private var intentRestored = false
    private var lastAudio: ByteArray? = null
    private var lastBandKey: String? = null
    private var lastPrimaryInk: Int? = null
    private var lastSentenceEndMs = 0
    private var listening = false
    private var marksAsSpaces = false
    var metrics: Metrics? = null
    private var multiLineField = false
    private var noStreaming = false
    private var offlineAnswered = false
    private var offlineLive: LiveAsr? = null
    private var offlineWatch: ConnectivityManager.NetworkCallback? = null
    private var onAdoptAccepted: (() -> Unit)? = null
    private var onAutoPunctuation: ((Boolean) -> Unit)? = null
    private var onClearField: (() -> Unit)? = null
    private var onFeedback: (() -> Unit)? = null
    private var onFieldPunctuation: ((MarkMode) -> Unit)? = null
    private var onForgetCorrection: ((String) -> Unit)? = null
    private var onFuzzyRule: ((FuzzyPinyin.Rule) -> Unit)? = null
    var onLearn: ((String) -> Unit)? = null
    private var onMarksAsSpaces: ((Boolean) -> Unit)? = null
    private var otherReading: String? = null
    private var phoneListened = false
    private var phonetics: Phonetics? = null
    private var pickerDismissed: IntRange? = null
    private var pickerForced: IntRange? = null
    private var pickerSound = 0
    private var pickerSoundChosen = false
    private var picksFor: Pair<String, CharacterPicker.Picks>? = null
    private var previousSentenceStart = 0
    private var primaryView: TextView? = null
    private var readBack = false
    private var readBackPending = false
    private var readButton: TextView? = null
    private var respeakTarget: IntRange? = null
    private var retryMessage: String? = null
    private var sentenceStart = 0
    private var settlingFrom: Int? = null
    private var setupNeeded = false
    private var showAsrSource = false
    private var shownHeight = 0
    private var shownSettled = 0
    private var sideActionKey: String? = null
    private var sideDelete: TextView? = null
    private var sideFeedback: TextView? = null
    private var sidePunct: TextView? = null
    private var sideSettings: TextView? = null
    private var sideSoundKey: String? = null
    private var sideSymbols: TextView? = null
    private var simulateOffline = false
    private var soundsUnhappy = false
    private var speechClock: Runnable? = null
    private var speechStartedAt = 0L
    private var spliceLanded = false
    private var stableChars = 0
    private var stoppedAt = 0L
    private var struck: IntRange? = null
    private var suggestionsSettled = false
    private var symbolPadLetters = false
    private var symbolPadOpen = false
    private var symbolPadUpper = false
    private var transientMessage: String? = null
    private var undo: Undo? = null
    private var undoAddsBack = false
    private var unresolvedSpans = 0
    private var unsettledFrom: Int? = null
    private var upgradeBaseline: String? = null
    private var utteranceSent = false
    private var utteranceStart = 0
    private var wordRanker: WordRanker? = null

    private val column = LinearLayout(context)

    var firstRunState: String = "111"
        set(value) {
            // Every assignment redraws, even when the value is unchanged.
            field = value
            redraw()
        }
    private var pickerRank = -1

    private var bias: BiasContext = bias

    /**
     * This is the same TranscriptBuffer object the caller passed, so changes made through either
     * reference are seen by both.
     */
    private val buffer: TranscriptBuffer = shared
    private var pendingSuggestions: List<String> = emptyList()

    var onCommit: ((String) -> Unit)? = null
    var onDeleteBefore: (() -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null
    var onEditorAction: ((Int) -> Unit)? = null
    private var currentSurface: InputTypeRouter.Surface = InputTypeRouter.Surface.VOICE

    /**
     * These callbacks read transcript, which is declared further down, so neither may fire while
     * the view is still being constructed.
     */
    private val tts: TtsReader = TtsReader(context) { phoneListened = true; events?.finger(); transcript.setReading(null) }.also {
        // Each range reported during read-aloud is highlighted in the transcript. The finish
        // callback above clears it with null.
        it.setOnRange { range -> transcript.setReading(range) }
    }

    private val pendingPairs = LinkedHashMap<String, String>()
    private var modelSpans: List<IntRange> = emptyList()
    private var modelAlternatives: Map<IntRange, String> = emptyMap()
    private var adoptOffer: String? = null

    private var asrGeneration = 0
    private var captureGeneration = 0
    private var fieldBefore: (() -> String?)? = null
    private var fieldEmpty: (() -> Boolean?)? = null
    var onRemember: ((before: String, after: String) -> Unit)? = null
    var onUnlearn: ((String) -> Unit)? = null
    private var rememberedPairs: (() -> List<CorrectionMemory.Pair>)? = null
    private var recordCorrection: ((before: String, after: String, lead: String, rung: Metrics.Rung) -> Unit)? = null

    /** Setting it also routes control taps to [Telemetry.record], or stops routing them when null. */
    var events: Telemetry? = null
        set(value) {
            field = value
            // A null telemetry passes null through, which removes the tap handler instead of
            // leaving the old one recording.
            setOnControlTap(
                value?.let { telemetry ->
                    { control: String ->
                        telemetry.record(
                            Event.Kind.UI,
                            mapOf(Event.Field.CONTROL to control),
                            mapOf("phone" to if (phoneListened) 1L else 0L),
                        )
                    }
                },
            )
        }

    private var offline: AsrClient? = null
    var onFirstRunProgress: ((String) -> Unit)? = null

    var reader: ((before: String, after: String, related: Boolean) -> Understanding)? = null
        /**
         * Outside code can read the reader but only this class can set it.
         */
        private set

    private val transcript = Transcript(context, profile)
    private val status = TextView(context)
    private val actions = ActionZone()
    private val band = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    private var talkMode: TalkMode = TalkMode.DEFAULT
    private var autoPunctuation = true
    private var firstUtteranceSession = -1L
    private var fuzzy = FuzzyPinyin()
    private var markModeInUse = MarkMode.MARKS
    private var lastAutoCorrections: List<String> = emptyList()
    private var lastUncorrected = ""
    private var hypothesis = ""
    private var previousHypothesis = ""
    private var lastSettled = ""
    private var settledCommitted = ""
    private var intentResult = ""
    private var symbolPadWide = true
    private var offlineFor = -1
    /**
     * Volatile makes a write on one thread visible to reads on other threads.
     */
    @Volatile
    private var abArm: AbArm = AbArm.CLOUD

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
    private val sideSlots: MutableList<TextView> = ArrayList()
    /**
     * Weak keys let a removed view be garbage-collected without its entry being cleared by hand.
     */
    private val sideResting = WeakHashMap<View, Int>()
    private val sideActions = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // This matches the column's transition: 200ms, with no start delay in any phase.
        layoutTransition = LayoutTransition().apply {
            setDuration(200)
            setStartDelay(LayoutTransition.APPEARING, 0)
            setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
            setStartDelay(LayoutTransition.DISAPPEARING, 0)
            setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
            // Only this container animates. Parent containers do not run their own change
            // animations when it resizes.
            setAnimateParentHierarchy(false)
        }
    }
    private val sideActionLabels: MutableList<String> = ArrayList()
    private var partial = ""
    private var mode = Mode.IDLE
    private var lastPrimaryFill = -1
    private var micAllowed = true
    private var purpose = FieldPurpose.MESSAGE
    private val attempts = CorrectionLoop.Tracker()
    private val RECENT_SENT = 6
    private var heldShape = -1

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
            val r = 28 * resources.displayMetrics.density
            // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
            // the top two corners are rounded. At density 2.0, r is 56px.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }

        val pad = dp(16)
        // The left edge gets 16dp and the other three sides 12dp.
        column.setPadding(pad, dp(12), dp(12), dp(12))

        column.clipToPadding = false
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Weight 1 gives the transcript whatever height the band and action zone leave over.
        column.addView(transcript, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f))

        column.addView(band, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        actions.orientation = LinearLayout.VERTICAL
        column.addView(actions, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        buildSidebar()

        // The column leaves a right margin as wide as the sidebar, which sits there.
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            .also { it.rightMargin = dp(sidebarWidthDp()) })

        sideScroll.addView(sidebar, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The scroll is 8dp narrower than the column's right margin and sits 8dp in from the edge,
        // so together they fill that margin exactly. A 72dp width gives a 64dp scroll plus 8dp of
        // margin.
        addView(sideScroll, LayoutParams(dp(sidebarWidthDp()) - dp(8), LayoutParams.MATCH_PARENT, Gravity.TOP or Gravity.END)
            .apply { topMargin = dp(12); rightMargin = dp(8); bottomMargin = dp(4) })

        // Keep the panel clear of the system navigation bar.
        setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insets.systemWindowInsetBottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Inside init, bias names the constructor argument, not the property. The two are equal
        // until the property is reassigned.
        transcript.setVocabulary(bias.terms)
        // Reading aloud stops because the struck range changes the text being spoken. The metric's
        // CODE carries the range's start offset.
        transcript.onStrike = { range ->
            buffer.dismiss(range)
            tts.stop()
            events?.finger()
            emit(Metrics.Event.Kind.CORRECTION_ACTION) {
                mapOf(Metrics.Field.ACTION to Metrics.Action.STRIKE, Metrics.Field.CODE to range.first)
            }
            refreshUndo()
        }
        transcript.onCaretPlaced = { at, fromTouch ->
            emit(Metrics.Event.Kind.CORRECTION_ACTION) {
                mapOf(Metrics.Field.ACTION to Metrics.Action.TOUCH,
                      Metrics.Field.CODE to at)
            }
            showCorrection(context, at, fromTouch)
        }
        transcript.onStrikeCleared = {
            transcript.senseId = null
            redraw()
        }
        // The voice surface is set before the first redraw so that redraw draws it.
        showSurface(InputTypeRouter.Surface.VOICE, true, false)
        redraw()
    }

    private val ROOMY_TARGET_DP = 88
    private val SPEECH_TICK_MS = 1000L
    private val MAX_JUDGED_DISCARD = 40
    internal val AUTOSCROLL_HOLD_MS = 1200L
    internal val AUTOSCROLL_MS_PER_DP = 26L
    private val MIN_TARGET_W_DP = 60
    private val SPEECH_LEVEL = 0.12f
    private var pickerSlot = -1
    private var typedMarkAt = -1
    private var typedMarkChar = ' '
    private val recentlySent = ArrayDeque<String>()

    /** Marks first-run steps as done; the others keep their recorded state. */
    private fun noteFirstRun(spoke: Boolean = false, selected: Boolean = false, sent: Boolean = false) {
        // Flags are only ever ORed on, so a step once recorded as done is never cleared by this
        // method.
        val (spokeBefore, selectedBefore, sentBefore) = FirstRun.decode(firstRunState)
        val next = FirstRun.encode(spokeBefore || spoke, selectedBefore || selected, sentBefore || sent)
        // Skipping unchanged states keeps repeat calls from redrawing or firing the progress
        // callback again.
        if (next != firstRunState) {
            // The setter redraws before the callback below sees the new state.
            firstRunState = next
            onFirstRunProgress?.invoke(next)
        }
    }
}
