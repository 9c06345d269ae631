package ime.ui

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import ime.app.LiveAsr
import ime.app.VolcStreamingAsr
import ime.asr.AsrClient
import ime.asr.AsrResult
import ime.asr.BiasContext
import ime.asr.Upgrade
import ime.buffer.TranscriptBuffer
import ime.context.CommitAction
import ime.correct.Phonetics
import ime.correct.Restatement
import ime.correct.SpokenEdit
import ime.correct.Suspect
import ime.elder.R
import ime.intent.SendPhrase
import ime.telemetry.Event
import ime.telemetry.Metrics
import ime.telemetry.Telemetry
import ime.text.ChangeSummary
import ime.text.ReadingCompare
import kotlin.concurrent.thread

class KeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var metrics: Metrics? = null

    private val transcript: Transcript
    private var mode: Mode = Mode.IDLE
    private var awaitingFinalMs: Long? = null     // when we flushed, for the finalisation clock
    // The settled text already committed from the current stream.
    private var settledCommitted: String = ""
    private var hypothesis: String = ""
    private var previousHypothesis: String = ""
    private var stableChars: Int = 0
    private var listening: Boolean = false
    private val buffer: TranscriptBuffer
    private var phonetics: Phonetics? = null
    private var utteranceStart: Int = 0

    private var confirmedChars: Int = 0
    private var asrSource: String? = null
    private var bufferAdopted: Boolean = false
    private var changedSpan: IntRange? = null
    private var directOutput: Boolean = false
    private var events: Telemetry? = null
    private var fieldWasEmpty: Boolean = false
    private var firstTextAt: Long = 0L
    private var forceOfflineAsr: Boolean = false
    private var imeOptions: Int = 0
    private var insertAt: Int? = null
    private var intentLiteral: String? = null
    private var intentRestored: Boolean = false
    private var lastAudio: ByteArray? = null
    private var offline: AsrClient? = null
    private var offlineAnswered: Boolean = false
    private var otherReading: String? = null
    private var previousSentenceStart: Int = 0
    private var readBackPending: Boolean = false
    private var respeakTarget: IntRange? = null
    private var retryMessage: String? = null
    private var sentenceStart: Int = 0
    private var settlingFrom: Int? = null
    private var shownSettled: Int = 0
    private var spliceLanded: Boolean = false
    private var struck: IntRange? = null
    private var transientMessage: String? = null
    private var unsettledFrom: Int? = null
    private var upgradeBaseline: String? = null
    private val asr: AsrClient?
    private val streaming: LiveAsr?
    private var modelSpans: List<IntRange> = emptyList()
    private var modelAlternatives: Map<IntRange, String> = emptyMap()
    private var bias: BiasContext? = null
    private var intentResult: String? = null

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    enum class Stage(val code: Long) {
        STREAM(1L),
        FINAL(2L),
        SPLICE(3L),
    }

    private fun commitSettled(settled: String) {
        // While a respeak or insertion is pending, settled speech belongs to that splice and does
        // not land in the buffer.
        if (respeakTarget != null || insertAt != null) return
        // A splice that did not apply has already consumed this text. Recording it as committed
        // keeps it from being appended here, and the flag is spent after one use.
        if (spliceLanded) { spliceLanded = false; settledCommitted = settled; return }

        // A literal kept aside by intent handling is put back once speech settles.
        intentLiteral?.let { literal ->
            intentLiteral = null
            // intentLiteral is cleared before the check, so the put-back is tried only once. If
            // the buffer was edited since the intent result was written, the literal is dropped.
            val cur = buffer.text()
            if (cur == intentResult) {             // still the result we wrote in: undo it, quietly
                buffer.replace(0 until cur.length, literal)
                intentRestored = true
            }
        }

        val delta = settled
        if (delta.isBlank() || delta == settledCommitted) return

        // The shared prefix is what was already settled.
        val already = commonPrefixLength(settledCommitted, delta)
        // Only the part past the shared prefix is new. For example, with "hello" already committed
        // and "hello world" settled, the prefix length is 5 and fresh is " world".
        val fresh = delta.drop(already)            // what may now be added
        if (fresh.isBlank()) return
        // The committed record grows before filtering, so words that asMessage drops are never
        // offered again on the next settle.
        settledCommitted += fresh
        val kept = asMessage(fresh)
        if (kept.text.isBlank()) return

        // A spoken restatement of an earlier word repairs that word instead of landing.
        if (respeakTarget == null && insertAt == null) {
            val text = buffer.text()
            // The restatement search starts at the later of the utterance and sentence starts,
            // clamped to the buffer. Only words in the current sentence can be repaired.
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
                // After a repair, the sentence boundary moves to the buffer end, so the next
                // restatement cannot reach back over the repaired word.
                sentenceStart = buffer.text().length
                upgradeBaseline = buffer.text()
                redraw(); return
            }
        }

        // The settled words replace the unsettled tail, or are appended when there is none.
        val unsettled = unsettledFrom
        val before = buffer.text()
        previousSentenceStart = sentenceStart
        // interim is null when the unsettled tail starts at the buffer end or is out of range. In
        // those cases changedSpan below stays null.
        val interim = unsettled?.let { from -> if (from >= 0 && from <= before.length &&
                from < before.length) before.substring(from) else null }
        // An unsettledFrom past the buffer end, such as after the buffer shrank, falls back to a
        // plain append at the end.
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
        (streaming as? VolcStreamingAsr)?.setReplacing(null)
    }

    /** The utterance has settled: redraw, read back, and send when writing directly. */
    private fun settleNow() {
        clearSpliceHint()
        settlingFrom = null
        redraw()
        readBackNow()
        maybeDirectSend()
    }

    /** Direct output: once nothing is pending, the buffer is sent to the field, and a spoken
     *  send phrase performs the field's action. */
    private fun maybeDirectSend() {
        // Any pending state blocks the send: a struck word, a respeak, an insertion, an open
        // picker, a retry offer, or an adopted buffer.
        if (!directOutput || mode != Mode.IDLE || listening || buffer.isEmpty() ||
                bufferAdopted || struck != null || respeakTarget != null || insertAt != null ||
                pickerTarget() != null || retryMessage != null) return
        val action = CommitAction.of(imeOptions)
        val spoken = SendPhrase.strip(buffer.text())
        var sent = false
        if (spoken != null) {
            // The spoken send phrase is stripped from the buffer before anything is sent.
            buffer.replace(0 until buffer.text().length, spoken.text)
            // The send phrase was the whole utterance, so nothing is sent and the buffer is
            // emptied.
            if (spoken.text.isBlank()) {
                buffer.clear()
                readBackPending = false
                say(context.getString(R.string.direct_spoken_empty, spoken.phrase))
                redraw()
                return
            }
        }
        // The field's action runs only when the field was empty or a send phrase was spoken.
        // Otherwise the text is written without the action.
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

    private fun upgradeTo(raw: String) {
        // Every exit that does not rewrite still goes through settleNow, so the utterance always
        // settles exactly once here.
        val from = settlingFrom ?: run {
            // Nothing is settling: settle as it stands.
            settleNow()
            return
        }
        val buf = buffer.text()
        // The buffer is now shorter than where settling began, so the final has no span to own.
        if (from > buf.length) {
            settleNow()
            return
        }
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
        // The comparison uses the trimmed span, but the deletion covers everything from `from`,
        // leading whitespace included.
        if (shown.isNotEmpty()) buffer.delete(from until buf.length)
        buffer.insert(from, newText)
        upgradeBaseline = buffer.text()
        settlingFrom = null
        noteHeldBack(kept)
        // Intent handling is skipped while a splice is pending, as in commitSettled.
        if (respeakTarget == null && insertAt == null) {
            applyIntent(raw = raw)
        }
        readBackNow()
        // Direct output: the final has landed, so the utterance may be written out now.
        maybeDirectSend()
        redraw()
    }

    internal fun onTranscribed(r: AsrResult, decision: SpokenEdit.Decision? = null) {
        mode = Mode.IDLE
        transcript.transcribing = false
        // The finalisation time is measured from the flush to this result and is reported once
        // before being cleared.
        awaitingFinalMs?.let { started ->
            metrics?.finalised((SystemClock.elapsedRealtime() - started).toInt())
            awaitingFinalMs = null
        }
        when (r) {
            is AsrResult.Error -> {
                // firstTextAt of 0 means no words were ever shown. There is nothing to keep, so
                // only "try again" is said and no retry is offered.
                val nothingYet = firstTextAt == 0L
                val message = context.getString(
                    if (nothingYet) R.string.try_again
                    else if (r.message.contains("network", ignoreCase = true) ||
                            r.message.contains("timed out", ignoreCase = true)) R.string.err_network
                    else R.string.err_service
                )
                // A retry needs both shown text and the kept audio. Offline, the retry also waits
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
                    // IntRange is inclusive, so last + 1 is the end of the substring. A target
                    // beyond the buffer yields null.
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
                // Marks the splice text as used so that the following commitSettled does not
                // append it again.
                if (splicing && !applied) spliceLanded = true
                if (applied) offerUndoForAutoCorrections(kept.text)
                if (applied) applyIntent(raw = r.text)
                transcript.resetScroll()
                noteHeldBack(kept, applied)
            }
        }
        val nothingYet = firstTextAt == 0L
        val landedText = r is AsrResult.Text
        if (!landedText) {
            // On failure, when nothing was shown, the prior selection comes back. Otherwise the
            // respeak target is dropped. The insertion point is cleared either way.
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
        // Assigned after the offline note, so a recogniser-source message replaces it.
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
        // The comparison needs both recognisers, the network, no forced offline mode, and accepted
        // telemetry. Each missing condition is recorded as the reason for skipping.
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
        // Session and utterance are captured now, so the record is filed under the utterance that
        // was shown even if another one starts before the thread finishes.
        val shownSession = events.session
        val shownUtterance = events.utterance
        thread(name = "elder-ime-shadow") {
            val start = SystemClock.elapsedRealtime()
            // Runs whichever recogniser did not produce the shown text.
            val result = if (shownPhone) cloud.transcribe(pcm, bias) else offline.transcribe(pcm, null)
            val ms = SystemClock.elapsedRealtime() - start
            // A failed or non-text result counts as an empty reading.
            val other = (result as? AsrResult.Text)?.text.orEmpty()
            post {
                // Marks apply only while idle and not listening; they are mapped onto the
                // buffer as it stands now.
                val words = Suspect.spansOfChange(other, shown)
                val buf = buffer.text()
                val mappedSpans = Suspect.mapSpans(shown, buf, words)
                // Marks are applied on the UI thread and only while idle and not listening. They
                // are discarded when nothing maps onto the current buffer.
                if (mappedSpans.isNotEmpty() && !listening && mode == Mode.IDLE) {
                    modelSpans = mappedSpans
                    // zip pairs mapped spans with source spans by position and stops at the
                    // shorter list. Blank alternatives are then dropped.
                    modelAlternatives = mappedSpans.zip(words) { mapped, span ->
                        mapped to otherWordFor(other, shown, span)
                    }.filter { it.second.isNotBlank() }.toMap()
                    refreshSuspects()
                }
            }
            // The record is written from the background thread whether or not marks were applied.
            // The other reading is attached only when it is non-blank and differs. cer is in per
            // mille.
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

}
