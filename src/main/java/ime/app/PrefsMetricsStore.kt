package ime.app

import android.content.Context

import ime.telemetry.Metrics

/**
 * Usage-metrics counter store on its own preferences file, separate from the
 * correction and vocabulary stores.
 */
class PrefsMetricsStore(context: Context) : Metrics.Store {
    private val prefs = context.getSharedPreferences("elder_metrics", Context.MODE_PRIVATE)

    /**
     * Nothing saved yet gives an empty string; the stored text is kept exactly as Metrics encoded
     * it.
     */
    override fun load(): String = prefs.getString(KEY, "") ?: ""

    override fun save(encoded: String) {
        prefs.edit().putString(KEY, encoded).apply()
    }

    private companion object {
        const val KEY = "counters"
    }
}
