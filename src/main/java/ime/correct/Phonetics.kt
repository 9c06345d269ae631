package ime.correct

/** Maps Chinese text to its toneless pinyin syllables. */
interface Phonetics {
    /** Toneless pinyin syllables for [text]. */
    fun syllables(text: String): List<String>

}
