/*
 * Asks a chat-completions endpoint to reorder correction candidates for one span of a sentence.
 * rank checks its inputs, sends the request through transport and passes the reply content to
 * order, which keeps only real candidates. Any failure gives an empty list.
 */
package ime.correct

import ime.asr.Http
import ime.asr.Json

/**
 * 云端候选词重排。
 *
 * 没填 Key、候选不足两个、区间越界、网络出错或回复不可用时，一律返回空列表，不做猜测。
 */
class WordRanker(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String = "qwen-plus",
    private val transport: (url: String, body: String, headers: Map<String, String>) -> Http.Response =
        { url, body, headers -> Http.post(url, body, headers, 6_000) },
) {
    /**
     * 把一步的候选词排成此刻该显示的顺序。
     *
     * 任何意外都返回空，不会返回一个没经过校验的重排。
     */
    fun rank(sentence: String, span: IntRange, words: List<String>): List<String> {
        // Fewer than two candidates leave nothing to reorder.
        if (apiKey.isBlank() || words.size < 2) return emptyList()
        // span is inclusive, so for a five-character sentence 1..2 passes but 3..5 fails; this
        // check keeps substring below from throwing.
        if (span.first < 0 || span.last >= sentence.length || span.first > span.last) return emptyList()

        // 在句中标出待纠正的词
        val target = sentence.substring(span.first, span.last + 1)
        val marked = sentence.replaceRange(span, "$target")
        val body = """
            {"model":"${Json.esc(model)}","messages":[
              {"role":"system","content":"${Json.esc(
                "你是中文语音识别纠错助手。句子里【】中的词是语音识别听错的，下面的候选词读音都和它相近。\n" +
                    "请把候选词按替换进句子后最通顺、最可能是用户本意的顺序排列。\n" +
                    "硬性要求：只输出给你的候选词，一个不多一个不少，用空格分开，不要解释，不要标点。"
            )}"},
              {"role":"user","content":"${Json.esc("$marked${words.joinToString(" ")}")}"}],
             "max_tokens":96,"temperature":0}
        """.trimIndent()

        // Any exception from transport ends in an empty list instead of propagating.
        val reply = try {
            transport(
                "$baseUrl/chat/completions", body,
                mapOf(
                    "Authorization" to "Bearer $apiKey",
                    "Content-Type" to "application/json",
                ),
            )
        } catch (e: Exception) {
            return emptyList()
        }
        if (reply.code !in 200..299) return emptyList()
        val content = Json.stringValue(reply.body, "content") ?: return emptyList()
        return order(words, content)
    }

    companion object {
        /**
         * 校验回复并按它的顺序重排：只保留回复里确实是候选的词，其余候选按原序接在后面。
         */
        fun order(words: List<String>, reply: String): List<String> {
            val picked = reply.split(*charArrayOf())
                .map { it.trim().trim(*charArrayOf()) }
                .filter { it in words }
                .distinct()
            // A reply that names no candidate yields an empty list, not the original order.
            if (picked.isEmpty()) return emptyList()
            // With words [a, b, c] and picked [c, a], the result is [c, a, b].
            return picked + words.filterNot { it in picked }
        }
    }
}
