package ime.telemetry

import ime.context.VoiceGuard

/**
 * On-device log of dismissed corrections, exported as text only when asked.
 *
 * A VALID LearningPermit is required to record.
 *
 * Persistence is injected ([Store]) so the gating and format are unit-testable
 * without Android.
 */
class CorrectionLog(private val store: Store) {

    interface Store {
        fun load(): List<String>
        fun save(lines: List<String>)
    }

    /** One recorded correction. */
    data class Entry(val wrong: String, val right: String, val sentence: String, val rung: Metrics.Rung)

    /**
     * Record one dismissed correction — only with a valid permit and a distinct,
     * non-blank word pair. Returns true when an entry was stored.
     */
    fun record(entry: Entry, permit: VoiceGuard.LearningPermit?): Boolean {
        /**
         * A missing or invalid permit stores nothing and leaves the store untouched.
         */
        if (permit == null || !permit.valid) return false
        if (entry.wrong.isBlank() || entry.right.isBlank() || entry.wrong == entry.right) return false
        /**
         * Every record reloads and rewrites the whole list; with 500 already stored, the next
         * record drops the oldest.
         */
        val next = (store.load() + encode(entry)).takeLast(MAX_ENTRIES) // bounded
        store.save(next)
        return true
    }

    /** Everything captured, oldest first. */
    fun entries(): List<Entry> = store.load().mapNotNull { decode(it) }

    fun clear() = store.save(emptyList())

    /** Tab-separated export: wrong <TAB> right <TAB> rung <TAB> sentence. */
    fun exportText(): String =
        entries().joinToString("\n") {
            "${it.wrong}\t${it.right}\t${it.rung.name}\t${it.sentence}"
        }

    /**
     * Any separator inside a field becomes a space, so every encoded line splits into exactly four
     * parts.
     */
    private fun encode(e: Entry): String = listOf(e.wrong, e.right, e.rung.name, e.sentence)
        .joinToString(FIELD) { it.replace(FIELD, " ") } // never allow the separator inside a field
    private fun decode(line: String): Entry? {
        val parts = line.split(FIELD)
        // A line with any other part count did not come from encode, so it is skipped rather than
        // repaired.
        if (parts.size != 4) return null
        // An unknown rung drops the line.
        val rung = Metrics.Rung.entries.firstOrNull { it.name == parts[2] } ?: return null
        return Entry(parts[0], parts[1], parts[3], rung)
    }

    companion object {
        /** Oldest entries fall off past this bound. */
        const val MAX_ENTRIES = 500
        /** 0x1F — unit separator between fields. */
        private const val FIELD = "\u001F"
    }
}
