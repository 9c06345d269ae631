package ime.correct

import ime.text.ReadingCompare

/**
 * Works out *which spans of a sentence to mark doubtful*.
 *
 * The spans come from:
 *
 * 1. **Words we have corrected before** that appear in the sentence again.
 *
 * 2. **Our own correcting the sentence changed it.** The before/after diff is
 *    the span worth checking: it is where we just decided something.
 *
 * 3. **The two readings disagree.** The differing middle of the engine's two
 *    readings is a suspect.
 *
 * 4. **Spans handed in by the models.**
 */
object Suspect {

    /**
     * The changed regions of a *pair* of sentences, found by longest common
     * subsequence rather than by trimming from the two ends.
     *
     * Bounded in length, because the LCS table grows with both inputs.
     */
    fun spansOfChange(before: String, now: String, offset: Int = 0): List<IntRange> {
        if (before.isEmpty() || now.isEmpty()) return emptyList()
        if (ReadingCompare.normalise(before) == ReadingCompare.normalise(now)) return emptyList()
        // This check comes before the table allocation. At the bound, the table is 401×401 ints.
        if (before.length > MAX_ALIGN || now.length > MAX_ALIGN) return emptyList()
        val (a, aIx) = wordsOf(before)
        val (b, bIx) = wordsOf(now)
        if (a.isEmpty() || b.isEmpty()) return emptyList()

        // Classic LCS table.
        val t = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in a.length - 1 downTo 0) for (j in b.length - 1 downTo 0) {
            t[i][j] = if (a[i] == b[j]) t[i + 1][j + 1] + 1 else maxOf(t[i + 1][j], t[i][j + 1])
        }
        // Walk it, collecting every run of `now` that the alignment does not use.
        val out = ArrayList<IntRange>()
        var i = 0
        var j = 0
        var runStart = -1
        fun closeRun(end: Int) {
            if (runStart < 0) return
            // The length test counts stripped characters, but the range uses original indices of
            // `now`, so punctuation inside a run is covered. Runs longer than MAX_SPAN are
            // dropped, not cut.
            if (end - runStart in 1..MAX_SPAN) out += (bIx[runStart] + offset)..(bIx[end - 1] + offset)
            runStart = -1
        }
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) {
                closeRun(j); i++; j++
            } else if (t[i + 1][j] >= t[i][j + 1]) i++ else {
                if (runStart < 0) runStart = j
                j++
            }
        }
        // Whatever of `now` is left once `before` is used up is unmatched too.
        if (runStart < 0 && j < b.length) runStart = j
        closeRun(b.length)
        // Spans are found left to right, so the first MAX_SPANS by position are kept.
        return out.take(MAX_SPANS)
    }

    /** The classic LCS table is O(n*m); bound it. */
    private const val MAX_ALIGN = 400

    /** How many separate regions [spansOfChange] returns at most. */
    private const val MAX_SPANS = 4

    /**
     * Map spans from one string's indexing onto another's by alignment.
     */
    fun mapSpans(reading: String, panel: String, spans: List<IntRange>): List<IntRange> {
        if (spans.isEmpty() || reading.isEmpty() || panel.isEmpty()) return emptyList()
        if (reading.length > MAX_ALIGN || panel.length > MAX_ALIGN) return emptyList()
        val t = Array(reading.length + 1) { IntArray(panel.length + 1) }
        for (i in reading.length - 1 downTo 0) for (j in panel.length - 1 downTo 0) {
            t[i][j] = if (reading[i] == panel[j]) t[i + 1][j + 1] + 1 else maxOf(t[i + 1][j], t[i][j + 1])
        }
        // For every index in `reading`, where did it land in `panel`?
        val map = IntArray(reading.length) { -1 }
        var i = 0; var j = 0
        while (i < reading.length && j < panel.length) {
            when {
                reading[i] == panel[j] -> { map[i] = j; i++; j++ }
                // A character of `reading` with no partner lands on the next panel position, so a
                // span that starts on it still gets a start.
                t[i + 1][j] > t[i][j + 1] -> { map[i] = j; i++ }
                // A mismatch with a tie is taken as a one-for-one substitution, keeping both
                // indices in step.
                t[i + 1][j] == t[i][j + 1] -> { map[i] = j; i++; j++ }
                else -> j++
            }
        }
        // Trailing characters of `reading` map to the last panel index, so every entry ends up at
        // zero or above.
        while (i < reading.length) { map[i] = panel.length - 1; i++ }

        return spans.mapNotNull { s ->
            val a = map.getOrNull(s.first)?.takeIf { it >= 0 } ?: return@mapNotNull null
            // A span whose end runs past `reading` shrinks to its mapped start.
            val b = map.getOrNull(s.last)?.takeIf { it >= 0 } ?: a
            // The map never decreases, so this drops only reversed input ranges.
            if (a <= b) a..b else null
        }
    }

    /** Characters that take no part in span offsets: punctuation and symbols. */
    private const val MARKS = "，。？！、；：（）「」“”‘’《》—…·,.?!;:()\"'[]{}<>/\\-_~%\$¥€@#*+=&"

    private fun wordsOf(text: String): Pair<String, IntArray> {
        val sb = StringBuilder(text.length)
        val map = IntArray(text.length)
        for (i in text.indices) {
            val c = text[i]
            if (c.isWhitespace() || c in MARKS) continue
            // Index in the stripped string maps to index in `text`. Only the first sb.length
            // entries are meaningful.
            map[sb.length] = i
            sb.append(c)
        }
        return sb.toString() to map
    }

    fun spanOfChange(before: String, now: String, offset: Int = 0): IntRange? {
        if (before.isEmpty() || now.isEmpty()) return null
        if (ReadingCompare.normalise(before) == ReadingCompare.normalise(now)) return null
        var head = 0
        while (head < before.length && head < now.length && before[head] == now[head]) head++
        var tail = 0
        // The tail never reaches back past `head`, so the two trimmed ends cannot overlap.
        while (tail < before.length - head && tail < now.length - head &&
            before[before.length - 1 - tail] == now[now.length - 1 - tail]
        ) tail++
        if (head >= before.length) return null       // pure insertion: there is no "before" to check
        // Example: "abcd" to "axyd" gives head=1, tail=1, end=2, so the span is 1..2.
        val end = now.length - tail - 1
        if (end < head) return null                  // pure deletion: nothing left to send
        if (head == 0 && tail == 0) return null      // nothing in common: the sentence was rewritten
        if (end - head + 1 > MAX_SPAN) return null
        return (head + offset)..(end + offset)
    }

    private const val MAX_SPAN = 12

    /**
     * Everything worth sending to the model for one commit, as spans.
     *
     * Returns empty when there is nothing.
     */
    fun spans(
        text: String,
        otherReading: String?,
        correctedBefore: Collection<String>,
        changed: IntRange? = null,
        models: List<IntRange> = emptyList(),
    ): List<IntRange> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<IntRange>()

        // 1. Things we have corrected before, that are here again.
        for (w in correctedBefore) {
            // A blank word must be skipped. indexOf("") finds a match at `from` every time, and
            // `from` would never advance.
            if (w.isBlank() || w.length > MAX_WORD) continue
            var from = 0
            while (true) {
                val i = text.indexOf(w, from)
                if (i < 0) break
                out += i..(i + w.length - 1)
                // Matches do not overlap. With "aa" in "aaa", only 0..1 is found.
                from = i + w.length
            }
        }

        // 2. Structural disagreement between the engine's two readings.
        if (otherReading != null) out += disagreements(text, otherReading)

        // 3. What we just changed ourselves.
        if (changed != null) out.add(changed)

        // 4. What the models flagged.
        out += models

        // Spans from all sources must be in `text` indices. Out-of-range or reversed ones are
        // dropped there.
        return merge(out, text.length)
    }

    /**
     * Homophone spans; not wired into [spans].
     */
    private fun homophonesNotUsed(text: String): List<IntRange> = homophones(text)

    private const val MAX_HOMOPHONE = 2  // homophone spans returned at most

    /**
     * Single characters that sound alike and are often written in each
     * other's place.
     */
    private val WATCHED: Set<Char> = (
        "在再那哪的地得他她它以已做作是事里理买卖向像有又到道长涨还孩分份只知"
    ).toSet()

    private fun homophones(text: String): List<IntRange> {
        // Prefer later characters.
        val out = ArrayList<IntRange>()
        // Scanning runs from the end, so the result is in descending order.
        for (i in text.indices.reversed()) {
            if (out.size >= MAX_HOMOPHONE) break
            if (text[i] in WATCHED) out.add(i..i)
        }
        return out
    }

    /** Longest corrected-before word that [spans] looks for. */
    private const val MAX_WORD = 6

    /** Why two readings disagree, in plain words, for the panel to show. */
    fun explain(a: String, b: String?): String {
        if (b == null) return "no second reading"
        val na = ReadingCompare.normalise(a)
        val nb = ReadingCompare.normalise(b)
        if (na == nb) return "the two readings say the same words"
        if (na.isEmpty() || nb.isEmpty()) return "one reading is empty"
        var head = 0
        // This must stay in step with the checks in disagreements, so that the text shown matches
        // what was sent.
        while (head < a.length && head < b.length && a[head] == b[head]) head++
        var tail = 0
        while (tail < a.length - head && tail < b.length - head &&
            a[a.length - 1 - tail] == b[b.length - 1 - tail]) tail++
        val end = a.length - tail - 1
        if (end < head) return "the disagreement is an insertion, not a span (head=$head tail=$tail)"
        val span = end - head + 1
        if (span >= a.length && head == 0 && tail == 0) return "nothing in common: a different sentence"
        if (span > MAX_SPAN) return "span $span is longer than 12 — a rewrite, not a word"
        return "span $head..$end"
    }

    /**
     * The positions where the two readings differ, as one span around the
     * differing middle — not aligned word by word.
     */
    private fun disagreements(a: String, b: String): List<IntRange> {
        val na = ReadingCompare.normalise(a)
        val nb = ReadingCompare.normalise(b)
        if (na == nb || na.isEmpty() || nb.isEmpty()) return emptyList()

        var head = 0
        // Equality is tested on normalised text, but the trimming runs on the raw strings, so the
        // span is in indices of `a` (the committed text).
        while (head < a.length && head < b.length && a[head] == b[head]) head++
        var tail = 0
        while (tail < a.length - head && tail < b.length - head &&
            a[a.length - 1 - tail] == b[b.length - 1 - tail]) tail++

        val end = a.length - tail - 1
        // Pure insertion on one side: nothing of what was written is doubtful,
        // we have only been offered something to add. Not a suspect to send.
        if (end < head) return emptyList()
        val span = end - head + 1
        if (span >= a.length && head == 0 && tail == 0) return emptyList() // unrelated sentences
        if (span > MAX_SPAN) return emptyList() // a rewrite, not a word worth asking about

        return listOf(head..end)
    }

    private fun merge(spans: List<IntRange>, length: Int): List<IntRange> {
        val sorted = spans.filter { it.first >= 0 && it.last < length && it.first <= it.last }.sortedBy { it.first }
        if (sorted.isEmpty()) return emptyList()
        val merged = ArrayList<IntRange>()
        for (s in sorted) {
            val last = merged.lastOrNull()
            // Touching spans merge as well as overlapping ones. For example, 2..4 and 5..7 become
            // 2..7.
            if (last != null && s.first <= last.last + 1) {
                merged[merged.lastIndex] = last.first..maxOf(last.last, s.last)
            } else merged.add(s)
        }
        return merged
    }
}
