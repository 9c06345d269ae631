package ime.correct

/**
 * Strips filler noise and stray punctuation from the ends of recognized text.
 * Also folds the 恶 prefix in front of a common word, like 恶我 → 我.
 */
object Fillers {
    private const val LEAD_NOISE = "呃嗯哦噢唉诶欸"
    private const val TAIL_NOISE = "呃嗯啊呀哦噢唉诶欸"
    private const val TAIL_MARKS = "，,。.！!？?、；;：: 　\n\t"
    private const val CLOSERS = "。.！!？?"
    private const val AFTER_LEAD = "我你他她它们这那要想去给帮请麻烦"

    /** Trim leading noise and the marks following it; strip a 恶 prefix. */
    fun trimLead(text: String): String {
        if (text.isEmpty()) return text
        var i = 0
        // Marks count only after a noise char, so a leading mark stops this loop and is stripped
        // below: "嗯，我想" → "我想".
        while (i < text.length && (text[i] in LEAD_NOISE || (i > 0 && text[i] in TAIL_MARKS))) i++
        // 恶 followed by a word from AFTER_LEAD → drop 恶
        if (i == 0 && text[0] == '恶' && text.length > 1 && text[1] in AFTER_LEAD) i = 1
        // Text that is nothing but noise and marks comes back unchanged.
        while (i < text.length && text[i] in TAIL_MARKS) i++
        return if (i == 0 || i >= text.length) text else text.substring(i)
    }

    /** Trim trailing noise runs and marks, keeping the last trailing closer (。。！！ → ！). */
    fun trimTail(text: String): String {
        if (text.isEmpty()) return text
        var e = text.length
        while (e > 0 && (text[e - 1] in TAIL_NOISE || text[e - 1] in TAIL_MARKS)) e--
        if (e == 0) return text
        val head = text.substring(0, e)
        val tail = text.substring(e)
        // Noise between marks goes too: "好啊。嗯！" → "好！".
        val closer = tail.lastOrNull { it in CLOSERS }
        return if (closer != null) head + closer else head
    }
}
