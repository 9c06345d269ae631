/*
 * Server-supplied props are cached as one JSON string in SharedPreferences, and every getter
 * parses it through a memo keyed on the exact stored text. refresh only fetches if consent is
 * given, the TTL has expired or force is set, a backend proxy exists and no other fetch is
 * running. The fetch runs on a background thread and writes the props, the server's updated_at,
 * the fetch time and a clamped TTL in one edit. noteServerVersion zeroes the fetch time so that
 * the next refresh skips the TTL wait.
 */
package ime.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import ime.telemetry.Envelope
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the server-managed prop scalars and caches them in one
 * SharedPreferences JSON blob; the typed getters read from that blob.
 */
object RemoteProps {
    const val FILE = "elder_props"
    private const val KEY_JSON = "json"
    private const val KEY_AT = "fetched_at"
    private const val KEY_RULES_AT = "rules_at"
    /**
     * Holds the TTL in seconds; refresh multiplies it by 1000 before comparing it with the age in
     * milliseconds.
     */
    private const val KEY_TTL = "ttl_s"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Stops a second fetch thread from starting while one is running; the flag is reset in the
     * thread's finally block.
     */
    private val inflight = AtomicBoolean(false)

    /**
     * Pairs the raw stored string with its parsed object, so parsing happens again only when the
     * stored text changes.
     */
    @Volatile private var cached: Pair<String, JSONObject>? = null

    private fun current(context: Context): JSONObject {
        val json = prefs(context).getString(KEY_JSON, "{}") ?: "{}"
        val hit = cached
        if (hit != null && hit.first == json) return hit.second
        // Malformed JSON yields an empty object, and that result is memoized too, so the same bad
        // text is not parsed again on later calls.
        return try { JSONObject(json) } catch (e: Exception) { JSONObject() }.also { cached = json to it }
    }

    fun string(context: Context, name: String): String? {
        val o = current(context)
        // Non-string values are stringified, so a stored number 3 returns "3"; an explicit JSON
        // null returns null, the same as an absent key.
        return if (o.has(name) && !o.isNull(name)) o.get(name).toString() else null
    }

    /** Typed accessor; absent key = null. */
    fun bool(context: Context, name: String): Boolean? {
        val o = current(context).opt(name) ?: return null
        if (o == JSONObject.NULL) return null
        return when (o) {
            is Boolean -> o
            is Number -> o.toInt() != 0
            is String -> o.equals("true", true) || o == "1"
            else -> null
        }
    }

    /** Pref key -> the prop that supplies its remote default. */
    val PROP_FOR_PREF: Map<String, String> = mapOf(
        "read_back" to READ_BACK,
        "focus_mode" to FOCUS_MODE,
        "direct_output" to DIRECT_OUTPUT,
        "collect_audio" to COLLECT_AUDIO,
    )

    /** Remote default for a pref, or [fallback] when no prop supplies one. */
    fun defaultBool(context: Context, prefKey: String, fallback: Boolean): Boolean =
        PROP_FOR_PREF[prefKey]?.let { bool(context, it) } ?: fallback

    // Known prop keys.
    const val READ_BACK = "read_back"
    const val TALK_MODE = "talk_mode"
    const val NO_STREAMING = "no_streaming"
    const val FOCUS_MODE = "focus_mode"
    const val SPEAKER_INFO = "speaker_info"
    const val FOCUS_SHADOW = "focus_shadow"
    const val USE_OFFLINE_FIRST = "use_offline_asr_model_by_default"
    const val OFFLINE_PACK_OFFERED = "offline_pack_offered"
    const val COLLECT_AUDIO = "collect_audio"
    const val MARK_MODE = "mark_mode"
    const val DIRECT_OUTPUT = "direct_output"
    const val FEEDBACK_BUTTON = "feedback_button"

    /** A newer server rules version forces the next refresh regardless of TTL. */
    fun noteServerVersion(context: Context, rulesAt: Long) {
        if (rulesAt <= 0) return
        val p = prefs(context)
        // Fetch time 0 makes the computed age roughly the current epoch time, which is far beyond
        // any clamped TTL, so the next refresh fetches. The comparison uses the updated_at that
        // the last successful fetch stored.
        if (rulesAt > p.getLong(KEY_RULES_AT, 0)) p.edit().putLong(KEY_AT, 0).apply()
    }

    /** Best-effort background refresh; caller-thread safe. */
    fun refresh(context: Context, ctx: Envelope.Context, install: String, force: Boolean = false) {
        if (!DisclosureActivity.accepted(context)) return // no data leaves before consent
        val p = prefs(context)
        val age = System.currentTimeMillis() - p.getLong(KEY_AT, 0)
        // With the default TTL of 86400 s, a fetch made 1 hour ago (age 3,600,000 ms) is skipped
        // unless force is true.
        if (!force && age < p.getLong(KEY_TTL, 24 * 3600) * 1000L) return
        val proxy = Backend.proxy() ?: return
        // The flag is claimed only after the cheap early returns, so a skipped refresh never
        // leaves it set.
        if (!inflight.compareAndSet(false, true)) return
        // Only the application context is captured by the worker thread.
        val app = context.applicationContext
        thread(name = "elder-ime-props") {
            try {
                val url = proxy.base + "/v1/props" +
                    "?install=" + enc(install) + "&app=" + enc("1.0.0") +
                    "&os=" + ctx.os + "&model=" + enc(ctx.model) + "&locale=" + enc(ctx.locale) +
                    "&sw=" + ctx.screenWidthDp + "&pack=" + (if (ctx.pack) 1 else 0)
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
                val req = Request.Builder()
                    .url(url).header("x-api-key", proxy.key)
                    .header(UserId.HEADER, UserId.of(app)).header(UserId.KIND_HEADER, UserId.kind(app))
                client.newCall(Auth.apply(app, req).build()).execute().use { resp ->
                    if (resp.code == 401) Auth.invalidate(app)
                    // Returning from the thread lambda still runs the finally block, so inflight
                    // is cleared on non-2xx responses as well.
                    if (!resp.isSuccessful) return@thread
                    val body = resp.body?.string() ?: return@thread
                    val json = JSONObject(body)
                    // A missing "props" object stores "{}". The TTL is clamped to between 60 s and
                    // 7 days, so ttl 10 becomes 60 and ttl 1000000 becomes 604800.
                    prefs(app).edit()
                        .putString(KEY_JSON, json.optJSONObject("props")?.toString() ?: "{}")
                        .putLong(KEY_RULES_AT, json.optLong("updated_at", 0))
                        .putLong(KEY_AT, System.currentTimeMillis())
                        .putLong(KEY_TTL, json.optLong("ttl", 86400).coerceIn(60, 7 * 86400))
                        .apply()
                }
            } catch (e: Exception) {
                // Offline / no backend: keep the last-known props.
                Log.w("ElderProps", "props fetch failed: ${e.message}")
            } finally {
                // Reset in finally so that a failed or aborted fetch never blocks later refreshes.
                inflight.set(false)
            }
        }
    }

    /**
     * Query values are form-encoded, so a space becomes "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
