package ime.asr

/**
 * The per-installation vocabulary & correction tables.
 *
 * The tables are tagged with THIS device's id:
 *   • `elder-<id>-vocab` (boosting) and `elder-<id>-corrections`
 *
 * [boostingFile] / [correctFile] render the table files, one row per line.
 */
object TableSync {

    /** Longest word or correction side kept in a table file. */
    const val MAX_WORD_CHARS = 10

    /** Row cap per table file. */
    const val MAX_WORDS = 5_000

    /** Lowercase alphanumerics only, at most 32 characters, "anon" when nothing is left. */
    private fun safe(installId: String): String = installId.lowercase()
        .filter { it.isLetterOrDigit() }
        .take(32)
        .ifBlank { "anon" }

    /**
     * Table names depend only on the cleaned id, so ids differing only in case or punctuation
     * share one table. For example, "AB-12" gives "elder-ab12-vocab", and an id with no letters or
     * digits gives "elder-anon-vocab".
     */
    fun vocabularyTable(installId: String) = "elder-${safe(installId)}-vocab"
    /**
     * This uses the same cleaning as the vocabulary name, so both tables of one installation carry
     * the same id part.
     */
    fun correctionsTable(installId: String) = "elder-${safe(installId)}-corrections"

    /**
     * The Volc table file format: `word` or `word|weight`, one per line.
     * No weight here — [MAX_WORDS] keeps the first rows in input order.
     */
    fun boostingFile(terms: List<String>): String =
        terms.asSequence()
            .map(String::trim)
            .filter { it.isNotBlank() && it.length <= MAX_WORD_CHARS && "|" !in it }
            .distinct()
            .take(MAX_WORDS)
            .joinToString("\n")

    /**
     * Correction pairs as `wrong|right`, one per line; the first pair for each
     * wrong form wins.
     */
    fun correctFile(pairs: List<Pair<String, String>>): String =
        pairs.asSequence()
            .map { (wrong, right) -> wrong.trim() to right.trim() }
            .filter { (wrong, right) ->
                wrong.isNotBlank() && right.isNotBlank() && wrong != right &&
                    // Only short pairs, and nothing that would break the
                    // `wrong|right` line format.
                    wrong.length in 2..MAX_WORD_CHARS && right.length <= MAX_WORD_CHARS &&
                    "|" !in wrong && "|" !in right &&
                    "\n" !in wrong && "\n" !in right
            }
            .distinctBy { (wrong, _) -> wrong }
            .take(MAX_WORDS)
            .joinToString("\n") { (wrong, right) -> "$wrong|$right" }

    /** True when a file has no rows — do not reference an empty table. */
    fun isEmpty(file: String): Boolean = file.isBlank()
}
