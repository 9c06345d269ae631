package ime.telemetry

/**
 * Correction-ladder counters, first-utterance outcomes, latency timings and send counts.
 *
 * Everything is kept as a single encoded string in [Store]; each mutation reloads from the
 * store first and writes back afterwards.
 */
class Metrics(private val store: Store) {

    private val counts = LinkedHashMap<String, Int>()
    private val timings = LinkedHashMap<String, MutableList<Int>>()
    private val lock = Any()

    init {
        decode(store.load())
    }

    /** Backing store for the encoded counters and timings. */
    interface Store { fun load(): String; fun save(encoded: String) }

    /** Correction-ladder step that resolved a correction. */
    enum class Rung { CANDIDATE, RESPEAK, ALPHABET, DESCRIPTION, PICKER, DELETED }

    /** A correction step the user took by hand, as the keyboard reports it (see [record]). */
    object Event { enum class Kind { CORRECTION_ACTION } }

    /** What a recorded step carries: its [Action] and a text offset. */
    enum class Field { ACTION, CODE }

    /** The hand-made correction steps: a word struck, a caret placed. */
    enum class Action { STRIKE, TOUCH }

    /** Outcome of a first utterance, failures included. */
    enum class FirstUtterance { TEXT_ARRIVED, SOCKET_FAILED, HANDSHAKE_FAILED, CLOSED_WITHOUT_TEXT }

    data class Snapshot(
        val correctionsStarted: Int,
        val resolved: Map<Rung, Int>,
        val abandoned: Int,
        val firstUtterances: Map<FirstUtterance, Int>,
        val coldStartMs: List<Int>,
        // Timings: newest samples only, bounded by SAMPLES.
        val finaliseMs: List<Int>,
        val learnedPairFired: Int,
        val correctedAgainAfterLearning: Int,
        val sent: Int = 0,
        val sentCorrected: Int = 0,
        val cleanStreak: Int = 0,
    )

    /** Reloads the in-memory state from the store. */
    private fun sync() {
        counts.clear()
        timings.clear()
        decode(store.load())
    }

    private fun bump(key: String, by: Int = 1) {
        synchronized(lock) {
            sync()
            counts[key] = (counts[key] ?: 0) + by
            persist()
        }
    }

    /** Records a timing sample; values outside 0..MAX_PLAUSIBLE_MS are ignored. */
    private fun time(key: String, ms: Int) {
        if (ms < 0 || ms > MAX_PLAUSIBLE_MS) return
        synchronized(lock) {
            sync()
            val list = timings.getOrPut(key) { ArrayList() }
            list.add(ms)
            while (list.size > SAMPLES) list.removeAt(0)
            persist()
        }
    }

    fun correctionStarted() = bump("started")

    fun correctionResolved(rung: Rung) = bump("rung.${rung.name}")

    /** Call when the composer is cleared with unresolved marked spans. */
    fun sessionEnded(unresolvedSpans: Int) {
        if (unresolvedSpans > 0) bump("abandoned", unresolvedSpans)
    }

    fun firstUtterance(outcome: FirstUtterance, msToFirstText: Int? = null) {
        synchronized(lock) {
            bump("first.${outcome.name}")
            msToFirstText?.let { time("coldStart", it) }
        }
    }

    fun finalised(ms: Int) = time("finalise", ms)

    /** Counts one hand-made step by its kind and [Field.ACTION]; the offset is not kept. */
    fun record(kind: Event.Kind, fields: Map<Field, Any>) = bump("${kind.name}.${fields[Field.ACTION]}")

    fun learnedPairFired() = bump("pairFired")

    /** A message was sent; [corrected] resets the clean streak, otherwise it grows. */
    fun messageSent(corrected: Boolean) {
        synchronized(lock) {
            sync()
            counts["sent"] = (counts["sent"] ?: 0) + 1
            if (corrected) {
                counts["sentCorrected"] = (counts["sentCorrected"] ?: 0) + 1
                counts["cleanStreak"]   = 0
            } else {
                counts["cleanStreak"] = (counts["cleanStreak"] ?: 0) + 1
            }
            persist()
        }
    }

    fun correctedAgainAfterLearning() = bump("correctedAgain")

    fun snapshot(): Snapshot = synchronized(lock) { snapshotLocked() }

    private fun snapshotLocked(): Snapshot = Snapshot(
        correctionsStarted = counts["started"] ?: 0,
        resolved           = Rung.entries.associateWith { counts["rung.${it.name}"] ?: 0 },
        abandoned          = counts["abandoned"] ?: 0,
        firstUtterances    = FirstUtterance.entries.associateWith { counts["first.${it.name}"] ?: 0 },
        coldStartMs        = timings["coldStart"]?.toList() ?: emptyList(),
        finaliseMs         = timings["finalise"]?.toList()  ?: emptyList(),
        learnedPairFired   = counts["pairFired"] ?: 0,
        correctedAgainAfterLearning = counts["correctedAgain"] ?: 0,
        sent               = counts["sent"] ?: 0,
        sentCorrected      = counts["sentCorrected"] ?: 0,
        cleanStreak        = counts["cleanStreak"] ?: 0,
    )

    /** Deletes all counters and timings. */
    fun clear() {
        synchronized(lock) {
            counts.clear(); timings.clear()
            persist()
        }
    }

    // ── Persistence ─────────────────────────────────────────────────────────────────────────

    private fun persist() = store.save(encode())

    /** Format: `key=n;key=n|key=ms,ms;key=ms`. */
    private fun encode(): String =
        counts.entries.joinToString(";") { "${it.key}=${it.value}" } + "|" +
            timings.entries.joinToString(";") { "${it.key}=${it.value.joinToString(",")}" }

    private fun decode(s: String) {
        if (s.isBlank()) return
        val parts = s.split('|')
        parts.getOrNull(0)?.split(';')?.forEach { entry ->
            val (key, value) = entry.split('=').let { it.getOrNull(0) to it.getOrNull(1) }
            if (key != null && value != null) {
                value.toIntOrNull()?.let { counts[key] = it }
            }
        }
        parts.getOrNull(1)?.split(';')?.forEach { entry ->
            val key = entry.substringBefore('=', "")
            val value = entry.substringAfter('=', "")
            if (key.isNotBlank()) {
                timings[key] = value.split(',').mapNotNull { it.toIntOrNull() }.toMutableList()
            }
        }
    }

    companion object {
        const val SAMPLES = 100

        /** Timing samples above this are discarded. */
        const val MAX_PLAUSIBLE_MS = 60_000
    }

}
