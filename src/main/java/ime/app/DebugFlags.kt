package ime.app

import android.content.Context
import android.content.SharedPreferences
import ime.elder.BuildConfig

/**
 * The hidden debug settings: switches that force a recogniser or a path for testing, and the
 * endpoints that point the app at another backend or pack host.
 */
object DebugFlags {
    const val FILE = "elder_debug"

    /** Base URL (`scheme://host[:port]`) and key of the backend proxy; blank means the built-in one. */
    const val PROXY_BASE = "proxy_base"
    const val PROXY_KEY = "proxy_key"

    /** Where the offline pack's files are downloaded from; blank means [ime.app.offline.OfflinePack.BASE]. */
    const val PACK_BASE = "pack_base"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** A debug switch; always off in a release build. */
    fun get(context: Context, name: String): Boolean =
        BuildConfig.DEBUG && prefs(context).getBoolean(name, false)

    /** A non-blank debug setting, or null. */
    fun string(context: Context, name: String): String? =
        prefs(context).getString(name, null)?.trim()?.takeIf { it.isNotEmpty() }
}
