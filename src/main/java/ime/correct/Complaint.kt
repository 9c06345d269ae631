package ime.correct

object Complaint {

    private val CONTRADICTION = listOf("", "", "").filter { it.isNotEmpty() } // an emptied marker is in no clause

    // A fragment naming the error is the complaint on its own, whatever precedes it.
    private val STANDALONE = setOf("", "", "", "", "", "", "", "", "")
    private val INTERROGATIVE = listOf("", "", "", "", "", "")

    private val REPAIR_LEAD = listOf("", "", "", "", "", "").filter { it.isNotEmpty() }

    private const val RECENT_CHARS = 20
    private const val MIN_ANCHOR = 2
    private val FRAME_REVERSED =
        Regex("我说(?:的)?是([^，。？！,.?!]{1,10})[，,]?\\s*不是([^，。？！,.?!]{1,10})")
    private val SAYING_NOT = Regex("我说(?:的)?是[^，。？！,.?!]{0,10}不是")

    private const val SHORT_OBJECTION = 4

    data class Kept(val text: String, val dropped: String, val repair: String?, val wrong: String? = null) {
        val changed: Boolean get() = dropped.isNotEmpty()
    }

    // "不是X，是Y": X is what was recognised, Y is what was meant.
    private val FRAME = Regex("不是([^，。？！,.?!]{1,10})[，,]\\s*是([^，。？！,.?!]{1,10})")

    private fun clauses(segment: String): List<String> =
        segment.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }

    /** The (wrong, right) of an unambiguous "不是X，是Y", asserted only when X really did come back as Y. */
    fun correctionFrame(transcript: String, phonetics: Phonetics? = null): Pair<String, String>? =
        framed(transcript, phonetics)?.let { it.wrong to it.right }

    // When phonetics are available, the replacement also has to sound like the word it replaces.
    private fun framed(transcript: String, phonetics: Phonetics?): Framed? {
        val forward = FRAME.find(transcript)
        val backward = if (forward != null) null else FRAME_REVERSED.find(transcript)
        val frame = forward ?: backward ?: return null
        val reversed = backward != null
        val wrong = (if (reversed) frame.groupValues[2] else frame.groupValues[1]).trim()
        val right = (if (reversed) frame.groupValues[1] else frame.groupValues[2]).trim()
        if (wrong.isEmpty() || right.isEmpty() || wrong == right) return null

        // "不是小明，是小美" is a plan, not a mistake, unless X came back as Y — otherwise a
        // fragment lifted from an old utterance would "correct" words that were typed correctly.
        val before = transcript.substring(0, frame.range.first).takeLast(RECENT_CHARS)
        val anchor = wrong.takeLast(MIN_ANCHOR)
        if (anchor.length < MIN_ANCHOR || anchor !in before) return null

        if (phonetics == null) return Framed(wrong, right, frame.range.first)
        if (PinyinSimilarity.score(phonetics.syllables(wrong), phonetics.syllables(right)) >= PinyinSimilarity.FLOOR)
            return Framed(wrong, right, frame.range.first)
        return null
    }

    private data class Framed(val wrong: String, val right: String, val at: Int)

    fun isComplaint(segment: String): Boolean {
        val clauses = clauses(segment)
        if (clauses.isEmpty()) return false

        if (clauses.any { it in STANDALONE }) return true
        if (clauses.any { it.length <= SHORT_OBJECTION && CONTRADICTION.any { marker -> marker in it } }) return true
        if (SAYING_NOT.containsMatchIn(segment)) return true

        if ('？' !in segment && '?' !in segment) return false
        return clauses.any { clause ->
            clause.startsWith("") &&
                clause.length in 3..8 &&
                INTERROGATIVE.none { marker -> clause.startsWith(marker) }
        }
    }

    fun split(transcript: String, phonetics: Phonetics? = null): Kept {
        framed(transcript, phonetics)?.let { frame ->
            if (frame.at > 0) {
                val text = transcript.substring(0, frame.at).trimEnd(*charArrayOf())
                return Kept(text, transcript.substring(frame.at), frame.right, frame.wrong)
            }
        }
        if (transcript.isBlank()) return Kept(transcript, "", null)

        val segments = segment(transcript)
        val start = segments.indexOfFirst { isComplaint(it) }
        if (start < 0) return Kept(transcript, "", null)

        val text = segments.take(start).joinToString("")
        val dropped = segments.drop(start).joinToString("")
        val repair = repairIn(dropped)
        return if (text.isBlank()) Kept(transcript, "", repair) else Kept(text, dropped, repair)
    }

    private fun segment(text: String): List<String> {
        val out = mutableListOf<String>()
        val buffer = StringBuilder()
        for (character in text) {
            buffer.append(character)
            if (character in "") {
                out += buffer.toString()
                buffer.clear()
            }
        }
        if (buffer.isNotEmpty()) out += buffer.toString()
        return out
    }

    // The replacement follows the last repair lead; failing that, whatever comes after the last question.
    fun repairIn(segment: String): String? {
        val text = segment.trim().trimEnd(*charArrayOf())

        val lead = REPAIR_LEAD.mapNotNull { marker ->
            val location = text.lastIndexOf(marker)
            if (location < 0) null else location to marker
        }.maxByOrNull { it.first }

        if (lead != null) {
            val body = text.substring(lead.first + lead.second.length)
            val kept = body.trim { it in "" }
            if (kept.isNotEmpty()) return kept.substringBefore('，').substringBefore('。')
        }

        // An emptied mark is no mark: substringAfterLast("") would keep only the last character.
        val fallback = text.substringAfterLast('？', "").ifEmpty { "".takeIf { it.isNotEmpty() }?.let { text.substringAfterLast(it, "") }.orEmpty() }
        return fallback.trim { it in "" }.takeIf { it.isNotEmpty() }
    }
}
