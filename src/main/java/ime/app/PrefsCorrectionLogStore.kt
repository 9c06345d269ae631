package ime.app

import android.content.Context

import ime.telemetry.CorrectionLog

/**
 * Correction log on its own preferences file, kept separate from the
 * correction-pair store (PrefsPairStore). One entry per line.
 */
class PrefsCorrectionLogStore(context: Context) : CorrectionLog.Store {
    private val prefs = context.getSharedPreferences("elder_corrections_log", Context.MODE_PRIVATE)

    /**
     * Blank lines are dropped, so a missing or empty value loads as an empty list rather than one
     * empty entry.
     */
    override fun load(): List<String> =
        (prefs.getString(KEY, "") ?: "").split('\n').filter { it.isNotBlank() }

    override fun save(lines: List<String>) {
        // Newline-delimited; strip embedded newlines/carriage returns so each entry stays one line.
        val safe = lines.map { it.replace('\n', ' ').replace('\r', ' ') }
        // The joined list replaces the whole stored value; apply() writes in the background.
        prefs.edit().putString(KEY, safe.joinToString("\n")).apply()
    }

    private companion object {
        const val KEY = "entries"
    }
}
