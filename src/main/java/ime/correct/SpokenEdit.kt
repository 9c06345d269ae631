package ime.correct

import ime.asr.Http
import ime.asr.Json
import ime.text.Fragment

/**
 * Decides what a new utterance does to the words already in the panel: edits one of them
 * ([Decision.Replace]), only says them again ([Decision.NoChange]), or is new text
 * ([Decision.Append]).
 *
 * The rules of [VoiceCorrection] answer first, with no network. The model is asked only when
 * they hear new text or several possible places, and it only nominates: [interpret] finds the
 * words itself and lets a replacement through only when it was said, sounds like what it
 * replaces and fits its seams. Without a key, or on any failure, the utterance is appended, so
 * speech is never lost.
 */
class SpokenEdit(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String = "qwen-plus",
    private val transport: (url: String, body: String, headers: Map<String, String>) -> Http.Response =
        { url, body, headers -> Http.post(url, body, headers, 8000) },
) {
    sealed interface Decision {
        /** Write [to] over [range] of the words, where [from] stands; the range is inclusive. */
        data class Replace(val from: String, val to: String, val range: IntRange) : Decision
        object NoChange : Decision
        data class Append(val text: String) : Decision
    }

    fun decide(
        words: String,
        utterance: String,
        vocabulary: List<String> = emptyList(),
        phonetics: Phonetics? = null,
    ): Decision {
        val append = Decision.Append(utterance)
        if (utterance.isBlank()) return append
        when (val ruled = VoiceCorrection.apply(words, utterance, phonetics)) {
            is VoiceCorrection.Outcome.Replaced -> return Decision.Replace(ruled.from, ruled.to, ruled.range)
            is VoiceCorrection.Outcome.NoChange -> return Decision.NoChange
            else -> {}
        }
        if (apiKey.isBlank()) return append

        val system =
            "你在帮一位老人用语音写字。屏幕上已经有一段字，对方又说了一句话。" +
                "判断这句话是在改屏幕上的某个词（机器听错了，对方把对的词再说一遍），" +
                "还是把屏幕上已有的话又说了一遍，还是接着往下说的新内容。" +
                (if (vocabulary.isEmpty()) "" else "\n这位用户常用的词：${vocabulary.joinToString(" ")}") +
                "\n硬性要求：\n" +
                "1. 要改的词必须原样出现在屏幕上，改成的词必须是对方这句话里说过的；\n" +
                "2. 拿不准就当作新内容；\n" +
                "3. 只输出 JSON，不要解释。\n" +
                """格式：{"replace":"屏幕上的词","with":"改成的词"} 或 {"same":true} 或 {"append":true}"""
        val body =
            """
            {"model":"${Json.esc(model)}","messages":[
              {"role":"system","content":"${Json.esc(system)}"},
              {"role":"user","content":"${Json.esc("屏幕上：$words\n用户说：$utterance")}"}],
             "max_tokens":64,"temperature":0.1}
        """.trimIndent()
        val resp = try {
            transport(
                "$baseUrl/chat/completions",
                body,
                mapOf("Authorization" to "Bearer $apiKey", "Content-Type" to "application/json"),
            )
        } catch (e: Exception) {
            return append
        }
        if (resp.code !in 200..299) return append
        val content = Json.stringValue(resp.body, "content") ?: return append
        return interpret(words, utterance, content, vocabulary, phonetics)
    }

    /** Turns the model's JSON answer into a decision, checking it against the words; no network. */
    fun interpret(
        words: String,
        utterance: String,
        modelJson: String,
        vocabulary: List<String> = emptyList(),
        phonetics: Phonetics? = null,
    ): Decision {
        val append = Decision.Append(utterance)
        val said = Fragment.trim(utterance.trim())
        // Dropping speech is allowed only when what was said is on screen already.
        if (Json.stringValue(modelJson, "same") == "true") return if (said in words) Decision.NoChange else append
        val from = Json.stringValue(modelJson, "replace")?.trim().orEmpty()
        val to = Json.stringValue(modelJson, "with")?.trim().orEmpty()
        if (from.isEmpty() || to.isEmpty() || from == to || to !in said) return append
        if (!CorrectionLoop.withinBounds(from, to) || !Understanding.keepsNegation(from, to)) return append
        // Found here, never taken from the model: the newest place in the recent words.
        val at = VoiceCorrection.recentIndexOf(words, from)
        if (at < 0) return append
        val range = at until at + from.length
        // A misheard word sounds like the right one; the user's own terms are exempt.
        if (phonetics != null && to !in vocabulary &&
            PinyinSimilarity.score(phonetics.syllables(from), phonetics.syllables(to)) < SOUND_FLOOR
        ) return append
        if (!SeamFit.fits(words, range, to)) return append
        return Decision.Replace(from, to, range)
    }

    companion object {
        /** The same floor Suggestions holds a sound-alike candidate to. */
        const val SOUND_FLOOR = PinyinSimilarity.FLOOR
    }
}
