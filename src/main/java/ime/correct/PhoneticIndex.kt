package ime.correct

/** A [Phonetics] that can also be asked "what syllables exist?". */
interface PhoneticIndex : Phonetics {

    /** Every known syllable. */
    fun allSyllables(): Set<String>

    /** The characters recorded for [syllable]. */
    fun charactersOf(syllable: String): String
}
