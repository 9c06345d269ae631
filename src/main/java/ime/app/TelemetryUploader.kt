package ime.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import ime.app.offline.OfflinePack
import ime.elder.BuildConfig
import ime.telemetry.AbArm
import ime.telemetry.Envelope
import ime.telemetry.EventLog
import ime.text.MarkMode
import ime.ui.Profile
import ime.ui.TalkMode
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the event log to the proxy in batches and forgets what the server acknowledged. Only
 * with consent, and only to an https endpoint.
 */
class TelemetryUploader(private val context: Context, private val eventLog: EventLog) {

    /** Schedules the periodic upload when it may run, and cancels it otherwise. */
    fun configure() {
        if (enabled() && Envelope.usableEndpoint(endpoint())) UploadJob.schedule(context) else UploadJob.cancel(context)
    }

    /** Uploading follows the same consent as everything else that leaves the phone. */
    fun enabled(): Boolean = DisclosureActivity.accepted(context)

    /** The collector on the proxy, or null without one. */
    fun endpoint(): String? = Backend.proxy()?.let { "${it.base}/v1/events" }

    /**
     * Called on the main thread when the keyboard hides: starts one upload in the background
     * when none ran for [MIN_GAP_MS].
     */
    fun maybeUpload() {
        if (!enabled() || !Envelope.usableEndpoint(endpoint())) return
        val now = System.currentTimeMillis()
        if (now - lastStarted < MIN_GAP_MS || !running.compareAndSet(false, true)) return
        lastStarted = now
        thread(name = "elder-ime-upload-now") {
            try { uploadBlocking() } finally { running.set(false) }
        }
    }

    /**
     * Sends pending events batch by batch until the log is drained, the server stops
     * acknowledging, or a request fails. Blocking.
     */
    fun uploadBlocking() {
        val url = endpoint()
        val proxy = Backend.proxy()
        if (!enabled() || proxy == null || !Envelope.usableEndpoint(url)) return
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
        repeat(MAX_BATCHES) {
            val events = eventLog.pending(EventLog.BATCH)
            val seqs = events.mapNotNull { Envelope.longOf(it, "seq") }
            if (seqs.isEmpty()) return
            val body = Envelope.body(
                install = installIdOf(context), from = seqs.first(), events = events,
                deviceClockMs = System.currentTimeMillis(), dropped = eventLog.dropped,
                app = BuildConfig.VERSION_NAME, ctx = contextOf(context),
                user = UserId.of(context), userKind = UserId.kind(context),
            )
            val request = Request.Builder().url(url!!)
                .header("x-api-key", proxy.key)
                .header(UserId.HEADER, UserId.of(context))
                .header(UserId.KIND_HEADER, UserId.kind(context))
            val ack = try {
                client.newCall(Auth.apply(context, request)
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build())
                    .execute().use { resp ->
                        // A rejected token is dropped so the next call registers again.
                        if (resp.code == 401) Auth.invalidate(context)
                        if (resp.isSuccessful) Envelope.ackOf(resp.body?.string()) else null
                    }
            } catch (e: Exception) {
                Log.w(TAG, "upload failed: ${e.message}")
                null
            } ?: return
            eventLog.acknowledge(ack, sentThrough = seqs.max())
            // The server kept less than was sent: what is left waits for the next run.
            if (ack < seqs.max()) return
        }
    }

    fun envelopeContext(): Envelope.Context = contextOf(context)

    companion object {
        private const val TAG = "ElderUpload"
        /** Bounds one run at 10 × [EventLog.BATCH] events. */
        private const val MAX_BATCHES = 10
        private const val MIN_GAP_MS = 30L * 60 * 1000
        private val running = AtomicBoolean(false)
        @Volatile private var lastStarted = 0L

        /** What a report says about the settings and the phone, read from the settings files. */
        fun contextOf(context: Context): Envelope.Context {
            val prefs = context.getSharedPreferences(TextPrefs.FILE, Context.MODE_PRIVATE)
            val profile = Profile.of(prefs.getString(TextPrefs.PROFILE, null))
            val talk = prefs.getString(TextPrefs.TALK_MODE, null)
                ?: RemoteProps.string(context, RemoteProps.TALK_MODE).takeIf { it != "auto" }
            // Until either switch is touched, the remote mark mode applies.
            val marks = if (prefs.contains(TextPrefs.AUTO_PUNCTUATION) || prefs.contains(TextPrefs.MARKS_AS_SPACES))
                MarkMode.ofSettings(prefs.getBoolean(TextPrefs.AUTO_PUNCTUATION, true),
                    prefs.getBoolean(TextPrefs.MARKS_AS_SPACES, false))
            else MarkMode.of(RemoteProps.string(context, RemoteProps.MARK_MODE)) ?: MarkMode.MARKS
            fun setting(key: String, fallback: Boolean) =
                prefs.getBoolean(key, RemoteProps.defaultBool(context, key, fallback))
            val phone = DebugFlags.get(context, "force_phone_arm") ||
                RemoteProps.bool(context, RemoteProps.USE_OFFLINE_FIRST) == true
            return Envelope.Context(
                profile = profile.name,
                talk = TalkMode.of(talk, profile == Profile.TREMOR).name,
                punctuation = marks.marks,
                os = Build.VERSION.SDK_INT,
                model = Build.MODEL.orEmpty(),
                locale = Locale.getDefault().toLanguageTag(),
                screenWidthDp = context.resources.configuration.screenWidthDp,
                direct = setting(TextPrefs.DIRECT_OUTPUT, false),
                readback = setting(TextPrefs.READ_BACK, false),
                // The envelope drops commas, so the rule names are joined with '+'.
                fuzzy = prefs.getString(TextPrefs.FUZZY_PINYIN, null).orEmpty().replace(',', '+'),
                arm = (if (phone) AbArm.PHONE else AbArm.CLOUD).name,
                pack = OfflinePack.installed(context),
                mic = if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) 1 else 0,
                focus = setting(TextPrefs.FOCUS_MODE, true),
                ramMb = DeviceMemory.totalMb(context).toInt(),
            )
        }

        /** This install's id; the service names its server-side tables with the same one. */
        @Synchronized
        fun installIdOf(context: Context): String {
            val tablePrefs = context.getSharedPreferences("elder_tables", Context.MODE_PRIVATE)
            // An existing id is returned as stored. Only a newly generated one is trimmed to its first
            // 16 hex characters and saved.
            return tablePrefs.getString("install_id", null) ?: UUID.randomUUID().toString()
                .replace("-", "").take(16)
                .also { tablePrefs.edit().putString("install_id", it).apply() }
        }
    }
}
