package ime.asr

/**
 * The definite utterances of one streaming result: those the service will not revise, in order,
 * with their start and end in ms of the session's audio when it gives them.
 */
object Definite {
    data class Utterance(val text: String, val start: Int?, val end: Int?)

    fun parse(json: String): List<Utterance> {
        // Word arrays carry their own text and times, which would confuse the scan below.
        val s = Utterances.withoutWords(json)
        val key = s.indexOf("\"utterances\"")
        if (key < 0) return emptyList()
        val open = s.indexOf('[', key)
        if (open < 0) return emptyList()
        val out = ArrayList<Utterance>()
        var depth = 0
        var objStart = -1
        var i = open + 1
        while (i < s.length) {
            when (s[i]) {
                '"' -> { i = Utterances.endOfString(s, i + 1); if (i < 0) break }
                '{' -> { if (depth == 0) objStart = i; depth++ }
                '}' -> {
                    depth--
                    if (depth == 0 && objStart >= 0) one(s.substring(objStart, i + 1))?.let(out::add)
                }
                ']' -> if (depth == 0) break
            }
            i++
        }
        return out
    }

    private fun one(obj: String): Utterance? {
        if (Json.stringValue(obj, "definite") != "true") return null
        val text = Json.stringValue(obj, "text") ?: return null
        return Utterance(text, Json.stringValue(obj, "start_time")?.toIntOrNull(),
            Json.stringValue(obj, "end_time")?.toIntOrNull())
    }
}
