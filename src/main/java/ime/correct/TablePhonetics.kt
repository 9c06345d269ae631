package ime.correct

/**
 * Phonetics from a character->pinyin table (the pinyin.txt resource) and a
 * character->tone table (the tones.txt resource).
 *
 * The table is loaded once and held for the process lifetime.
 */
object TablePhonetics : PhoneticIndex {

    private const val RESOURCE = "/ime/correct/pinyin.txt"

    /**
     * Built lazily on first use. A character listed under several syllables keeps the syllable
     * from the last line that lists it.
     */
    private val table: Map<Char, String> by lazy { loadTable() }
    private val bySyllable: Map<String, String> by lazy { loadBySyllable() }

    private fun loadTable(): Map<Char, String> {
        val map = HashMap<Char, String>(EXPECTED_CHARS)
        // A missing resource yields an empty map, which makes isAvailable false.
        val stream = TablePhonetics::class.java.getResourceAsStream(RESOURCE) ?: return map
        stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                val colon = line.indexOf(':')
                // Skips lines with no colon, or with nothing before it.
                if (colon <= 0) continue
                val pinyin = line.substring(0, colon)
                for (i in colon + 1 until line.length) {
                    map[line[i]] = pinyin
                }
            }
        }
        return map
    }

    private fun loadBySyllable(): Map<String, String> {
        val map = LinkedHashMap<String, String>(EXPECTED_SYLLABLES)
        val stream = TablePhonetics::class.java.getResourceAsStream(RESOURCE) ?: return map
        stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                val colon = line.indexOf(':')
                // Also skips syllables with no characters, so every key maps to a non-empty
                // string.
                if (colon <= 0 || colon == line.length - 1) continue
                // A repeated syllable line replaces the earlier one. LinkedHashMap keeps file
                // order for allSyllables().
                map[line.substring(0, colon)] = line.substring(colon + 1)
            }
        }
        return map
    }

    /** True after the table loaded. False if the resource is missing or empty. */
    val isAvailable: Boolean get() = table.isNotEmpty()

    /**
     * Yields one entry per UTF-16 char, so the result is as long as text. Unknown characters give
     * "".
     */
    override fun syllables(text: String): List<String> =
        text.map { table[it].orEmpty() }

    /**
     * The query is lowercased but the keys are not, so only syllables written in lowercase in the
     * file can be found.
     */
    override fun charactersOf(syllable: String): String =
        bySyllable[syllable.lowercase()].orEmpty()

    override fun allSyllables(): Set<String> = bySyllable.keys

    /** Tone of a character, or 0 if the character is unknown. */
    fun toneOf(c: Char): Int = tones[c] ?: 0

    private val tones: Map<Char, Int> by lazy { loadTones() }

    private const val TONES = "/ime/correct/tones.txt"

    private fun loadTones(): Map<Char, Int> {
        val map = HashMap<Char, Int>(EXPECTED_CHARS)
        val stream = TablePhonetics::class.java.getResourceAsStream(TONES) ?: return map
        stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                if (line.startsWith("#")) continue
                // One tone value, a colon, then the characters.
                if (line.length < 3 || line[1] != ':') continue
                // The digit character becomes its number, e.g. "3:你好" maps 你 and 好 to 3.
                val tone = line[0] - '0'
                for (i in 2 until line.length) map[line[i]] = tone
            }
        }
        return map
    }

    // Initial capacities sized to the tables so loading does not rehash.
    private const val EXPECTED_CHARS = 24000
    private const val EXPECTED_SYLLABLES = 512
}
