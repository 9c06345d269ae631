package ime.asr

import java.util.Base64

/**
 * qwen3-asr-flash via DashScope.
 *
 * Audio is base64 WAV; you get a final transcript after upload, not streamed
 * partials. Fits the hold-to-talk flow (you stop talking, then it transcribes).
 *
 *  apiHost:  "dashscope.aliyuncs.com" (CN) or "dashscope-intl.aliyuncs.com" (intl)
 *  bias:     context passed as the system prompt.
 */
class QwenAsrClient(
    private val apiHost: String,
    private val apiKey: String,
    private val model: String = "qwen3-asr-flash",
) : AsrClient {

    override val name = "qwen/$model"

    override fun transcribe(pcm: ByteArray, bias: BiasContext?): AsrResult {
        // The base64 text is about a third larger than the WAV it encodes.
        val wavB64 = Base64.getEncoder().encodeToString(pcmToWav(pcm))
        val prompt = bias?.fitTo()?.asPrompt() ?: ""
        // Model and prompt are escaped. Base64 characters need no JSON escaping. Language is fixed
        // to zh with ITN on.
        val body = """
            {"model":"${Json.esc(model)}","input":{"messages":[
              {"role":"system","content":[{"text":"${Json.esc(prompt)}"}]},
              {"role":"user","content":[{"audio":"data:audio/wav;base64,$wavB64"}]}]},
             "parameters":{"asr_options":{"language":"zh","enable_itn":true}}}
        """.trimIndent()
        val resp = try {
            Http.post("https://$apiHost/api/v1/services/aigc/multimodal-generation/generation",
                body, mapOf("Authorization" to "Bearer $apiKey",
                            "Content-Type" to "application/json"))
        } catch (e: Exception) { return AsrResult.Error("network: ${e.message}", true) }

        return when {
            resp.code !in 200..299 ->
                AsrResult.Error("HTTP ${resp.code}", resp.code >= 500)
            else -> {
                // Takes the "text" value from the body. A success with none is an error passing
                // false.
                val text = Json.stringValue(resp.body, "text")
                    ?: return AsrResult.Error("no text in response", false)
                if (bias != null) {
                    // Checked only when bias was given. A rejected transcript is returned as
                    // LeakSuppressed, never as Text.
                    val verdict = bias.leakFilter().check(text)
                    if (verdict.rejected) return AsrResult.LeakSuppressed(text, verdict.reason)
                }
                AsrResult.Text(text)
            }
        }
    }

}
