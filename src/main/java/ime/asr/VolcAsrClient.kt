package ime.asr

import java.util.Base64
import java.util.UUID

/**
 * Volc Engine (Doubao Seed-ASR) — batch over the OpenSpeech HTTP API, so no
 * client dependency.
 *
 *     submit  → POST …/submit   must answer HTTP 2xx
 *     poll    → POST …/query    until X-Api-Status-Code is 20000000, then read text
 *
 * Auth is the [apiKey] header plus the resource id.
 */
class VolcAsrClient(
    private val apiKey: String,
    private val boostingTable: String? = null,
    private val resourceId: String = "volc.seedasr.auc",
    private val extraHeaders: () -> Map<String, String> = { emptyMap() },
    private val host: String = VENDOR,
) : AsrClient {

    override val name = "seed-asr"

    private fun headers(rid: String, seq: Int?): Map<String, String> = buildMap {
        putAll(extraHeaders())
        put("Content-Type", "application/json")
        put("x-api-key", apiKey)
        put("X-Api-Resource-Id", resourceId)
        put("X-Api-Request-Id", rid)
        if (seq != null) put("X-Api-Sequence", seq.toString())
    }

    override fun transcribe(pcm: ByteArray, bias: BiasContext?): AsrResult {
        // One request id ties the submit and every poll to the same task.
        val rid = UUID.randomUUID().toString()
        // The body declares 16 kHz, 16-bit mono, so pcm must already be in that form.
        val wavB64 = Base64.getEncoder().encodeToString(pcmToWav(pcm))

        // The corpus block names the boosting table, when there is one.
        val corpus = boostingTable?.let { ",\"corpus\":{\"boosting_table_name\":\"${Json.esc(it)}\"}" } ?: ""
        val body = """
            {"user":{"uid":"elder-ime"},
             "audio":{"data":"$wavB64","format":"wav","codec":"raw","rate":16000,"bits":16,"channel":1},
             "request":{"model_name":"bigmodel","enable_itn":true,"enable_punc":true,
               "enable_ddc":true$corpus}}
        """.trimIndent()

        return try {
            // Submit sends X-Api-Sequence -1; polls send no sequence header.
            val submit = Http.post(
                "$host$SUBMIT_PATH", body,
                headers(rid, -1),
            )
            // Only 5xx answers are retryable; a 4xx such as a rejected key is not.
            if (submit.code !in 200..299) {
                return AsrResult.Error("submit HTTP ${submit.code}", recoverable = submit.code >= 500)
            }

            // Bounded exponential backoff between polls.
            repeat(POLLS) { attempt ->
                Thread.sleep(pollDelayMs(attempt))
                val poll = Http.post("$host$QUERY_PATH", "{}", headers(rid, null))
                // A missing status header reads as "", which is in PROCESSING, so that poll keeps
                // waiting.
                val code = poll.headers["x-api-status-code"].orEmpty()
                if (code == OK) {
                    val text = Json.stringValue(poll.body, "text")
                        ?: return AsrResult.Error("no text in response", recoverable = false)
                    // If the recogniser echoed the bias context back instead of
                    // transcribing, fail the turn rather than commit that text.
                    if (bias != null) {
                        // The echo check runs only when bias context was supplied, and only if its
                        // filter is meaningful.
                        val leak = bias.leakFilter()
                        if (leak.isMeaningful && leak.check(text).rejected) {
                            return AsrResult.Error("context echoed back as transcript", recoverable = false)
                        }
                    }
                    return AsrResult.Text(text)
                }
                // Any other status ends the turn as non-retryable, reporting x-api-message when
                // present.
                if (code !in PROCESSING) {
                    return AsrResult.Error("query: ${poll.headers["x-api-message"] ?: code}", recoverable = false)
                }
            }
            // Sleeps total about 43 s before this. The first seven are
            // 120+174+252+365+530+769+1115 = 3325 ms, then 33 × 1200 = 39600 ms.
            AsrResult.Error("timed out waiting for transcription", recoverable = true)
        } catch (e: InterruptedException) {
            // Cancelled: the interrupt is kept for the caller, and nothing is retried.
            Thread.currentThread().interrupt()
            AsrResult.Error("interrupted", recoverable = false)
        } catch (e: Exception) {
            // Other exceptions come back as retryable.
            AsrResult.Error("network: ${e.message}", recoverable = true)
        }
    }

    companion object {
        const val VENDOR = "https://openspeech.bytedance.com"
        private const val SUBMIT_PATH = "/api/v3/auc/bigmodel/submit"
        private const val QUERY_PATH = "/api/v3/auc/bigmodel/query"
        private const val OK = "20000000"
        private val PROCESSING = setOf("20000001", "20000002", "")
        private const val POLLS = 40

        // Poll schedule: start short, grow by POLL_GROWTH each attempt,
        // capped at POLL_CEILING_MS.
        private const val FIRST_POLL_MS = 120L
        private const val POLL_GROWTH = 1.45
        private const val POLL_CEILING_MS = 1200L

        /** Bounded exponential backoff between polls. */
        fun pollDelayMs(attempt: Int): Long {
            var ms = FIRST_POLL_MS.toDouble()
            repeat(attempt) { ms *= POLL_GROWTH }
            // Attempt 3 gives 120 × 1.45³ ≈ 365 ms; from attempt 7 on, the delay is always 1200.
            return minOf(ms.toLong(), POLL_CEILING_MS)
        }
    }
}
