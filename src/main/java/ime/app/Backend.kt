package ime.app

import android.content.Context
import ime.asr.AsrClient
import ime.asr.QwenAsrClient
import ime.asr.VolcAsrClient
import ime.elder.BuildConfig

/**
 * Chooses the recognisers: the backend proxy in front of Volc when one is set, else DashScope
 * directly when the build carries its key, else none.
 */
object Backend {
    @Volatile private var app: Context? = null

    /** Called once at process start, by [ElderApp]. */
    fun init(context: Context) {
        app = context.applicationContext
    }

    /** The proxy from the settings, else the build's; null when neither names a base URL. */
    fun proxy(): Proxy? {
        val ctx = app
        val base = ctx?.let { DebugFlags.string(it, DebugFlags.PROXY_BASE) } ?: BuildConfig.PROXY_BASE
        val key = ctx?.let { DebugFlags.string(it, DebugFlags.PROXY_KEY) } ?: BuildConfig.PROXY_KEY
        return if (base.isBlank()) null else Proxy(base.trim().trimEnd('/'), key)
    }

    private fun dashScope() =
        BuildConfig.DASHSCOPE_API_KEY.isNotBlank() && BuildConfig.DASHSCOPE_BASE.isNotBlank()

    /** Batch recogniser; [authHeader] runs per request, on the worker thread. */
    fun asr(user: String, userKind: String, authHeader: () -> String?): AsrClient? {
        proxy()?.let { p ->
            return VolcAsrClient(apiKey = p.key, host = "${p.base}/v1/volc", extraHeaders = {
                buildMap {
                    put(UserId.HEADER, user)
                    put(UserId.KIND_HEADER, userKind)
                    authHeader()?.let { put("Authorization", it) }
                }
            })
        }
        if (dashScope()) return QwenAsrClient(BuildConfig.DASHSCOPE_BASE, BuildConfig.DASHSCOPE_API_KEY)
        return null
    }

    fun streaming(user: String, authHeader: () -> String?): LiveAsr? {
        proxy()?.let { p ->
            val ws = p.base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
            return VolcStreamingAsr(apiKey = p.key, userHeader = user, authHeader = authHeader,
                needsToken = true, url = "$ws/v1/volc/api/v3/sauc/bigmodel_async")
        }
        if (dashScope()) return StreamingAsr(BuildConfig.DASHSCOPE_BASE, BuildConfig.DASHSCOPE_API_KEY)
        return null
    }
}
