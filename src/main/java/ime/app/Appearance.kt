package ime.app

import android.content.Context
import ime.ui.Palette
import ime.ui.Tokens
import ime.ui.TypeScale

/**
 * Reads the elder's own appearance preferences onto the shared style system.
 */
object Appearance {

    private const val FILE = "elder_text"

    fun apply(context: Context) {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

        // A missing preference gives the defaults: Palette.of gets an empty key, TypeScale.of null.
        Tokens.palette = Palette.of(prefs.getString("theme", null).orEmpty())
        Tokens.typeScale = TypeScale.of(prefs.getString("type_scale", null)).factor
    }
}
