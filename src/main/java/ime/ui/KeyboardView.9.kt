package ime.ui

import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import ime.app.Capture
import ime.app.LiveAsr
import ime.app.VolcStreamingAsr
import ime.asr.AsrClient
import ime.asr.BiasContext
import ime.buffer.TranscriptBuffer
import ime.context.CommitAction
import ime.context.VoiceGuard
import ime.correct.Escalation
import ime.elder.R
import ime.intent.FieldPurpose
import ime.intent.SpokenAddress
import ime.telemetry.AbArm
import ime.telemetry.Event
import ime.telemetry.Metrics
import ime.telemetry.Telemetry
import ime.text.EnglishCase
import ime.text.Fragment
import ime.text.MarkMode
import ime.text.Punctuation
import kotlin.collections.ArrayDeque
import kotlin.ranges.IntRange

class KeyboardView : FrameLayout {
    /** The live streamer feeding the current capture: the cloud client or the phone engine. */
    private var activeStreamer: LiveAsr? = null
    private var asrGeneration = 0
    private var autoCommitted = false // set when a mic tap committed the buffer before the new utterance
    private var bufferAdopted = false
    private var captureGeneration = 0
    private var confirmedChars = 0
    private var correctedThisMessage = false
    private var correctingAt: Int? = null
    private var correctionSpan: Int? = null
    private var correctionTries = 0
    private var dropFinalMark = false
    private var events: Telemetry? = null
    private var fieldBefore: (() -> String)? = null
    private var firstShownAt = 0L   // first text drawn
    private var firstSoundAt = 0L   // first audible level this utterance
    private var firstTextAt = 0L    // first non-blank partial
    // The first utterance of the message being built.
    private var firstUtteranceOfMessage = 0L
    private var forceOfflineAsr = false
    private var imeOptions = 0
    private var insertAt: Int? = null
    private var intentRestored = false
    private var lastSentenceEndMs = 0
    private var listening = false
    private var metrics: Metrics? = null
    private var noStreaming = false
    /** Offline engine, when installed. */
    private var offline: AsrClient? = null
    private var offlineLive: LiveAsr? = null
    private var onCommit: ((String) -> Unit)? = null
    private var onEditorAction: ((Int) -> Unit)? = null
    private var onRemember: ((String, String) -> Unit)? = null
    private var phoneListened = false
    private var pickerForced: IntRange? = null
    private var respeakTarget: IntRange? = null
    private var retryMessage: String? = null
    private var showAsrSource = false
    private var shownSettled = 0
    private var soundsUnhappy = false
    private var speechStartedAt = 0L
    private var spliceLanded = false
    private var stableChars = 0
    private var stoppedAt = 0L
    private var struck: IntRange? = null
    private var transientMessage: String? = null
    private var undo: Undo? = null
    private var undoAddsBack = false
    private var unresolvedSpans = 0
    private var upgradeBaseline: String? = null
    private var utteranceSent = false
    private val asr: AsrClient
    private val streaming: LiveAsr?
    private val guard: VoiceGuard
    private val capture: Capture
    private val pendingPairs: LinkedHashMap<String, String>
    private var bias: BiasContext? = null
    private val buffer: TranscriptBuffer
    private val transcript: Transcript
    private var firstUtteranceSession = 0L
    private var markModeInUse: MarkMode? = null
    private var hypothesis = "" // running text of this utterance, not yet settled
    private var previousHypothesis = ""
    private var lastSettled = ""
    private var settledCommitted = ""
    @Volatile
    private var abArm: AbArm? = null
    private var partial = ""
    private var mode = Mode.IDLE
    private var micAllowed = false
    private var purpose: FieldPurpose? = null

    // How many of the most-recent sent messages are kept as context for the cloud.
    private val RECENT_SENT: Int

    // Minimum level counted as the first sound of an utterance.
    private val SPEECH_LEVEL: Float

