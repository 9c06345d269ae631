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

        // A missing preference passes null through to Palette.of and TypeScale.of.
        Tokens.palette = Palette.of(prefs.getString("theme", null))
        Tokens.typeScale = TypeScale.of(prefs.getString("type_scale", null)).factor
    }
}
