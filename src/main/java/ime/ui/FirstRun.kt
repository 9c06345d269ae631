package ime.ui

/**
 * The three first-run steps, in order: speak, fix a word, send. Their state is stored as three
 * characters, '1' for a step done: "000" before the first use, "111" once all are done. A
 * missing or other character reads as not done.
 */
object FirstRun {
    enum class Step { SPEAK, FIX, FINISH }

    fun decode(state: String): Triple<Boolean, Boolean, Boolean> =
        Triple(state.getOrNull(0) == '1', state.getOrNull(1) == '1', state.getOrNull(2) == '1')

    fun encode(spoke: Boolean, selected: Boolean, sent: Boolean): String =
        listOf(spoke, selected, sent).joinToString("") { if (it) "1" else "0" }

    fun finished(spoke: Boolean, selected: Boolean, sent: Boolean): Boolean = spoke && selected && sent

    /** The first step not yet done; the last step when only it is left. */
    fun next(spoke: Boolean, selected: Boolean, sent: Boolean): Step = when {
        !spoke -> Step.SPEAK
        !selected -> Step.FIX
        else -> Step.FINISH
    }
}
