package ime.asr

/**
 * Sealed, so a when over results must cover text, leak and error.
 */
sealed interface AsrResult {
    data class Text(val text: String) : AsrResult

    /** A prompt-leak segment, rejected; the raw text and the reason. */
    data class LeakSuppressed(val raw: String, val reason: String) : AsrResult

    data class Error(val message: String, val recoverable: Boolean) : AsrResult
}
