package ime.correct

import kotlin.ranges.IntRange

/**
 * Decides what a dictation utterance means: a correction instruction that
 * should overwrite a span of the recent edit buffer, or new text that
 * should be appended.
 */
object VoiceCorrection {

    /**
     * How far back we are willing to reach, counted from the END of the
     * buffer.
     */
    const val RECENT_CHARS = 20

    /** Shortest correction payload that is acted on. */
    const val MIN_PAYLOAD = 2

    sealed interface Outcome {
        /** [range] of the buffer (was [from]) overwritten with [to]; [result] is the new buffer. */
        data class Replaced(val from: String, val to: String, val range: IntRange, val result: String) : Outcome
        /** Append utterance as ordinary text. */
        data class NewText(val text: String) : Outcome
        /** Heard it, but no usable change; [reason] says why. */
        data class NoChange(val payload: String, val reason: String) : Outcome
        /** Several equally plausible places — ask the user to point. */
        data class Ambiguous(val payload: String, val candidates: List<IntRange>) : Outcome
    }

    /** Floor for automatic sound-alike replacement. */
    const val AUTO_FLOOR = 0.85

    /** Minimum share of matching characters for a spell-alike span. */
    const val MIN_SIMILARITY = 0.5

    // A payload made only of these particles is not a correction.
    private const val PARTICLES = "的吧啊呀嘛呢了哦嗯哈啦呗"

    // 把X改成Y / 把X换成Y — an explicit command.
    private val COMMAND = Regex("^把([^，。？！,.?!]{1,10})(?:改成|换成)([^，。？！,.?!]{1,10})$")
    // 不是X，是Y — a correcting frame.
    private val FRAME = Regex("不是([^，。？！,.?!]{1,10})[，,]?\\s*是([^，。？！,.?!]{1,10})")

    /**
     * @param phonetics converts candidate words to pinyin for sound-alike
     *        search; null falls back to matching by characters.
     */
    fun apply(buffer: String, utterance: String, phonetics: Phonetics? = null): Outcome {
        // Anything that is not a correction form is appended unchanged.
        val req = parse(utterance) ?: return Outcome.NewText(utterance)
        val to = req.payload
        // A payload under two characters or made only of particles is treated as ordinary speech,
        // so "应该是的吧" is appended.
        if (to.length < MIN_PAYLOAD || to.all { it in PARTICLES }) return Outcome.NewText(utterance)
        // Used only for the "already present" check; the span searches apply their own
        // recent-window bounds.
        val scope = buffer.takeLast(RECENT_CHARS)

        // Target named: it must be found in the recent text.
        req.wrong?.let { from ->
            val pos = recentIndexOf(buffer, from)
            // An explicit command that misses is reported as NoChange, while a missed "不是X，是Y" is
            // appended, since it may be plain speech.
            if (pos < 0) return if (req.command)
                Outcome.NoChange(to, "the word to change is not on screen")
            else Outcome.NewText(utterance)
            if (from == to) return Outcome.NoChange(to, "target already equals the correction")
            // Only the frame form is gated by sound. Commands, and frames without phonetics,
            // replace unconditionally, and a score equal to the floor is rejected.
            if (!req.command && phonetics != null &&
                similarity(phonetics, from, to) <= AUTO_FLOOR
            ) return Outcome.NewText(utterance)
            val r = pos until pos + from.length
            return Outcome.Replaced(from, to, r, buffer.replaceRange(r, to))
        }

        // No target named: nothing to do if the payload is already in the
        // recent text; otherwise it must match exactly one span there.
        if (to in scope) return Outcome.NoChange(to, "already present in the text")

        // By sound when phonetics is available, otherwise by characters.
        val spans = phonetics?.let { spansBySound(buffer, to, it) }
            ?: spansByCharacters(buffer, to)
        if (spans.isEmpty()) return Outcome.NewText(utterance)
        if (spans.size > 1) return Outcome.Ambiguous(to, spans)
        val r = spans.first()
        // IntRange is inclusive, hence the +1.
        val from = buffer.substring(r.first, r.last + 1)
        if (from == to) return Outcome.NoChange(to, "target already equals the correction")
        return Outcome.Replaced(from, to, r, buffer.replaceRange(r, to))
    }

    /** The payload of the utterance if it parses as a correction, else null. */
    fun extractPayload(utterance: String): String? = parse(utterance)?.payload

