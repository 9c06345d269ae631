package ime.app

import android.content.Context

import ime.telemetry.EventLog

import java.io.File

/**
 * Durable outbox for [EventLog].
 *
 * Layout: one JSONL file in app-private storage + a SharedPreferences cursor/drop
 * counter. Append is a single write; prune is a rename-over of a temp file,
 * so a crash mid-prune can never leave a half-written log standing in for the real one.
 */
class PrefsEventStore(context: Context) : EventLog.Store {
    private val file = File(context.filesDir, "events.jsonl")
    private val meta = context.getSharedPreferences("elder_events", Context.MODE_PRIVATE)

    override fun load(): List<String> = synchronized(lock) {
        if (!file.isFile) return@synchronized emptyList()
        try {
            file.readLines().filter { it.isNotBlank() }
        } catch (e: Exception) {
            // An unreadable file loads as no events rather than throwing.
            emptyList()
        }
    }

    override fun save(lines: List<String>, write: EventLog.Write) {
        synchronized(lock) {
            try {
                val tmp = File(file.parentFile, "${file.name}.tmp")
                // A trailing newline is written only when there are lines, so the next append
                // starts on its own line and an empty list leaves an empty file.
                tmp.writeText(lines.joinToString("\n", postfix = if (lines.isEmpty()) "" else "\n"))
                // renameTo is atomic on POSIX filesystems.
                tmp.renameTo(file)
            } catch (e: Exception) {
                // best effort
            }
        }
    }

    override fun append(line: String, write: EventLog.Write) {
        synchronized(lock) {
            try {
                file.appendText(line + "\n")
            } catch (e: Exception) {
                // The event is lost: counted with the dropped ones.
                addDropped(1)
            }
        }
    }

    /**
     * -1 means no cursor has been stored yet.
     */
    override fun cursor(): Long = meta.getLong(KEY_CURSOR, -1L)
    override fun setCursor(seq: Long) { meta.edit().putLong(KEY_CURSOR, seq).apply() }

    override fun dropped(): Long = meta.getLong(KEY_DROPPED, 0L)
    override fun addDropped(n: Long) {
        // Adds to the stored total, e.g. 3 already dropped plus n = 2 stores 5.
        meta.edit().putLong(KEY_DROPPED, dropped() + n).apply()
    }

    private companion object {
        const val KEY_CURSOR = "sent"
        const val KEY_DROPPED = "dropped"
        /**
         * The lock lives in the companion, so every instance in the process shares it and reads,
         * appends and rewrites of the one file never interleave.
         */
        val lock = Any()
    }
}
