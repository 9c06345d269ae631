package ime.correct

/**
 * Frequency-ranked word index loaded from a bundled lexicon resource.
 *
 * Each entry carries a weight (higher means the word is more common). Words are
 * ranked by their position in the resource, characters by their summed weight, and
 * words are looked up by pronunciation through the fuzzy-pinyin canonical form of
 * their syllables.
 *
 * The resource is <syllables>\t<word>\t<weight>, one word per line; lines starting
 * with '#' are ignored.
 */
object Lexicon {

    private const val RESOURCE = "/ime/correct/words.txt"
    const val LIMIT = 6

    private class Entry(val word: String, val syllables: List<String>, val frequency: Long = 0)

    /** Pinyin index keyed by the syllable tuple after fuzzy canonicalisation. */
    private class Keyed(val rules: Set<FuzzyPinyin.Rule>, val bySound: Map<String, List<String>>)

    private val entries: List<Entry> by lazy { load() }

    /** Character -> rank by summed word weight (0 = most frequent). */
    private val charRank: Map<Char, Int> by lazy {
        val freq = HashMap<Char, Long>(8000)
        for (entry in entries) {
            for (c in entry.word) freq.merge(c, entry.frequency) { a, b -> a + b }
        }
        // Characters with equal summed weight are ranked in hash-map iteration order.
        freq.entries.sortedByDescending { it.value }
            .withIndex().associate { it.value.key to it.index }
    }

    /** Word -> rank (0 = most frequent), for ordering homophones most-used first. */
    private val rankOf: Map<String, Int> by lazy {
        val map = HashMap<String, Int>(entries.size * 2)
        // A word listed more than once keeps the index of its first line, so later duplicates
        // never change its rank.
        entries.forEachIndexed { index, entry -> map.putIfAbsent(entry.word, index) }
        map
    }

    @Volatile private var keyed: Keyed? = null

    private fun load(): List<Entry> {
        val result = ArrayList<Entry>(40_000)
        // Per-syllable intern table: the same syllable strings repeat across many
        // lines, so interning lets the entries share one instance of each.
        val intern = HashMap<String, String>(512)
        val stream = Lexicon::class.java.getResourceAsStream(RESOURCE) ?: return result
        stream.bufferedReader().useLines { lines ->
            for (line in lines) {
                if (line.startsWith("#")) continue
                val tab = line.indexOf('\t')
                // Skips lines with no tab and lines whose syllable field is empty.
                if (tab <= 0) continue
                val word = line.substring(tab + 1).substringBefore('\t')
                if (word.isEmpty()) continue
                // The weight is the last tab field. With only one tab this field is the word
                // itself, which fails to parse and gives weight 0. Example: "ni hao\t你好\t500"
                // gives syllables [ni, hao], word 你好 and weight 500.
                val weight = line.substringAfterLast('\t').trim().toLongOrNull() ?: 0L
                val syllables = line.substring(0, tab).split(' ')
                    .map { intern.getOrPut(it) { it } }
                result += Entry(word = word, syllables = syllables, frequency = weight)
            }
        }
        return result
    }

    val isAvailable get() = entries.isNotEmpty()

    /** Build the sound index now (off the keystroke path) for [fuzzy]'s rules. */
    fun warm(fuzzy: FuzzyPinyin) {
        indexFor(fuzzy)
        rankOf // touch the rank map too
    }

    /**
     * Up to [limit] words whose pronunciation sits near the typed [syllables],
     * compared through [fuzzy] so the lexicon honours the fuzzy settings. The
     * word exactly equal to [exclude] is dropped. Empty when [syllables] is empty
     * or contains a blank syllable.
     */
    fun near(
        syllables: List<String>,
        fuzzy: FuzzyPinyin = FuzzyPinyin(),
        exclude: String = "",
        limit: Int = LIMIT,
    ): List<String> {
        if (syllables.isEmpty() || syllables.any { it.isBlank() }) return emptyList()
        val index = indexFor(fuzzy)
        val matches = index[key(syllables, fuzzy)] ?: return emptyList()
        // Filtering before take keeps the excluded word from using up one of the limit slots.
        return matches.asSequence().filter { it != exclude }.take(limit).toList()
    }

    /**
     * Re-order [words] by corpus frequency (most common first).
     * Unknown words keep their relative position at the end. Stable for ties.
     */
    fun byFrequency(words: List<String>): List<String> {
        val rank = rankOf
        return words.sortedBy { rank[it] ?: Int.MAX_VALUE }
    }

    /** Corpus rank of [c] (0 = most frequent), or [Int.MAX_VALUE] if unknown. */
    fun characterRank(c: Char): Int = charRank[c] ?: Int.MAX_VALUE

    // The fuzzy-canonical form of each syllable, order-preserved.
    internal fun key(syllables: List<String>, fuzzy: FuzzyPinyin): String =
        syllables.joinToString(" ") { canonical(it, fuzzy) }

    /**
     * The smallest expansion serves as the shared key. A syllable that expands to nothing keys as
     * itself.
     */
    private fun canonical(syllable: String, fuzzy: FuzzyPinyin): String =
        fuzzy.expand(syllable).minOrNull() ?: syllable

    private fun indexFor(fuzzy: FuzzyPinyin): Map<String, List<String>> {
        val cached = keyed
        // Only one rule set is cached. Asking with different rules rebuilds and replaces it, so
        // alternating settings rebuild every time.
        if (cached != null && cached.rules == fuzzy.enabled) return cached.bySound

        synchronized(this) {
            // Double-checked: another thread may have built it while we waited.
            keyed?.let { if (it.rules == fuzzy.enabled) return it.bySound }
            val canon = HashMap<String, String>(512)
            val built = HashMap<String, MutableList<String>>(entries.size)
            for (entry in entries) {
                val tuple = entry.syllables.joinToString(" ") {
                    canon.getOrPut(it) { canonical(it, fuzzy) }
                }
                // Entries are visited in resource order, so each bucket lists its words in the
                // same order as rankOf.
                built.getOrPut(tuple) { ArrayList(2) }.add(entry.word)
            }
            val fresh = Keyed(fuzzy.enabled, built)
            // This is published only after the map is complete. The volatile write lets the
            // unlocked read above see the finished index.
            keyed = fresh
            return fresh.bySound
        }
    }
}
