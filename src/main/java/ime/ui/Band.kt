/*
 * Chooses what the band row shows from competing messages by fixed priority, and shortens dropped
 * text for quoting. Row flags which actions go with the label, and shares is true when any of
 * undo, retry or adopt is set.
 */
package ime.ui

object Band {

    /**
     * Strips the listed marks and whitespace from both ends and caps the rest at max chars plus an
     * ellipsis; e.g. "，你好世界今天天气很好。" with 8 gives "你好世界今天天气…".
     */
    fun quote(dropped: String, max: Int = 8): String {
        val trimmed = dropped.trim { it in MARKS }
        if (trimmed.isEmpty()) return ""
        return if (trimmed.length <= max) trimmed else trimmed.take(max) + "…"
    }

    data class Row(
        val label: String? = null,
        val undo: Boolean = false,
        val retry: Boolean = false,
        val note: Boolean = false,
        val adopt: Boolean = false,
    ) {
        val shares: Boolean get() = undo || retry || adopt
    }

    val NOTHING = Row()

    fun rank(
        retryMessage: String?,
        transientMessage: String?,
        undoDescribe: String?,
        selecting: Boolean,
        adoptOffer: String? = null,
        inserting: String? = null,
    ): Row = when {
        // An adopt offer outranks even a selection; a selection hides everything below it but a
        // message said to the user about it (the re-speak ladder's next step).
        adoptOffer != null -> Row(adoptOffer, adopt = true, note = true)
        // A selection with no transient message blanks the row even while retry or undo is
        // pending.
        selecting && transientMessage == null -> NOTHING
        retryMessage != null -> Row(retryMessage, retry = true, note = true)
        // Transient text wins the label over the undo description, but undo stays on when both
        // exist.
        transientMessage != null || undoDescribe != null -> Row(
            label = transientMessage ?: undoDescribe,
            undo = undoDescribe != null,
            note = transientMessage != null,
        )
        inserting != null -> Row(inserting, note = true)
        else -> NOTHING
    }

    private const val MARKS = "，,。？！、；：.?!;: \n\t"
}
