package ime.app

import android.content.Context

import ime.vocab.PersonalDictionary

/**
 * On-device vocabulary store backing [PersonalDictionary.TermStore].
 *
 * One app-private string key, terms delimited by the ASCII unit separator.
 */
class PrefsTermStore(context: Context) : PersonalDictionary.TermStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun load(): List<String> =
        (prefs.getString(KEY, "") ?: "").split(SEPARATOR).filter { it.isNotBlank() }

    override fun save(terms: List<String>) {
        // The joined list replaces all previously stored terms.
        prefs.edit().putString(KEY, terms.joinToString(SEPARATOR)).apply()
    }

    private companion object {
        const val FILE = "elder_vocabulary"
        const val KEY = "learned_terms"
        const val SEPARATOR = "\u001F" // ASCII unit separator
    }
}