    // The most-recent sent messages, newest first, for cross-session context.
    private val recentlySent: ArrayDeque<String>

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    /**
     * Set before the blank check, so a settled result that arrives after listening stopped is
     * dropped even when nothing was sent.
     */
    private fun send(performAction: Boolean = true) {
        utteranceSent = true; val full = buffer.text()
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
        // Only message fields lose the final mark; other purposes keep the text as spoken.
        var out = if (dropFinalMark && purpose == FieldPurpose.MESSAGE)
                Punctuation.dropFinalMark(full) else full
        onCommit?.let {
            // Join the commit onto the text already before the cursor.
            if (!holdsAdoptedText) out = EnglishCase.appended(fieldBefore?.invoke() ?: "", out)
            it(out)
        }
        val action = CommitAction.of(imeOptions)
        // Only the action bits of imeOptions are passed on; the flag bits are masked off.
        if (performAction && CommitAction.performs(action)) onEditorAction?.invoke(imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION)
        // Captured before bufferAdopted is reset below, so the remembering and recent-context
        // steps still see this message's state.
        val adopted = bufferAdopted
        // Remember a pending pair only when its text survived into what was sent.
        if (!adopted) for ((slot, fixed) in pendingPairs) {
            // Checked against the buffer text, before any final mark is dropped or the text is
            // joined to the field.
            if (fixed.isNotBlank() && fixed in full) onRemember?.invoke(slot, fixed)
        }
        noteFirstRun(ended = true)
        metrics?.sessionEnded(unresolvedSpans)
        unresolvedSpans = 0
        correctionSpan = null
        run { (streaming as? VolcStreamingAsr)?.setReplacing(null) }
        pendingPairs.clear(); correctingAt = null; correctionTries = 0; pickerForced = null
        if (!adopted) {
            // Newest first, capped at RECENT_SENT; with a cap of 3, a fourth send drops the
            // oldest.
            recentlySent.addFirst(full); while (recentlySent.size > RECENT_SENT) recentlySent.removeLast()
            (streaming as? VolcStreamingAsr)?.setRecentContext(recentlySent.toList())
        }
        bufferAdopted = false
        buffer.clear(); respeakTarget = null; insertAt = null; struck = null; transcript.clearStrike()
        redraw()
        say(null)
    }

    private fun commitBeforeNewUtterance() {
        autoCommitted = false
        val text = buffer.text()
        // A pending strike, insertion, re-speak or adopted buffer keeps the text in place.
        if (buffer.isEmpty() || text.isBlank() || struck != null || insertAt != null ||
            respeakTarget != null || bufferAdopted) return
        // No editor action fires here, so an automatic commit never sends or submits the field on
        // its own; the event records it as direct.
        autoCommitted = true; send(performAction = false)
    }

