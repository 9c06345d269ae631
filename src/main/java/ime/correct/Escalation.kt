package ime.correct

/**
 * When an utterance is worth handing to the model.
 */
object Escalation {
    // Trimmed utterances shorter than this are left to the rules.
    const val MIN_INTERESTING = 8

    // Lowest emotion score that counts as sounding unhappy.
    const val MIN_TONE_CONFIDENCE = 0.6

    // Longer than this escalates on length alone.
    const val RAMBLING = 40

    data class Verdict(val escalate: Boolean, val why: String)

    /**
     * Whether the emotion reading is angry or sad, not of weak degree, and scored high enough.
     */
    fun soundsUnhappy(emotion: String?, score: Double, degree: String?): Boolean =
        when (emotion?.lowercase()) {
            "angry", "sad" ->
                if (degree.equals("weak", true)) false
                else score >= MIN_TONE_CONFIDENCE
            else -> false
        }

    /**
     * Decides whether the trimmed utterance should go to the model, and says why.
     */
    fun of(spoken: String, ruleHandled: Boolean, online: Boolean = true, unhappy: Boolean = false): Verdict {
        // Offline and rule-handled checks come first. Neither reason can be overridden by anything
        // below.
        if (!online) return Verdict(false, "offline — the rules are the whole product here")
        if (ruleHandled) return Verdict(false, "the rules answered; do not second-guess them")
        val s = spoken.trim()
        // Under 8 characters after trimming never escalates, even when the user sounds unhappy.
        if (s.length < MIN_INTERESTING) return NO
        // Unhappiness alone needs at least 20 characters.
        if (unhappy && s.length >= 20) return Verdict(true, "the user does not sound happy and the utterance is long enough to hide why")
        if (contradicts(s)) return Verdict(true, "the user contradicted something and no rule could tell what")
        // A plain substring match. The single characters 呃 and 嗯 trigger it anywhere.
        if (FILLER.any { s.contains(it) }) return Verdict(true, "thinking aloud — the filler is not the message")
        repeatedPhrase(s)?.let { return Verdict(true, "a phrase said twice: 「$it」") }
        // Length is checked last, so a more specific reason is reported when one applies.
        if (s.length > RAMBLING) return Verdict(true, "long enough that some of it is probably not the message")
        return NO
    }

    private val NO = Verdict(false, "rules are enough")

    /**
     * Marker words of disagreement ("说错", "听错", "搞错"); two or more in one utterance count
     * as a contradiction.
     */
    private val MARKERS = Regex("说错|听错|搞错|不对|错了|不是")
    private val FILLER = listOf("那个", "就是说", "怎么说", "呃", "嗯", "这个这个")

    /**
     * Any two matches count, including the same marker twice.
     */
    private fun contradicts(text: String): Boolean =
        Complaint.isComplaint(text) || MARKERS.findAll(text).count() >= 2

    /**
     * A phrase of at least [min] characters that occurs twice without overlapping, longest first.
     */
    fun repeatedPhrase(text: String, min: Int = 3): String? {
        // n stops at half the length so two non-overlapping copies can fit. Text shorter than 2 ×
        // min returns null. "我要去我要去" returns "我要去" at n = 3.
        for (n in text.length / 2 downTo min) {
            for (i in 0..text.length - n) {
                val p = text.substring(i, i + n)
                // Phrases containing punctuation or a space do not count.
                if (p.any { it in "，。？！,.?! " }) continue
                // Searching from i + n makes the second copy start after the first ends.
                if (text.indexOf(p, i + n) >= 0) return p
            }
        }
        return null
    }
}
