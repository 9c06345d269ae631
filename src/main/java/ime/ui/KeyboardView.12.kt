package ime.ui

import android.content.Context
import android.widget.FrameLayout
import ime.app.LiveAsr
import ime.app.VolcStreamingAsr
import ime.asr.AsrClient
import ime.buffer.TranscriptBuffer
import ime.correct.CharacterNaming
import ime.correct.CorrectionLoop
import ime.correct.SpokenEdit
import ime.correct.SpokenKey
import ime.correct.SpokenLetters
import ime.correct.Suspect
import ime.elder.R
import ime.intent.FieldPurpose
import ime.intent.IntentRewriter
import ime.intent.SpokenAddress
import ime.telemetry.Metrics
import ime.text.ChangeSummary
import ime.text.Fragment

class KeyboardView(
    context: Context,
    private val asr: AsrClient,
    private val streaming: LiveAsr?,
    private val pendingPairs: LinkedHashMap<String, String>,
    private val buffer: TranscriptBuffer,
    private val transcript: Transcript,
    private val attempts: CorrectionLoop.Tracker) : FrameLayout(context)
{
    private var correctedBefore: (() -> Collection<String>)? = null
    private var otherReading: String? = null
    private var changedSpan: IntRange? = null
    private var modelSpans: List<IntRange> = emptyList()

    /**
     * Suspect highlighting is suppressed while listening or when the text is blank. Otherwise
     * stale spans are dropped first so Suspect only sees ranges inside the current text.
     */
    private fun refreshSuspects() {
        val text = buffer.text()
        // Spans in `text` coordinates. Drop any that the buffer has since run past
        // rather than letting them crash or highlight the wrong word.
        changedSpan = changedSpan?.takeIf { it.first >= 0 && it.last < text.length }
        modelSpans = modelSpans.filter { it.first >= 0 && it.last < text.length }
        val spans = if (text.isBlank() || listening) emptyList()
                    else Suspect.spans(text, otherReading, correctedBefore?.invoke().orEmpty(), changedSpan, modelSpans)
        transcript.setSuspects( spans)
    }

    /**
     * Carries one span of `shown` over to the same words in `other`, returning "" when it has no
     * counterpart. The start is clamped into `other` and the end is clamped between start and the
     * last index, so an overlong mapped span is cut at the end of `other`.
     */
    private fun otherWordFor(other: String, shown: String, span: IntRange): String {
        val mapped = Suspect.mapSpans(shown, other, listOf(span)).firstOrNull() ?: return ""
        val start = mapped.first.coerceIn(0, other.length - 1)
        return other.substring(start, mapped.last.coerceIn(start, other.length - 1) + 1)
    }


    private lateinit var talkMode: TalkMode
    private lateinit var mode: Mode
    private lateinit var purpose: FieldPurpose
    private var listening = false
    private var holdInProgress = false
    private var multiLineField = false
    private var insertAt: Int? = null
    private var struck: IntRange? = null
    private var utteranceStart = 0
    private var settledCommitted = ""
    private var onLearn: ((String) -> Unit)? = null
    private var correctingAt: Int? = null
    private var correctionTries = 0
    private var respeakTarget: IntRange? = null

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    private var intentResult: String? = null
    private var intentLiteral: String? = null

    /**
     * Only rewrites the text spoken since utteranceStart. The order matters: spoken address, then
     * number, then joined spelling, then host rewrites, then the general rewrite. Each path that
     * changes the text returns.
     */
    private fun applyIntent(remember: Boolean = true, raw: String? = null) {
        val at = utteranceStart.coerceIn(0, buffer.text().length)
        val said = buffer.text().substring(at)
        if (said.isBlank()) return
        // An explicit raw wins; otherwise the settled transcript is used, and blank counts as
        // none.
        val raw = raw ?: settledCommitted.takeUnless { it.isBlank() }
        // Captured before any replacement so that undo restores the whole field as it was before
        // this rewrite.
        val old = buffer.text()
        val bannerName = { old:String,new:String ->
            val summary = ChangeSummary.of(old, new)
            context.getString(R.string.rewrote_as, summary)
        }
        var spoken = said
        SpokenAddress.find(said)?.let { address ->
            if (remember) rememberUndoTo(old, bannerName(said.substring(address.range), address.written))
            intentLiteral = null
            buffer.replace((at + address.range.first)..(at + address.range.last), address.written)
            redraw()
            // Only web fields go on to the rewrites below.
            if (purpose != FieldPurpose.WEB) return
            spoken = buffer.text().substring(at)
        }

        // The second argument is 1 for number and phone fields and 2 for every other purpose.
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

        // A multi-sentence utterance that names a host replaces the whole field with that host.
        // This only happens in a web field when the utterance starts at the beginning.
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
            val r = IntentRewriter.rewrite(spoken, purpose, raw) ?: return
            if (remember) rememberUndoTo(old, bannerName(spoken, r.text))
            intentLiteral = said
            intentResult = r.text
            buffer.replace(at..buffer.text().lastIndex, r.text)
            redraw()
        }
    }

    /**
     * Clears a respeak target that no longer fits the buffer, or is inverted, so later substring
     * calls cannot go out of range.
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
     * Returns true only when text was appended. Newline, splice, respeak and replacement paths all
     * return false. A pending splice and a respeak target are both handled before the decision.
     */
    private fun applyText(text: String, decision: SpokenEdit.Decision? = null): Boolean {
        if (multiLineField && SpokenKey.isNewline(text)) {
            // With no splice point the newline goes at the end.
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
            val end = buffer.insert(at, line)
            // The splice point moves to the end of the inserted text so the next utterance
            // continues there. It is cleared once that end reaches the end of the buffer.
            insertAt = end.takeIf { it < buffer.text().length }
            return false
        }
        pendingTarget()?.let { target ->
            val was = buffer.text().substring(target.first, target.last + 1)
            (streaming as? VolcStreamingAsr)?.setReplacing(null)
            // Tries are counted per target start. Moving to a different word resets the count to
            // 1.
            if (correctingAt != target.first) {
                correctingAt = target.first
                correctionTries = 1
            } else {
                correctionTries += 1 }
            // The correction order is spelled letters, then a character description, then a plain
            // respeak.
            val byLetter = SpokenLetters.read(text)
            if (byLetter != null) {
                val undoText = buffer.text()
                val heard = buffer.replace(target, byLetter)
                selectReplacement(target.first, heard)
                rememberUndoTo(undoText, context.getString(R.string.changed_to, was, heard) , written = heard)
                pendingPairs.put(was, heard)
                noteCorrection(was, heard, Metrics.Rung.ALPHABET)
                attempts.clear(was)
                respeakTarget = null
                redraw()
                return false
            }
            // A description that does not resolve falls through to the plain respeak below.
            if (CorrectionLoop.looksLikeDescription(was, text)) {
                CharacterNaming.resolve(text) ?.let { named ->
                    val undoText = buffer.text()
                    val heard = buffer.replace(target, named)
                    selectReplacement(target.first, heard)
                    rememberUndoTo(undoText, context.getString(R.string.changed_to, was, heard), written = heard, old = was)
                    pendingPairs.put(was, heard)
                    noteCorrection(was, heard, Metrics.Rung.DESCRIPTION)
                    attempts.clear(was)
                    respeakTarget = null
                    redraw()
                    return false
                }
            }
            val ranIt = Fragment.forReplacement(text, was)
            if (!CorrectionLoop.withinBounds(was, ranIt)) {
                attempts.record(was, ranIt)
            }
            // Hearing the same word again changes nothing. The span is struck and the user is
            // offered the next escalation instead.
            if (ranIt == was) {
                attempts.record(was, ranIt)
                struck = target
                respeakTarget = null
                sayEscalation(target, was)
                redraw()
                return false
            }
            attempts.clear(was)
            val undoText = buffer.text()
            val heard = buffer.replace(target, ranIt)
            selectReplacement(target.first, heard)
            rememberUndoTo(undoText, context.getString(R.string.changed_to, was, heard), written = heard, old = was)
            pendingPairs.put(was, heard)
            noteCorrection(was, heard, Metrics.Rung.RESPEAK)
            // Only a plain respeak is passed to onLearn; letter and description corrections are
            // not.
            onLearn?.let { felt -> felt(heard) }
            respeakTarget = null
            return false
        }
        when (decision) {
            is SpokenEdit.Decision.Replace -> {
                rememberUndo(context.getString(R.string.changed_to, decision.from, decision.to))
                buffer.replace(decision.range, decision.to)
            }
            is SpokenEdit.Decision.NoChange -> {
                val struckSpan = struck ?: run {
                    say(context.getString(R.string.no_change))
                    return false
                }
                // The struck span may be stale after edits, so it is bounds-checked before reading
                // the word.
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
        // In hold mode the idle label ignores `compact`.
        val labeli = if (talkMode == TalkMode.HOLD && mode == Mode.IDLE) {
            context.getString(if (struck != null) R.string.hold_replace_by_voice else R.string.hold_to_speak)
        } else {
            label
        }
        // An idle button over existing text uses the inverted colours.
        val hasWord = mode == Mode.IDLE && !buffer.isEmpty()
        return PrimaryLook(labeli,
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

}