    /**
     * What the utterance asks for.
     *  - [Request.wrong] set:  "把X改成Y" or "不是X，是Y" — change X to Y
     *  - [Request.wrong] null: "应该是Y" — put Y in, wherever it goes
     * Everything else is ordinary text and returns null. [Request.command]
     * marks the explicit "把…改成/换成…" form.
     */
    fun parse(utterance: String): Request? {
        // Sentence-final punctuation is stripped so the anchored COMMAND pattern can still match.
        val u = utterance.trim().trimEnd('。', '，', '！', '？', '.', '!', '?')
        COMMAND.find(u)?.let { m ->
            val from = m.groupValues[1].trim()
            val to = m.groupValues[2].trim()
            // A target under two characters, or a payload starting with 了 as in "把X改成了Y", falls
            // through to the other forms rather than returning null.
            if (from.length >= 2 && !to.startsWith("了")) return Request(to, from, true)
        }
        // Unanchored, so the frame may sit anywhere in the utterance, with or without a comma.
        FRAME.find(u)?.let { m ->
            return Request(m.groupValues[2].trim(), m.groupValues[1].trim(), false)
        }
        if (u.startsWith("应该是")) {
            val to = u.removePrefix("应该是").trim()
            if (to.isNotBlank()) return Request(to, null, false)
        }
        return null
    }

    data class Request(val payload: String, val wrong: String?, val command: Boolean)

    /**
     * Last index of [word] in [buffer] if it ends within the last
     * [RECENT_CHARS] characters, else -1.
     */
    internal fun recentIndexOf(buffer: String, word: String): Int {
        val i = buffer.lastIndexOf(word)
        /**
         * The match must end inside the last RECENT_CHARS characters. With length 30, a
         * two-character word at 9 passes (11 > 10) but one at 8 fails. Checking only the last
         * occurrence is enough, because earlier ones end sooner.
         */
        if (i >= 0 && i + word.length > buffer.length - RECENT_CHARS) return i
        return -1
    }

    private fun similarity(p: Phonetics, a: String, b: String) =
        PinyinSimilarity.score(p.syllables(a), p.syllables(b))

    /**
     * Sound-alike spans in the recent part of [buffer]: among windows of the
     * payload's length without punctuation, those scoring above [AUTO_FLOOR]
     * and tying for the best score.
     */
    private fun spansBySound(buffer: String, payload: String, p: Phonetics): List<IntRange> {
        val want = p.syllables(payload).takeIf { it.isNotEmpty() } ?: return emptyList()
        val n = payload.length
        if (buffer.length < n) return emptyList()
        // Windows must start inside the recent part. When the payload exceeds RECENT_CHARS the
        // loop range is empty.
        val lo = maxOf(0, buffer.length - RECENT_CHARS)
        var best = 0.0
        val out = mutableListOf<IntRange>()
        for (i in lo..(buffer.length - n)) {
            val piece = buffer.substring(i, i + n)
            // A span never crosses punctuation or a space.
            if (piece.any { it in MARKS }) continue
            val s = PinyinSimilarity.score(p.syllables(piece), want)
            if (s <= AUTO_FLOOR) continue
            val r = i until i + n
            when {
                // A higher score discards earlier ties.
                s > best -> { best = s; out.clear(); out.add(r) }
                s == best -> out.add(r)
            }
        }
        return out
    }

    /** No phonetics: spell-alike windows tying for the most matching
     *  positions; at least half of the characters must match. */
    private fun spansByCharacters(buffer: String, payload: String): List<IntRange> {
        val n = payload.length
        if (n == 0 || buffer.length < n) return emptyList()
        val lo = maxOf(0, buffer.length - RECENT_CHARS)
        var best = 0.0
        val out = mutableListOf<IntRange>()
        for (i in lo..(buffer.length - n)) {
            val piece = buffer.substring(i, i + n)
            // This counts positional matches, so "天器" against "天气" scores 1/2.
            val s = piece.indices.count { piece[it] == payload[it] }.toDouble() / n
            val r = i until i + n
            when {
                s > best -> { best = s; out.clear(); out.add(r) }
                // Without s > 0, zero-match windows would tie with the initial best of 0.
                s == best && s > 0.0 -> out.add(r)
            }
        }
        // At least half must match, so a three-character payload needs two matching positions.
        if (best < MIN_SIMILARITY) return emptyList()
        return out.map { it.first..it.last }
    }

    private const val MARKS = "，。？！、；：,.?!;: "
}
