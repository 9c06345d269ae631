package ime.text

/**
 * Spacing and English capitalisation at the seam where text is appended to, or
 * edited within, what is already on the screen.
 *
 * Deliberately conservative: outside a sentence start a word is only lowered
 * when nothing marks its capitals as intended.
 */
object EnglishCase {

    private const val ENDERS = ".?!。？！"
    private const val SPACED = ".,?!;:"

    private fun isWordy(c: Char): Boolean = isLatin(c) || c.isDigit()

    /**
     * How the seam between [before] and [next] should be joined: a space between
     * two words or after spaced punctuation, nothing between two digits (also
     * across a separator that follows a digit) and nothing before punctuation.
     */
    fun glue(before: String, next: String): String {
        if (before.isEmpty() || next.isEmpty()) return ""
        val l = before.last()
        val r = next.first()
        // Existing whitespace on either side means no space is added.
        if (l.isWhitespace() || r.isWhitespace()) return ""
        if (!isWordy(r)) return ""
        if (isWordy(l)) return when {
            l.isDigit() && r.isDigit() -> ""
            else -> " "
        }
        if (l in SPACED) return when {
            // Gives "3." + "5" → "3.5", while "end." + "Next" gets a space.
            before.getOrNull(before.length - 2)?.isDigit() == true && r.isDigit() -> ""
            else -> " "
        }
        return ""
    }

    /** [next] as it should be committed with [before] already on screen. */
    fun appended(before: String, next: String): String {
        // With nothing but blanks before it, next is returned uncased.
        if (next.isEmpty() || before.isBlank()) return next
        // Join, recase the first word after the seam, then keep only the new part.
        val joined = fixAt(before + glue(before, next) + next, before.length)
        // recase keeps the length and only touches text from before.length on, so this offset
        // still splits off exactly the new part.
        return joined.substring(before.length)
    }

    /** Is [at] where a sentence begins, ie preceded by nothing or an end mark? */
    fun sentenceStart(text: String, at: Int): Boolean {
        var i = at - 1
        while (i >= 0 && text[i].isWhitespace()) i--
        if (i < 0) return true
        // A comma or letter before the word means it is mid-sentence.
        if (text[i] !in ENDERS) return false
        // A period after a common abbreviation does not end a sentence.
        if (text[i] == '.') {
            var w = i - 1
            // Collects the letters before the period, so "Dr. smith" checks "dr".
            while (w >= 0 && isLatin(text[w])) w--
            if (text.substring(w + 1, i).lowercase() in NONBREAKING) return false
        }
        // A sentence does not start in the middle of a word: "won.t" continues
        // a token already on screen and must not be capitalised.
        if (i == at - 1) {
            val before = text.getOrNull(i - 1)
            val after = text.getOrNull(at)
            if (before != null && after != null &&
                isWordy(before) && isWordy(after) && !after.isUpperCase()) return false
        }
        return true
    }

    /** Abbreviations that do not end a sentence. */
    private val NONBREAKING = setOf("mr", "mrs", "ms", "dr", "prof", "jr", "sr", "vs", "etc")

    /**
     * [word] with [start]'s case: at a sentence start the first letter is
     * capitalised; elsewhere it is lowered unless the word keeps its capitals.
     */
    fun recase(word: String, start: Boolean): String {
        if (word.isEmpty() || !isLatin(word[0])) return word
        return when {
            // Only the first letter is raised. The rest keeps its case.
            start -> word[0].uppercaseChar() + word.substring(1)
            keepsCapital(word) -> word
            else -> word[0].lowercaseChar() + word.substring(1)
        }
    }

    /** Words whose capitals are right as they are outside a sentence start. */
    private fun keepsCapital(word: String): Boolean {
        // "I" and its contractions keep their capital anywhere.
        if (word == "I" || word.startsWith("I'") || word.startsWith("I\u2019")) return true
        // A word carrying any digit is a code or identifier, not ours to case.
        if (word.any { it.isDigit() }) return true
        val letters = word.filter { isLatin(it) }
        // A run of capitals is an acronym (USB), not a fault.
        if (letters.length > 1 && letters.all { it.isUpperCase() }) return true
        // An inner capital, as in "camelCase" written "CamelCase", marks the casing as intended.
        return word.drop(1).any { it.isUpperCase() }
    }

    /** The latin word, as its run of characters, starting at [at], or null. */
    private fun wordAt(text: String, at: Int): IntRange? {
        if (at !in text.indices || !isLatin(text[at])) return null
        var end = at
        // Apostrophes stay inside the run, so "don't" is one word.
        while (end + 1 < text.length &&
            (isWordy(text[end + 1]) || text[end + 1] == '\'' || text[end + 1] == '\u2019')) end++
        return at..end
    }

    /** The start of the word beginning at or after [from], or -1 if none is on screen. */
    private fun nextWordStart(text: String, from: Int): Int {
        var i = from.coerceAtLeast(0)
        while (i < text.length && text[i].isWhitespace()) i++
        return if (i < text.length) i else -1
    }

    /** ASCII letters only. */
    private fun isLatin(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z'

    /** True if the word is part of a larger token such as a domain, path, address or identifier. */
    private fun inToken(text: String, r: IntRange): Boolean {
        val after = text.getOrNull(r.last + 1)
        val further = text.getOrNull(r.last + 2)
        // "example" in "example.com" is a token. "end." followed by a space or nothing is not.
        if (after != null && after in ".@/:_-" && (further?.let(::isWordy) == true || further == '/')) return true
        val before = text.getOrNull(r.first - 1)
        return before != null && before in "@/._-"
    }

    /** True if the word begins right after CJK text, ignoring spaces. */
    private fun afterCjk(text: String, at: Int): Boolean {
        var i = at - 1
        while (i >= 0 && text[i].isWhitespace()) i--
        return i >= 0 && isCjk(text[i])
    }

    /** Recases the word at or after [at] for its position in the sentence. */
    fun fixAt(text: String, at: Int): String {
        val start = nextWordStart(text, at)
        if (start < 0) return text
        val run = wordAt(text, start) ?: return text
        // Domains, paths and identifiers keep their letters exactly as written.
        if (inToken(text, run)) return text
        // A Latin word right after CJK text is left as it is.
        if (afterCjk(text, start)) return text
        val word = text.substring(run)
        val fixed = recase(word, sentenceStart(text, start))
        // The same string is returned when nothing changed.
        return if (fixed == word) text else text.replaceRange(run, fixed)
    }

    /**
     * Seam repair for one edit from [from] to [to]: the first edited word is
     * recased, and the word after the edit is recased if whether it starts a
     * sentence differs from [followerWasStart].
     */
    fun fixAroundEdit(text: String, from: Int, to: Int, followerWasStart: Boolean): String {
        var t = text
        // Only an edit that inserted text has a first edited word to recase.
        if (to > from) t = fixAt(t, from)
        // With no word after the edit, the check is made at the edit's end.
        val after = nextWordStart(t, to).takeIf { it >= 0 } ?: to
        return if (sentenceStart(t, after) == followerWasStart) t else fixAt(t, to)
    }

    /**
     * Kana also counts here, although ChangeSummary.soft does not include it.
     */
    private fun isCjk(c: Char): Boolean = c in '\u4E00'..'\u9FFF' ||
        c in '\u3400'..'\u4DBF' || c in '\uF900'..'\uFAFF' || c in '\u3040'..'\u30FF'
}
