/*
 * Three punctuation modes that cycle MARKS, SPACES, NONE, saved under their enum names and parsed
 * back from text or from two boolean settings.
 */
package ime.text

enum class MarkMode {
    MARKS,
    SPACES,
    NONE;

    val stored: String
        get() = name

    val marks: Boolean
        get() = this == MARKS

    fun next(): MarkMode = when (this) {
        MARKS -> SPACES
        SPACES -> NONE
        NONE -> MARKS
    }

    companion object {
        /**
         * Matching ignores case; "TRUE" means MARKS, "FALSE" means SPACES or NONE depending on
         * spacesWhenOff, and anything else, null included, gives null.
         */
        fun of(raw: String?, spacesWhenOff: Boolean = false): MarkMode? =
            when (raw?.uppercase()) {
                "MARKS", "TRUE" -> MARKS
                "SPACES" -> SPACES
                "NONE" -> NONE
                "FALSE" -> if (spacesWhenOff) SPACES else NONE
                else -> null
            }

        fun ofSettings(autoPunctuation: Boolean, marksAsSpaces: Boolean): MarkMode = when {
            autoPunctuation -> MARKS
            marksAsSpaces -> SPACES
            else -> NONE
        }
    }
}
