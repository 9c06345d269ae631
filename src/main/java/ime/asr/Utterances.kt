package ime.asr

/**
 * Trims fields out of a recognition result's JSON by scanning the text rather
 * than parsing it.
 */
object Utterances {

    /**
     * Cut each `"words"` key and its array out of [obj], at most 8 times.
     * When no array follows the key, or it never closes, everything from the
     * key on is dropped.
     */
    fun withoutWords(obj: String): String {
        var out = obj
        var guard = 0
        // guard++ < 8 allows at most 8 cuts, so a ninth "words" key stays in the text.
        while (guard++ < 8) {
            val key = keyAt(out, "words")
            if (key < 0) break
            val open = out.indexOf('[', key)
            if (open < 0) return out.substring(0, key)
            val close = endOfArray(out, open)
            if (close < 0) return out.substring(0, key)
            out = out.substring(0, key) + out.substring(close + 1)
        }
        return out
    }

    /** Index of a `"key"` string token that is a KEY (followed by `:`), or -1. */
    private fun keyAt(s: String, key: String): Int {
        val token = "\"$key\""
        var from = 0
        while (true) {
            val at = s.indexOf(token, from)
            if (at < 0) return -1
            var i = at + token.length
            while (i < s.length && s[i].isWhitespace()) i++
            if (i < s.length && s[i] == ':') return at
            // A "words" that is not followed by a colon is a value, not a key, so the search
            // resumes one character later.
            from = at + 1
        }
    }

    /** Index of the quote that closes a string whose contents start at [from], or -1. */
    fun endOfString(s: String, from: Int): Int {
        // [from] must point just past the opening quote. A backslash skips the next character, so
        // \" does not end the string.
        var i = from
        while (i < s.length) {
            when (s[i]) {
                '\\' -> i += 2
                '"' -> return i
                else -> i++
            }
        }
        return -1
    }

    /** Index of the bracket that closes the one at [openIndex], or -1 if unbalanced. */
    private fun endOfArray(s: String, openIndex: Int): Int {
        var depth = 0
        var inString = false
        var escaped = false
        for (i in openIndex until s.length) {
            val c = s[i]
            when {
                // Escape and string state keep quotes and brackets inside strings from changing
                // depth. The first character is the '[' itself, so depth becomes 1 at once.
                escaped -> escaped = false
                c == '\\' && inString -> escaped = true
                c == '"' -> inString = !inString
                inString -> Unit
                c == '[' -> depth++
                c == ']' -> { depth--; if (depth == 0) return i }
            }
        }
        return -1
    }
}
