package ime.telemetry

import ime.context.InputTypeRouter
import ime.context.VoiceGuard

/**
 * The local learning-data log.
 *
 * Events are appended to the store as one JSON line each and only forgotten
 * after the cloud has acknowledged them through [acknowledge], which moves a
 * monotone cursor.
 *
 * The log is bounded by [MAX_EVENTS]. Acknowledged events are evicted first;
 * if the unacknowledged backlog alone exceeds the cap, its oldest events are
 * dropped and counted.
 *
 * [record] is the only way in and it requires a valid
 * [VoiceGuard.LearningPermit] and the voice surface.
 */
class EventLog(
    private val store: Store,
    private val clock: () -> Long,
) {
    /** Token passed along with every write to the [Store]. */
    class Write

    /**
     * A single token is reused for every store write.
     */
    private val write = Write()

    /** Durable file with one JSON record per line. */
    interface Store {
        /** All events on disk, oldest first. */
        fun load(): List<String>

        /** Append one event line. */
        fun append(line: String, write: Write)

        /** Replace the file with [lines]. */
        fun save(lines: List<String>, write: Write)

        /** Highest [Event.seq] the cloud has acknowledged, or -1. */
        fun cursor(): Long

        fun setCursor(seq: Long)

        /** Events dropped by eviction, or lost to a failed append. */
        fun dropped(): Long
        fun addDropped(n: Long)
    }

    private var nextSeq: Long
    private var written: Long

    val lastSession: Long

    init {
        val existing = store.load()
        // Sequence numbers continue after the highest on disk, so a restart never reuses one; an
        // empty file starts at 0. Lines without a readable seq are ignored.
        nextSeq = (existing.mapNotNull { it.seqOf() }.maxOrNull() ?: -1L) + 1
        // The file is ground truth for how many lines have been written.
        written = existing.size.toLong()
        // The highest session id found on disk, or 0 when there is none.
        lastSession = existing.mapNotNull { it.longField("s") }.maxOrNull() ?: 0L
    }

    /**
     * The numeric value for [key] in a committed event line.
     */
    private fun String.longField(key: String): Long? {
        val needle = "\"$key\":"
        val start = indexOf(needle).takeIf { it >= 0 } ?: return null
        val from = start + needle.length
        var end = from
        // A minus sign is accepted only as the first character, e.g. "s":-3 gives -3; no digits
        // gives null.
        while (end < length && (this[end].isDigit() || (end == from && this[end] == '-'))) end++
        return substring(from, end).toLongOrNull()
    }

    /**
     * Appends one event. Refused (returns false) without a valid [permit],
     * off the voice surface, or when there is no text and no numeric field
     * whose key matches [KEY].
     */
    @Synchronized
    internal fun record(
        kind: Event.Kind,
        permit: VoiceGuard.LearningPermit?,
        surface: InputTypeRouter.Surface,
        text: Map<Event.Field, String> = emptyMap(),
        nums: Map<String, Long> = emptyMap(),
        session: Long = 0,
        utterance: Long = 0,
    ): Boolean {
        if (permit?.valid != true) return false
        if (surface != InputTypeRouter.Surface.VOICE) return false
        val kept = LinkedHashMap<String, Long>(nums.size)
        // Keys must match KEY in full and are otherwise dropped, e.g. "tapToShownMs" is kept and
        // "1x" or "a-b" is not; insertion order is kept.
        for ((k, v) in nums) if (KEY matches k) kept[k] = v
        // Blank text values are not stored, so they count as no text.
        val shown = text.filterValues(String::isNotBlank)
        // Checked before a sequence number is taken, so refused calls leave no gap.
        if (shown.isEmpty() && kept.isEmpty()) return false
        val event = Event(
            t = clock(), seq = nextSeq++,
            kind = kind, session = session, utterance = utterance,
            text = shown,
            nums = kept,
        )
        // Append now; the whole file is only rewritten every EVICT_EVERY records.
        store.append(event.toJson(), write)
        written++
        if (written % EVICT_EVERY == 0L) store.save(evict(store.load()), write)
        return true
    }

    /**
     * Events not yet acknowledged by the cloud, in file order, at most [limit].
     */
    fun pending(limit: Int = BATCH): List<String> {
        val acked = store.cursor()
        return store.load()
            .filter { (it.seqOf() ?: -1) > acked }
            .take(limit)
    }

    /**
     * Durably record that events up to [seq] are acknowledged. Ignored unless
     * [seq] is ahead of the cursor, no later than [sentThrough] and below the
     * next sequence number.
     */
    @Synchronized
    fun acknowledge(seq: Long, sentThrough: Long) {
        // Monotone: a delayed response from an earlier sync must not rewind a cursor
        // that a later one has already advanced past.
        if (seq <= store.cursor() || seq > sentThrough || seq >= nextSeq) return
        // The cursor moves before eviction so that evict sees the newly acknowledged events.
        store.setCursor(seq)
        store.save(evict(store.load()), write) // evict acknowledged events now.
        written = store.load().size.toLong() // See `init`: reconcile the count with ground truth.
    }

    /** Everything on the log, oldest first. */
    fun all(): List<String> = store.load()

    /**
     * Drop the whole log and rewind the cursor.
     */
    @Synchronized
    fun clear() {
        store.save(emptyList(), write)
        // nextSeq is not rewound, so later events keep numbering above the cleared ones.
        store.setCursor(-1)
    }

    /**
     * Events the cloud has acknowledged — not merely uploaded.
     */
    fun acknowledgedCount(): Int =
        store.load().count { (it.seqOf() ?: -1) <= store.cursor() }

    /** Total events dropped by eviction, or lost to a failed append. */
    val dropped: Long
        get() = store.dropped()

    /**
     * Bound the log. Acknowledged events are evicted first. Only when the
     * unacknowledged backlog alone exceeds the cap is it dropped
     * oldest-first, and the dropped events are counted.
     */
    private fun evict(lines: List<String>): List<String> {
        if (lines.size <= MAX_EVENTS) return lines
        val acked = store.cursor()
        // "acknowledged" is seq ≤ cursor, not file order.
        val (uploaded, pending) = lines.partition { (it.seqOf() ?: -1) <= acked }
        // Only pending events that do not fit are counted; dropped acknowledged events are not.
        if (pending.size > MAX_EVENTS) store.addDropped((pending.size - MAX_EVENTS).toLong())
        // Acknowledged lines go first, so they are cut first. With 5040 lines, 300 acknowledged:
        // 40 acknowledged go and nothing is counted.
        return (uploaded + pending).takeLast(MAX_EVENTS)
    }

    /** The event's sequence number, read without a full parse. */
    private fun String.seqOf(): Long? {
        val start = indexOf("\"seq\":").takeIf { it >= 0 } ?: return null
        // 6 is the length of "seq":.
        var end = start + 6
        while (end < length && (this[end].isDigit() || this[end] == '-')) end++
        return substring(start + 6, end).toLongOrNull()
    }

    companion object {
        const val BATCH = 200
        const val MAX_EVENTS = 5000
        // Evicting rewrites the WHOLE file, so it runs in batches rather than on
        // every record. The file may overshoot MAX_EVENTS by up to this much
        // between batches.
        const val EVICT_EVERY = 50

        /** Allowed shape of a numeric field's key. */
        val KEY = Regex("[A-Za-z][A-Za-z0-9_]{0,31}")
    }
}
