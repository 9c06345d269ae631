package ime.asr

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Blocking HTTP for callers that are already off the main thread. Network errors and timeouts
 * throw; a non-2xx answer is returned like any other.
 */
object Http {
    /** One answer: [headers] have lower-case names; a missing header reads as absent. */
    class Response(val code: Int, val body: String, val headers: Map<String, String>)

    private const val DEFAULT_TIMEOUT_MS = 15_000
    private val base = OkHttpClient()

    fun post(url: String, body: String, headers: Map<String, String>, timeoutMs: Int = DEFAULT_TIMEOUT_MS): Response =
        postBytes(url, body.toByteArray(), withType(headers, "application/json; charset=utf-8"), timeoutMs)

    fun postBytes(url: String, body: ByteArray, headers: Map<String, String> = emptyMap(),
                  timeoutMs: Int = DEFAULT_TIMEOUT_MS): Response {
        val type = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
        return call(Request.Builder().url(url).post(body.toRequestBody(type?.toMediaTypeOrNull())), headers, timeoutMs)
    }

    fun get(url: String, headers: Map<String, String>, timeoutMs: Int = DEFAULT_TIMEOUT_MS): Response =
        call(Request.Builder().url(url).get(), headers, timeoutMs)

    private fun withType(headers: Map<String, String>, type: String) =
        if (headers.keys.any { it.equals("Content-Type", true) }) headers else headers + ("Content-Type" to type)

    private fun call(builder: Request.Builder, headers: Map<String, String>, timeoutMs: Int): Response {
        headers.forEach { (k, v) -> builder.header(k, v) }
        val client = base.newBuilder().callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
        client.newCall(builder.build()).execute().use { r ->
            val names = r.headers.toMultimap().mapValues { it.value.firstOrNull().orEmpty() }
            return Response(r.code, r.body?.string().orEmpty(), names)
        }
    }
}
