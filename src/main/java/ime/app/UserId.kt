package ime.app

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * The opaque device identity this tier tags uploads with: a salted SHA-256 of
 * the Android ID, cut to 32 hex characters and cached for the process.
 */
object UserId {
    const val HEADER = "X-Elder-User"

    /** What KIND of identity [HEADER] carries. */
    const val KIND_HEADER = "X-Elder-User-Kind"

    private const val SALT = "songhe-device-v1"
    @Volatile private var cached: String? = null

    /** What KIND of identity [of] is: always `device`. */
    fun kind(context: Context): String = "device"

    /** The salted device hash, or an empty string when there is no Android ID. */
    fun of(context: Context): String {
        // Only a real hash is cached; an empty result is recomputed on every call.
        cached?.let { return it }
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (e: Exception) { "" }
        if (androidId.isBlank()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        // The salt is hashed before the ID, so the result differs from a plain SHA-256 of the
        // Android ID.
        digest.update(SALT.toByteArray())
        digest.update(androidId.toByteArray())
        // SHA-256 gives 32 bytes, which is 64 hex characters; take(32) keeps the first 16 bytes.
        return digest.digest().joinToString("") { "%02x".format(it) }.take(32).also { cached = it }
    }
}
