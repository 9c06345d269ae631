package ime.app

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Per-device bearer credential for the voice backend.
 *
 * Registration posts the install and user ids to the proxy, only once the user has
 * accepted the disclosure, and caches the returned token with its expiry.
 */
object Auth {

    private const val FILE = "elder_auth"
    private const val KEY_TOKEN = "token"
    private const val KEY_EXP = "expires_at" // epoch millis

    // Treat the token as expired this long before its actual expiry.
    private const val RENEW_BEFORE_MS = 24L * 60 * 60 * 1000

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Cached, still-valid token, or null. Pure read; never touches the network. */
    fun token(context: Context): String? {
        val p = prefs(context)
        val cached = p.getString(KEY_TOKEN, null) ?: return null
        val expiresAt = p.getLong(KEY_EXP, 0)
        // An expiry within 24 h, or a stored 0, counts as no token. Example: a token expiring in
        // 23 h reads as null.
        if (expiresAt - System.currentTimeMillis() < RENEW_BEFORE_MS) return null
        return cached
    }

    /** The Authorization header VALUE for the cached token, or null to send unauthenticated. */
    fun header(context: Context): String? = token(context)?.let { "Bearer $it" }

    /**
     * Ensure a valid token, registering ONLY if disclosure was accepted. Blocking; call from
     * a background thread. Returns the token or null. Persists on success.
     */
    @Synchronized
    fun ensure(context: Context): String? {
        // Callers are serialised, so one that waited finds the token the previous caller stored
        // instead of registering again.
        token(context)?.let { return it }
        // Without accepted disclosure nothing is sent.
        if (!DisclosureActivity.accepted(context)) return null
        val proxy = Backend.proxy() ?: return null

        val app = context.applicationContext
        return try {
            val body = JSONObject()
                .put("install", TelemetryUploader.installIdOf(app))
                .put("user", UserId.of(app))
                .put("user_kind", UserId.kind(app))
                .put("app", "1.0.0")
                .toString()

            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder()
                .url("${proxy.base}/v1/register")
                .header("x-api-key", proxy.key)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response on every path, including the early returns.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "register ${resp.code}")
                    return null
                }
                val json = JSONObject(resp.body?.string() ?: return null)
                val token = json.optString("token", "")
                if (token.isBlank()) return null
                // A response without expires_at stores 0, so token() never returns this token and
                // later calls register again. apply() updates the in-memory values at once, before
                // the disk write.
                prefs(app).edit()
                    .putString(KEY_TOKEN, token)
                    .putLong(KEY_EXP, json.optLong("expires_at", 0))
                    .apply()
                token
            }
        } catch (e: Exception) {
            Log.w(TAG, "register failed: ${e.message}")
            null
        }
    }

    /**
     * Drop the cached credential so the NEXT [ensure] re-registers.
     */
    fun invalidate(context: Context) {
        // Both keys are removed together, so token() returns null and the next ensure() registers.
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_EXP).apply()
    }

    /**
     * Stamp the request with the bearer credential, registering first when there is none.
     */
    fun apply(context: Context, b: Request.Builder): Request.Builder {
        (token(context) ?: ensure(context))?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    private const val TAG = "ElderAuth"
}