    private fun toggleListening() {
        if (!micAllowed) return
        if (listening) {
            stopCapture()
            return
        }
        val permit = guard.permit() ?: return
        if (!capture.hasPermission()) {
            say(context.getString(R.string.mic_needed))
            return
        }
        // Runs before newUtterance() so the COMMIT event's fallback utterance is the previous one,
        // not the one being started.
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
        // A new message starts on an empty buffer or a new telemetry session; otherwise later
        // utterances keep pointing at the first.
        if (buffer.isEmpty() || firstUtteranceSession != session) {
            firstUtteranceSession = session
            firstUtteranceOfMessage = events?.utterance ?: 0L
        }
        startSpeechClock()
        markModeInUse = effectiveMarks()
        (streaming as? VolcStreamingAsr)?.setEnablePunc(true)
        pinUtterance()
        noteFirstRun(true)
        // A struck span becomes the target the next utterance replaces.
        val strike = struck
        // An existing re-speak target wins; the strike is left pending.
        if (strike != null && respeakTarget == null) {
            respeakTarget = strike
            // IntRange is inclusive and markReplacing takes an exclusive end, so 3..5 marks 3 to
            // 6.
            transcript.markReplacing(strike.first, strike.last + 1)
            struck = null
        }
        asrGeneration++
        upgradeBaseline = null
        // Comes after the auto-commit, which returns early on an adopted buffer, so adopted text
        // is withdrawn rather than sent.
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
        // Offline-only needs an installed engine; without one a forced or offline start still goes
        // to the cloud streamer.
        val offlineOnly = (!onlineNow() || forceOfflineAsr) && offline != null
        val usePhone = offlineOnly || (abArm == AbArm.PHONE && offline != null && offlineLive != null)
        // With no streamer, activeStreamer is null and captured chunks are not sent anywhere.
        val live = if (noStreaming) null else if (usePhone) offlineLive else streaming
        activeStreamer = live
        phoneListened = usePhone
        if (offlineOnly) transientMessage = context.getString(R.string.offline_listening)
        live?.onTone { tone ->
            post {
                val unhappy = Escalation.soundsUnhappy(tone.emotion, tone.score, tone.degree)
                // Frustration is recorded only on the change to unhappy, not on every unhappy
                // tone.
                if (unhappy && !soundsUnhappy) {
                    events?.frustration(phoneListened, true, score = tone.score, degree = tone.degree)
                }
                soundsUnhappy = unhappy
            }
        }
        live?.onSettled { settled ->
            post {
                lastSettled = settled
                if (utteranceSent && !listening) return@post
                markModeInUse = effectiveMarks()
                commitSettled(settled)
                val restored = intentRestored
                // A restored intent is applied here once, and the general applyIntent below is
                // skipped for it.
                if (restored) {
                    intentRestored = false
                    if (!listening) {
                        applyIntent(false)
                        redraw()
                    }
                }
                // A pending re-speak or insertion keeps the utterance open; settling only happens
                // once both are resolved and listening stopped.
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
                    // stableChars never shrinks but never exceeds the hypothesis: stable 5,
                    // settled 8, hypothesis 6 gives 6.
                    stableChars = maxOf(stableChars, settled.length).coerceAtMost(hypothesis.length)
                    if (hypothesis.length > settled.length) {
                        // Confirmed only when the hypothesis runs past the settled text.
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
                    // Cumulative results repeat committed text; stripping it keeps hypothesis to
                    // the unsettled part only.
                    if (text.startsWith(settledCommitted)) text = text.removePrefix(settledCommitted)
                    hypothesis = text
                    val common = commonPrefixLength(previousHypothesis, text)
                    // The part shared with the previous hypothesis counts as stable; it can only
                    // grow.
                    stableChars = maxOf(stableChars, common).coerceAtMost(hypothesis.length)
                    previousHypothesis = hypothesis
                    partial = previousHypothesis
                    renderPreview()
                }
            },
            { msg -> post { onLiveError(msg) } },
        )
        transcript.listening = true
        // Each start takes a new generation so a late result from an earlier capture is recognised
        // below.
        val generation = ++captureGeneration
        capture.start(
            { chunk -> activeStreamer?.send(chunk) },
            { level ->
                if (firstSoundAt == 0L && level >= SPEECH_LEVEL) firstSoundAt = SystemClock.elapsedRealtime()
                post { transcript.pushLevel(level) }
            },
            { result ->
                post {
                    if (generation != captureGeneration) {
                        Log.i("ElderKeyboard", "capture result from a superseded utterance dropped")
                        return@post
                    }
                    // Recorded for the settle latency shown when showAsrSource is on.
                    stoppedAt = SystemClock.elapsedRealtime()
                    activeStreamer?.stop()
                    onCaptured(result)
                }
            },
        )
    }

    private fun renderPreview() {
        val splicing = respeakTarget != null || insertAt != null
        // During a splice the fragment is trimmed so it fits between the surrounding buffer text.
        var shown = punctuate(hypothesis)
        SpokenAddress.joinSpelled(shown)?.let { shown = it }
        val composed = Preview.compose(
            buffer.text(), if (splicing) Fragment.trim(shown) else shown,
            respeakTarget, insertAt, stableChars,
        )
        transcript.setText(composed.text, composed.volatileFrom, composed.volatileTo)
        // shownSettled only grows and only moves to a position inside the shown text.
        if (composed.volatileFrom >= 0 && composed.volatileFrom <= composed.text.length) {
            shownSettled = maxOf(shownSettled, composed.volatileFrom)
        }
        val target = respeakTarget
        if (target != null && mode != Mode.IDLE) {
            // The live replacement text is marked while it exists; before any arrives, the
            // original target span stays marked.
            if (composed.volatileTo > composed.volatileFrom) {
                transcript.markReplacing(composed.volatileFrom, composed.volatileTo)
            } else {
                transcript.markReplacing(target.first, target.last + 1)
            }
        }
        // The caret shows only when idle.
        transcript.setCaret(if (mode == Mode.IDLE && !listening) insertAt ?: composed.text.length else null)
    }
}
