package ime.app

import android.content.Context

import ime.vocab.CorrectionMemory

/**
 * Correction-pair store on its own preferences file, separate from the
 * vocabulary store.
 *
 * Pairs use ASCII control-character separators, so a comma or other ordinary
 * punctuation inside a correction can't break a record.
 */
class PrefsPairStore(context: Context) : CorrectionMemory.PairStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * An empty stored value splits into one empty record, which fails the two-field check, so it
     * loads as no pairs.
     */
    override fun load(): List<CorrectionMemory.Pair> =
        (prefs.getString(KEY, "") ?: "")
            .split(RECORD)
            .mapNotNull { record ->
                val parts = record.split(FIELD)
                // Skip records that aren't exactly two non-blank fields.
                if (parts.size == 2 && parts.all { it.isNotBlank() })
                    // Field order matches save(): the wrong text first, then the right text.
                    CorrectionMemory.Pair(parts[0], parts[1])
                else null
            }

    override fun save(pairs: List<CorrectionMemory.Pair>) {
        // Each record is wrong, unit separator, right; records are joined by the record separator.
        prefs.edit()
            .putString(KEY, pairs.joinToString(RECORD) { "${it.wrong}$FIELD${it.right}" })
            .apply()
    }

    private companion object {
        const val FILE = "elder_corrections"
        const val KEY = "pairs"
        const val RECORD = "\u001E" // ASCII record separator
        const val FIELD = "\u001F"  // ASCII unit separator
    }
}
