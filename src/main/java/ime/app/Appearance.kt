package ime.app

import android.content.Context
import ime.ui.Palette
import ime.ui.Tokens
import ime.ui.TypeScale

/**
 * Reads the elder's own appearance preferences onto the shared style system.
 */
object Appearance {

    fun apply(context: Context) {
        val prefs = context.getSharedPreferences(TextPrefs.FILE, Context.MODE_PRIVATE)

        // A missing preference gives the defaults: Palette.of gets an empty key, TypeScale.of null.
        Tokens.palette = Palette.of(prefs.getString(TextPrefs.THEME, null).orEmpty())
        Tokens.typeScale = TypeScale.of(prefs.getString(TextPrefs.TYPE_SCALE, null)).factor
    }
}
