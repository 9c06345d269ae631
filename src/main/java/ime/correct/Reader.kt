package ime.correct

import ime.asr.Http
import ime.asr.Json

// Asks a model which words the speaker actually meant to write. The model only
// nominates a word; whether it may be written is decided by justified().
class Reader(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String = "qwen-plus",
    // Injectable HTTP transport.
    private val transport: (url: String, body: String, headers: Map<String, String>) -> Http.Response =
        { url, body, headers -> Http.post(url, body, headers, 8000) },
) {
    // When `vocabulary` is not empty it is listed in the prompt.
    fun read(
        onScreen: String,
        spoken: String,
        vocabulary: List<String> = emptyList(),
        confirmed: List<String> = emptyList(),
        phonetics: Phonetics? = null,
    ): Understanding {
        // A blank utterance never reaches the model or the complaint check.
        if (spoken.isBlank()) return Understanding.Unsure
        // Before any machine is asked anything at all: disowning a sentence
        // needs nothing but the words on our side.
        val kept = Complaint.split(spoken, phonetics)
        // A disowned sentence is settled locally, so it still works without a key or network.
        if (kept.changed) return Understanding.Discard(kept.dropped, kept.repair)
        // With no key there is no model to ask, so the words are written as spoken.
        if (apiKey.isBlank()) return Understanding.Write(spoken, spoken)

        // The prompt limits the model to the speaker's own characters or self-corrections, and to
        // one of two JSON answers: write or discard.
        val system =
            "你在帮一位老人用语音写字。对方不是在念稿子，是一边想一边说，" +
                "所以说出来的话里会有：想写的内容、说错了又改口、抱怨机器听错了、" +
                "同一个词说两遍、以及一些跟内容无关的口头语。\n" +
                "你的任务不是把对方说的话记下来，而是判断对方到底想写下哪几个字。" +
                (if (vocabulary.isEmpty()) "" else "\n这位用户常用的词：${vocabulary.joinToString(" ")}") +
                "\n硬性要求：\n" +
                "1. 只能用对方说过的字，或者对方自己纠正过来的词；" +
                "不能替对方换说法、补字、润色；\n" +
                "2. 跟机器较劲的那部分（「不对」「不是这个」「怎么又错了」）不要写进去；\n" +
                "3. 对方自己纠正过的，按纠正后的写；\n" +
                "4. 拿不准就原样输出，宁可少改也不要猜；\n" +
                "5. 只输出 JSON，不要解释。\n" +
                """格式：{"write":"要写进去的字"} 或 {"discard":true}"""

        // Every interpolated value goes through Json.esc so quotes or newlines in speech cannot
        // break the request body.
        val body =
            """
            {"model":"${Json.esc(model)}","messages":[
              {"role":"system","content":"${Json.esc(system)}"},
              {"role":"user","content":"${Json.esc("屏幕上：$onScreen\n用户说：$spoken")}"}],
             "max_tokens":128,"temperature":0.1}
        """.trimIndent()

        // On any failure fall back to writing what was spoken, unchanged.
        val resp =
            try {
                transport(
                    "$baseUrl/chat/completions",
                    body,
                    mapOf(
                        "Authorization" to "Bearer $apiKey",
                        "Content-Type" to "application/json",
                    ),
                )
            } catch (e: Exception) {
                // A transport failure degrades to a plain write, never to losing what was said.
                return Understanding.Write(spoken, spoken)
            }
        if (resp.code !in 200..299) {
            return Understanding.Write(spoken, spoken)
        }

        // A reply without a content field is treated like a failed call.
        val content = Json.stringValue(resp.body, "content") ?: return Understanding.Write(spoken, spoken)
        return interpret(spoken, content, confirmed)
    }

    // Turns the model's JSON answer into an Understanding; needs no network.
    fun interpret(
        spoken: String,
        modelJson: String,
        confirmed: List<String> = emptyList(),
    ): Understanding {
        // The regex also catches the bare boolean form the prompt's format asks for, not only a
        // string "true".
        if (Json.stringValue(modelJson, "discard") == "true" ||
            Regex("\"discard\"\\s*:\\s*true").containsMatchIn(modelJson)
        ) {
            // The whole utterance is discarded, but any repair found in it is kept.
            return Understanding.Discard(spoken, Complaint.repairIn(spoken))
        }
        // An answer naming neither discard nor write is Unsure, not a write of the spoken text.
        val write = Json.stringValue(modelJson, "write") ?: return Understanding.Unsure
        if (write.isBlank()) return Understanding.Unsure

        // The model only nominates; the write is permitted only if justified() agrees.
        if (!Understanding.justified(spoken, write, confirmed)) return Understanding.Unsure
        // The spoken text travels with the write so the original stays available.
        return Understanding.Write(write, spoken)
    }

}
