package ime.correct

import ime.asr.Http
import ime.asr.Json

/**
 * Cleans up what a user actually said.
 *
 * Tidy asks a model only for deletion, never interpretation, and
 * looksSafe() enforces that mechanically: anything that fails the check
 * is refused and the text is left alone.
 */
class Tidy(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String = "qwen-plus",
) {
    fun clean(raw: String): String {
        // No key, or fewer than 6 chars, skips the network call and returns the text unchanged.
        if (apiKey.isBlank() || raw.length < MIN_LENGTH) return raw

        // Every interpolated value goes through Json.esc, so quotes and newlines in speech cannot
        // break the JSON.
        val body = """
            {"model":"${Json.esc(model)}","messages":[
              {"role":"system","content":"${Json.esc(SYSTEM)}"},
              {"role":"user","content":"${Json.esc(raw)}"}],
             "max_tokens":200,"temperature":0.1}
        """.trimIndent()

        val resp = try {
            Http.post(
                "$baseUrl/chat/completions", body,
                mapOf(
                    "Authorization" to "Bearer $apiKey",
                    "Content-Type" to "application/json",
                ),
                timeoutMs = 6000,
            )
        } catch (e: Exception) {
            // Offline or too slow: hand back what was said, untouched.
            return raw
        }
        if (resp.code !in 200..299) return raw

        // A reply without content returns raw. The reply is trimmed before looksSafe measures its
        // length.
        val cleaned = Json.stringValue(resp.body, "content")?.trim() ?: return raw
        return if (looksSafe(raw, cleaned)) cleaned else raw
    }

    companion object {
        const val MIN_LENGTH = 6

        /**
         * How much of the content must survive.
         *
         * Lower when the utterance contains a self-correction marker.
         */
        const val MIN_CONTENT_KEPT = 0.65
        const val MIN_CONTENT_KEPT_WITH_MARKER = 0.4

        /** Words that mark the speaker replacing what they just said. */
        private val MARKERS = listOf("不对", "不是", "而是", "应该是", "说错")

        /** Text with filler characters and punctuation removed. */
        private fun content(s: String): String {
            // Filtering works one character at a time, so 那, 个, 的, 了 and the rest are dropped
            // wherever they occur, on both sides alike.
            val filler = "呃嗯啊呀哦噢那个就是说的了吧嘛，,。.！!？?、 　"
            return s.filterNot { it in filler }
        }

        /** Text with the marker words removed. */
        private fun withoutMarkers(s: String): String {
            var out = s
            for (m in MARKERS) out = out.replace(m, "")
            return out
        }

        /**
         * True only when the rewrite deleted text and nothing else.
         */
        fun looksSafe(raw: String, cleaned: String): Boolean {
            if (cleaned.isBlank()) return false
            // Deletion can shorten a sentence. It cannot lengthen it -- anything
            // added was invented.
            if (cleaned.length > raw.length) return false
            // Enough of the content must survive.
            val rawContent = content(raw)
            val keptContent = content(cleaned)
            // A self-correction is allowed to discard what it replaced.
            val floor = if (MARKERS.any { raw.contains(it) })
                MIN_CONTENT_KEPT_WITH_MARKER else MIN_CONTENT_KEPT
            // With 20 content chars, at least 13 must survive (20 × 0.65), or 8 with a marker.
            // Empty raw content skips this check.
            if (rawContent.isNotEmpty() && keptContent.length < rawContent.length * floor) return false
            // Deleting a negation reverses the meaning: "我不去了" becomes "我去了".
            // The marker words are removed first, so that deleting a marker does
            // not count as dropping a negation; but only when the rewrite reads
            // within what is left, for a kept 是 of 不是 means the 不 alone went.
            val spoken = withoutMarkers(raw).takeIf { Understanding.grounded(it, cleaned) } ?: raw
            if (!Understanding.keepsNegation(spoken, cleaned)) return false
            // Every kept character must appear in the original, in order.
            var from = 0
            // Earliest-match scanning is enough for a subsequence test. "我现在我现在去" → "我现在去" passes,
            // while reordering fails.
            for (ch in cleaned) {
                val at = raw.indexOf(ch, from)
                if (at < 0) return false
                from = at + 1
            }
            return true
        }

        /**
         * These rules are only requests to the model. looksSafe is what rejects a rewrite that
         * breaks them.
         */
        private val SYSTEM = """
            你在整理老人语音输入的文字。只做删除，不改写。
            要删掉的，只有这三种：
            1. 紧挨着重复说的字（「我现在我现在」→「我现在」）；
            2. 改口时被替换掉的那一小段，以及「不对」「不是」这类改口词（「我要去西站，不对，东站」→「我要去东站」）；
            3. 开头或中间的语气词（呃、那个、就是说、啊、嗯）。
            🔴 最重要的一条：除了上面三种，对方说的每一个字都必须原样保留。
            主语、动词、时间、地点，一个都不能少。
            例：「我明天去，不是，后天去医院」→「我后天去医院」，不能变成「后天去医院」，「我」要留着。
            例：「呃，那个，我想问一下这个药多少钱」→「我想问一下这个药多少钱」。
            不许换词、不许换说法、不许加字、不许把句子改通顺。
            只输出整理后的话，不要解释。
        """.trimIndent()
    }
}
