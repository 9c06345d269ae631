/*
 * Asks a chat-completions endpoint for replacement candidates for one span of a sentence and only
 * returns them, never editing the sentence. forSpan builds a prompt from the word and an optional
 * vocabulary hint, sends it through the injectable transport, then filters the reply by character
 * range, length, optional pinyin similarity and SeamFit. Candidates the same length as the word
 * are ranked first, and any failure yields an empty list.
 */
package ime.correct

import ime.asr.Http
import ime.asr.Json
import kotlin.math.abs

/**
 * 可错词的候选。联网给候选，**不自己替换**。
 */
class Suggestions(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String = "qwen-plus",
    /** 注入后候选会按读音相似度再筛一遍。 */
    private val phonetics: Phonetics? = null,
    private val transport: (String, String, Map<String, String>) -> Http.Response =
        { url, body, headers -> Http.post(url, body, headers, 8000) }
) {

    /**
     * @param sentence 整句——模型要靠整句才知道这个词想说什么
     * @param span     可错词在整句里的字符区间
     * @return 最多 [n] 个候选，可能为空（没网、没 key、请求失败）
     */
    fun forSpan(
        sentence: String,
        span: IntRange,
        vocabulary: List<String> = emptyList(),
        n: Int = 3
    ): List<String> {
        if (apiKey.isBlank()) return emptyList()
        // IntRange bounds are inclusive, so a span reaching past the sentence returns no
        // candidates instead of letting substring throw.
        if (span.first < 0 || span.last >= sentence.length) return emptyList()

        val word = sentence.substring(span)
        val masked = sentence.replaceRange(span, "$word")

        // 词表注进提示里，供模型优先选用
        val hint = if (vocabulary.isEmpty()) "" else
            "\n用户常用词（读音对得上就优先用）：" + vocabulary.joinToString(" ")
        val prompt = """$hint
如果【】里的词在这句话里本来就通顺合理、不像听错的，只输出「无」。
硬性要求：
1. 候选长度尽量和「$word${word.length} 个字），最多相差一个字；
2. 读音必须和「$word」相近，不要换成意思相近但读音不同的词；
3. 替换后整句话要通顺；
4. 只输出 $n 个候选，用空格分开，不要原词，不要解释，不要标点。"""

        val body = """
            {"model":"${Json.esc(model)}","messages":[
              {"role":"system","content":"${Json.esc(prompt)}"},
              {"role":"user","content":"${Json.esc("$masked")}"}],
             "max_tokens":48,"temperature":0.2}
        """.trimIndent()

        // Transport exceptions and non-2xx status codes are both turned into an empty list, so
        // callers never see an error.
        val resp = try {
            transport(
                "$baseUrl/chat/completions", body,
                mapOf("Authorization" to "Bearer $apiKey",
                      "Content-Type" to "application/json")
            )
        } catch (e: Exception) {
            return emptyList()
        }
        if (resp.code !in 200..299) return emptyList()

        // The reply text comes from the response's content field; if it cannot be read, no
        // candidates are returned.
        val text = Json.stringValue(resp.body, "content") ?: return emptyList()
        return text.split(*charArrayOf())
            .map { it.trim().trim(*charArrayOf()) }
            .filter { it.isNotBlank() && it != word }
            .filter { it.all { c -> c.isChinese() } }
            // 有一项等于标记串就整批作废
            .let { if (it.any { w -> w == "" }) emptyList() else it }
            // 长度偏了的丢掉
            .filter { abs(it.length - word.length) <= 1 }
            // 读音对不上的丢掉；词表里的词不受此限。原词读不出音节时不筛。
            .let { raw ->
                val ph = phonetics ?: return@let raw
                // The original word's syllables are computed once and compared with each
                // candidate's; if all are blank, the phonetic filter is skipped.
                val spelt = ph.syllables(word)
                if (spelt.any { it.isNotBlank() }) {
                    raw.filter { cand ->
                        cand in vocabulary ||
                                PinyinSimilarity.score(spelt, ph.syllables(cand)) >= PinyinSimilarity.FLOOR
                    }
                } else {
                    raw
                }
            }
            .filter { SeamFit.fits(sentence, span, it) }
            // 长度对的靠前
            .sortedBy { if (it.length == word.length) 0 else 1 }
            .distinct()
            .take(n)
    }

    // Accepts characters from U+4E00 up to but excluding U+A000; any other character rejects the
    // whole candidate.
    private fun Char.isChinese(): Boolean = this >= '\u4e00' && this < '\ua000'
}
