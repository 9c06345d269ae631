/*
 * Builds correction suggestions for a span of text. forSpan reads the span's syllables from a
 * PhoneticIndex and gathers whole-word candidates with wordsFor. For each readable position it
 * then builds a ranked character list with candidatesFor and a per-sound breakdown with soundsFor.
 * Character order comes from one ascending sort on a Long key: priority bands sit in the high bits
 * and an everyday or confusables-table order sits in the low 24 bits. Word candidates come from
 * memory and vocabulary first, then from lexicon lookups ranked by Score, and a non-blank context
 * regroups them.
 */
package ime.correct

import ime.vocab.CorrectionMemory
import kotlin.math.ceil
import kotlin.math.max

/**
 * 為一段字挑出改正候選。
 *
 * 上排:整詞候選(記憶、自定庫、字典裡的近音詞)。
 * 下排:每個字位的候選字,以及這個音和它的近音各自落得下的字。
 */
object CharacterPicker {

    /** 一個字位:第 index 個字,原本是什麼字,讀成哪個音。 */
    data class Slot(
        val index: Int,
        val original: Char,
        val syllable: String,
        val candidates: List<Char>,
        val sounds: List<Sound> = emptyList(),
    ) {
        /** 這個字讀得出音。 */
        val readable: Boolean get() = syllable.isNotBlank()
        /** 這個字位有可選的字。 */
        val offers: Boolean
            get() = readable && (candidates.isNotEmpty() || sounds.any { it.candidates.isNotEmpty() })
    }

    /**
     * 一個音和它落得下的字。
     * @param rule 不是由模糊音規則得來的則為空。
     * @param enabled 這條模糊音規則是否已開啟。
     */
    data class Sound(
        val syllable: String,
        val example: Char,
        val rule: FuzzyPinyin.Rule?,
        val enabled: Boolean,
        val candidates: List<Char>,
    )

    /**
     * 一段字的全部候選:整詞與各字位。
     * wordsRanked 表示整詞已排好序。
     */
    data class Picks(
        val target: String,
        val words: List<String>,
        val slots: List<Slot>,
        val wordsRanked: Boolean = false,
    ) {
        /** 整詞和各字位都沒有候選。 */
        val isEmpty: Boolean
            get() = words.isEmpty() &&
                slots.all { it.candidates.isEmpty() && it.sounds.all { s -> s.candidates.isEmpty() } }
    }

    /** 每個字位預設最多給的候選字數。 */
    const val LIMIT_PER_SLOT = 48
    /** 單一音節相似度到這個值,算對得上。 */
    const val NEAR = 0.9
    /** 常用字全給時的上限。 */
    const val EVERYDAY_CEILING = 80
    /** 從同位置用詞裡取的字,最多幾個。 */
    const val FORCED_MAX = 8
    /** 字典近音詞之外,另外多收的詞數。 */
    private const val BUILT_MAX = 6

    /**
     * Words are built before slots because each slot's positional characters are taken from the
     * same-length word candidates. The returned Picks keeps wordsRanked at its default.
     */
    fun forSpan(
        target: String,
        index: PhoneticIndex,
        vocabulary: List<String> = emptyList(),
        remembered: List<CorrectionMemory.Pair> = emptyList(),
        limitPerSlot: Int = LIMIT_PER_SLOT,
        fuzzy: FuzzyPinyin = FuzzyPinyin(),
        lexicon: Lexicon? = null,
        /** 正在寫的句子。出現在句中的詞排在前面。 */
        context: String = "",
    ): Picks {
        // An empty target returns an empty Picks without touching the index.
        if (target.isEmpty()) return Picks("", emptyList(), emptyList())

        // syls can be shorter than target, so a missing entry is read as a blank syllable below
        // and that slot gets no candidates or sounds.
        val syls = index.syllables(target)
        val words = wordsFor(
            target, syls, index, vocabulary, remembered, fuzzy, lexicon, context,
        )

        // 自定庫與記憶裡用過的字。
        val vocabChars = vocabulary.flatMap { it.toSet() }.toMutableSet()
            .apply { addAll(remembered.flatMap { it.right.toSet() }) }.toSet()

        // 每個位置上,同長的整詞候選在這一位用了哪些字。
        val positional = target.indices.map { i ->
            words
                .filter { it.length == target.length }
                .map { it[i] }
                .distinct()
        }
        val slots = target.indices.map { i ->
            val syllable = syls.getOrElse(i) { "" }
            Slot(
                index = i,
                original = target[i],
                syllable = syllable,
                candidates = if (syllable.isBlank()) emptyList()
                             else candidatesFor(
                                 syllable, target[i], index, positional[i], vocabChars, limitPerSlot, fuzzy,
                             ),
                sounds = if (syllable.isBlank()) emptyList()
                         else soundsFor(
                             syllable, target[i], index, positional[i], vocabChars, limitPerSlot, fuzzy,
                         ),
            )
        }
        return Picks(target, words, slots)
    }

    /** 兩個聲調的差距分三級:相同、相近、其他。 */
    private fun toneRank(a: Int, b: Int): Long {
        // The distance is mapped to three ranks, so, for example, 0.5 gives rank 1 and 0.6 gives
        // rank 2.
        val distance = Tones.distance(a, b)
        return when {
            distance == 0.0 -> 0L
            distance <= 0.5 -> 1L
            else -> 2L
        }
    }

    /**
     * 把第 slot 個字換成 replacement,其餘不動;slot 超出範圍則原樣返回。
     */
    fun replaced(target: String, slot: Int, replacement: Char): String {
        // For example, replaced("abc", 1, 'x') gives "axc", while a slot of -1 or 3 returns "abc"
        // unchanged.
        if (slot !in target.indices) return target
        return target.substring(0, slot) + replacement + target.substring(slot + 1)
    }

    // ---- private ----

    /** 模糊音展開後表裡有的音,原音排第一。 */
    internal fun nearSyllables(
        syllable: String,
        index: PhoneticIndex,
        fuzzy: FuzzyPinyin = FuzzyPinyin(),
    ): List<String> {
        if (syllable.isBlank()) return emptyList()
        // Only expansions that the table knows are kept, in the table's own order. The stable sort
        // then moves the original to the front, and an original that is missing from the table
        // does not appear at all.
        val expanded = fuzzy.expand(syllable)
        return index.allSyllables()
            .filter { it in expanded }
            .sortedBy { if (it == syllable) 0 else 1 }
    }

    /**
     * 一個字位的候選字。
     * 先收同位置用詞裡的字,再收各近音的字;生僻字(tier 2)不收。
     * 排序鍵的高位依次是:用過與否、易混與否、常用度、聲調差距等,低位是常用序。
     */
    private fun candidatesFor(
        syllable: String,
        original: Char,
        index: PhoneticIndex,
        positional: List<Char>,
        usersOwn: Set<Char>,
        limit: Int,
        fuzzy: FuzzyPinyin,
    ): List<Char> {
        val syllables = nearSyllables(syllable, index, fuzzy)
        val targetTone = TablePhonetics.toneOf(original)
        val ranked = mutableListOf<Pair<Char, Long>>()
        val seen = mutableSetOf<Char>()
        // 同位置用詞裡的字,不含原字。
        val forced = positional.filter { it != original }.distinct().take(FORCED_MAX).toSet()
        // The confusables list sets a band and, in the syllable loop, also supplies the low-bit
        // order.
        val variants = Confusables.of(original)
        // Forced characters are ranked even when they do not belong to this syllable. Each one is
        // marked seen before its tier check, so a forced character excluded here is also skipped
        // by the syllable loop.
        for (c in forced) {
            if (!seen.add(c)) continue
            if (Everyday.tier(c) == Everyday.NEVER) continue
            val toneBand = toneRank(targetTone, TablePhonetics.toneOf(c))
            val userBand = if (c in usersOwn) 0L else 1L
            val confusBand = if (c in variants) 0L else 1L
            // Key layout: bands in the high bits, everyday order in the low 24 bits, clamped so it
            // cannot spill into the bands. The closing "*4 + 1" gives a forced character the same
            // slot as a forcedBand 0, sound 1 entry below. Example: user 0, not confusable, tier 0,
            // tone 1 gives ((((0*2+1)*3+0)*3+1)*4+1) = 41, so the key is 41 shl 24 or order.
            ranked.add(c to (
                (((((userBand * 2 + confusBand) * 3 + Everyday.tier(c)) * 3 + toneBand) * 4 + 1L)
                    shl 24) or Everyday.order(c).toLong().coerceIn(0L, 0xFFFFFFL)
            ))
        }
        // Syllables are walked with the original first, and sound is 0 only for the original
        // syllable, so an exact-sound character outranks a near-sound one when all higher bands
        // are equal.
        for (s in syllables) {
            val sound = if (s == syllable) 0L else 1L
            for (c in index.charactersOf(s)) {
                // The original character itself is never offered for its own slot.
                if (c == original || !seen.add(c)) continue
                if (Everyday.tier(c) == Everyday.NEVER) continue
                val userBand = if (c in usersOwn) 0L else 1L
                val toneBand = toneRank(targetTone, TablePhonetics.toneOf(c))
                val variantIndex = variants.indexOf(c)
                val variantBand = if (variantIndex >= 0) 0L else 1L
                val forcedBand = if (c in forced) 0L else 1L
                // 易混字按易混表的順序,其餘按常用序。
                val low = if (variantIndex >= 0) variantIndex else Everyday.order(c)
                // Same band order as above, then forcedBand and sound in the last two bits. The low
                // bits hold the position in the confusables table for confusable characters, so
                // they keep that table's order.
                ranked.add(c to (
                    (((((((userBand * 2 + variantBand) * 3 + Everyday.tier(c)) * 3 + toneBand) * 2 +
                        forcedBand) * 2 + sound) shl 24) or low.toLong().coerceIn(0L, 0xFFFFFFL))
                ))
            }
        }
        // sortBy is stable, so equal keys keep insertion order: forced characters first, then
        // characters in syllable order.
        ranked.sortBy { it.second }
        // 常用字盡量給全,但不超過 EVERYDAY_CEILING。
        val common = ranked.count { Everyday.tier(it.first) == Everyday.EVERYDAY }
        // For example, with limit 48, 60 everyday characters raise the cut to 60, 100 everyday
        // characters cap it at 80, and 10 everyday characters leave it at 48.
        return ranked.map { it.first }.take(max(limit, common.coerceAtMost(EVERYDAY_CEILING)))
    }

    /**
     * 這個音本身、各模糊音規則給的音、以及距離在 REMOTE 之內的音,各自落得下的字。
     */
    private fun soundsFor(
        syllable: String,
        original: Char,
        index: PhoneticIndex,
        positional: List<Char>,
        usersOwn: Set<Char>,
        limit: Int,
        fuzzy: FuzzyPinyin,
    ): List<Sound> {
        val out = mutableListOf<Sound>()
        val seen = mutableSetOf<String>()
        // Each sound lists only its own characters, so fuzzy expansion is turned off here and no
        // positional characters are passed in.
        val noFuzzy = FuzzyPinyin(emptySet())

        fun add(s: String, rule: FuzzyPinyin.Rule?, enabled: Boolean) {
            // A syllable is added once, by the first source that reaches it. A syllable reached by
            // a rule therefore keeps that rule and is not listed again among the nearest sounds.
            if (!seen.add(s)) return
            val exact = s == syllable
            val cs = candidatesFor(s, original, index, emptyList(), usersOwn, limit, noFuzzy)
            // The exact sound shows the original character as its example and other sounds show
            // their top-ranked character. A sound with no characters is dropped.
            if (cs.isNotEmpty()) out += Sound(s, if (exact) original else cs.first(), rule, enabled, cs)
        }

        // The exact sound always goes first and counts as enabled, whatever the fuzzy settings
        // are.
        add(syllable, null, true)
        // 每條模糊音規則各自給出的音。
        for (rule in FuzzyPinyin.Rule.entries) {
            val only = FuzzyPinyin(setOf(rule))
            // Each rule is expanded on its own, the syllable itself is removed, and the rest is
            // walked in alphabetical order. A syllable with no characters in the index is skipped,
            // and enabled records whether the caller's fuzzy settings include that rule.
            for (s in only.expand(syllable).minus(syllable).sorted()) {
                if (index.charactersOf(s).isNotEmpty())
                    add(s, rule, rule in fuzzy.enabled)
            }
        }
        // 其餘按距離排的近音。
        for (s in nearestAll(syllable, index)) add(s, null, false)
        // The result is ordered as the exact sound, then rule sounds in Rule.entries order, then
        // the remaining near sounds by distance.
        return out
    }

    /**
     * 距離在 within 之內的音,按距離排;同距離時常用字多的排前,再按字母序。
     */
    internal fun nearestAll(
        syllable: String,
        index: PhoneticIndex,
        within: Double = REMOTE,
    ): List<String> =
        index.allSyllables()
            .filter { it != syllable }
            .map { Triple(it, SoundDistance.between(syllable, it), 0) }
            .filter { it.second <= within }
            .map { it.copy(third = -everydayCount(it.first, index)) }
            .sortedWith(compareBy({ it.second }, { it.third }, { it.first }))   // stable
            .map { it.first }

    /**
     * nearestAll negates this count, so within the same distance a syllable with more everyday
     * characters sorts first.
     */
    private fun everydayCount(syllable: String, index: PhoneticIndex): Int =
        index.charactersOf(syllable).count { Everyday.tier(it) == Everyday.EVERYDAY }

    /** neighbours 的預設距離。 */
    private const val ONE_STEP = 2.0
    /** nearestAll 的預設距離。 */
    private const val REMOTE = 3.5

    /** 距離在 within 之內的音,按距離排。 */
    internal fun neighbours(
        syllable: String,
        index: PhoneticIndex = TablePhonetics,
        within: Double = ONE_STEP,
    ): List<String> =
        index.allSyllables()
            .filter { it != syllable }
            .map { it to SoundDistance.between(syllable, it) }
            .filter { it.second <= within }
            .sortedBy { it.second }
            .map { it.first }

    /**
     * 整詞候選。
     *  · 記憶裡這段字的改正一律收。
     *  · 記憶與自定庫的其他詞,音節夠像或有一音對得上才收。
     *  · 有字典時,再收字典裡的近音詞,以及把某一音換成鄰音後查到的詞。
     *  · 有語境時:記憶與自定庫的詞最前,出現在句中的次之,其餘最後。
     */
    private fun wordsFor(
        target: String,
        targetSyllables: List<String>,
        index: PhoneticIndex,
        vocabulary: List<String>,
        remembered: List<CorrectionMemory.Pair>,
        fuzzy: FuzzyPinyin,
        lexicon: Lexicon?,
        context: String,
    ): List<String> {
        // memoAll includes memoRights again, but fromLists is a set, so a word reached twice is
        // kept once at its first position.
        val memoRights = remembered.filter { it.wrong == target }.map { it.right }
        val memoAll = remembered.map { it.right }
        val trusted = memoRights + vocabulary + memoAll
        val hasSyllables = targetSyllables.any { it.isNotBlank() }

        // 記憶／自定庫的詞
        val fromLists = buildSet {
            for (w in trusted) {
                // The target itself, blank words and words that fail CorrectionLoop.withinBounds
                // are skipped before any other test.
                if (w == target || w.isBlank() || !CorrectionLoop.withinBounds(target, w)) continue
                // A remembered correction for this exact target is accepted without any sound
                // check.
                if (w in memoRights) { add(w); continue }
                // When no syllable is readable, only the remembered corrections for this target
                // can get past this point.
                if (!hasSyllables) continue
                val wSyls = index.syllables(w)
                // A word passes if its whole-word score reaches FLOOR, or failing that, if at
                // least one position's syllable reaches NEAR.
                if (PinyinSimilarity.score(targetSyllables, wSyls) >= PinyinSimilarity.FLOOR) {
                    add(w)
                } else if (sharesASyllable(targetSyllables, wSyls)) {
                    add(w)
                }
            }
        }
        // Without a lexicon or readable syllables, the result is just fromLists in insertion
        // order.
        val anchor = if (lexicon == null || !hasSyllables) {
            fromLists.toList()
        } else {
            // 字典裡的近音詞。
            val base = lexicon.near(targetSyllables, fuzzy, target)
                .filter { CorrectionLoop.withinBounds(target, it) }

            // 把某一音換成各個鄰音後再查字典,每個詞記最小的換音距離。
            val probed = buildMap<String, Double> {
                // The lexicon is queried once for each pair of position and neighbouring syllable,
                // with only that one syllable replaced. For example, two readable syllables with
                // three neighbours each give six extra lookups.
                for ((i, s) in targetSyllables.withIndex()) {
                    if (s.isBlank()) continue
                    for (nearest in neighbours(s, index)) {
                        val variant = targetSyllables.toMutableList().apply { this[i] = nearest }
                        val d = SoundDistance.between(s, nearest)
                        lexicon.near(variant, fuzzy, target).forEach { w ->
                            merge(w, d) { a, b -> minOf(a, b) }
                        }
                    }
                }
            }.keys.filter { CorrectionLoop.withinBounds(target, it) }

            // 已收的詞不再排;排好後最多取 base.size + BUILT_MAX 個。
            val editRow = rankRow(
                target, targetSyllables, (base + probed).distinct().filterNot(fromLists::contains),
                index, lexicon,
            ).take(base.size + BUILT_MAX)
            (fromLists + editRow).toList()
        }

        // With a blank context, the ordering built above is returned unchanged.
        if (context.isBlank()) return anchor
        val (relevant, rest) = anchor.partition { it in memoRights || it in vocabulary || it in memoAll }
        // Only words of two or more characters that appear in the context count as in the scene.
        // For example, anchor [A from vocabulary, B found in context, C] stays [A, B, C], but [C,
        // B, A] becomes [A, B, C].
        val (inScene, outside) = rest.partition { it.length >= 2 && it in context }
        return relevant + inScene + outside
    }

    /** 按字典頻率取出,再依聲調、韻母、聲母差距排序。 */
    private fun rankRow(
        target: String,
        targetSyllables: List<String>,
        words: Collection<String>,
        index: PhoneticIndex,
        lexicon: Lexicon,
    ): List<String> {
        if (words.isEmpty()) return emptyList()
        // The sort that follows is stable, so the frequency order from byFrequency breaks ties
        // between equal bands.
        return lexicon.byFrequency(words.toList())
            .map { it to Score.of(target, targetSyllables, it, index) }
            .sortedWith(
                compareBy<Pair<String, Score>> { it.second.toneBand }
                    .thenBy { it.second.finalBand }
                    .thenBy { it.second.initialBand }
            )
            .map { it.first }
    }

    /**
     * 候選詞與原字串的差距:聲調、韻母、聲母各一級,越小越近。
     * 字數或音節數不同時一律為 9。易混字的位置不計差距。
     */
    internal class Score(val toneBand: Int, val finalBand: Int, val initialBand: Int) {
        companion object {
            /**
             * Every band is a rounded-up sum over all positions, so one word is judged as a whole
             * rather than by its worst single character.
             */
            fun of(
                target: String,
                targetSyllables: List<String>,
                word: String,
                index: PhoneticIndex,
            ): Score {
                val wSyls = index.syllables(word)
                // A word whose length or syllable count differs from the target gets 9 in every
                // band, so it sorts after any word whose bands are all below 9.
                if (word.length != target.length || wSyls.size != targetSyllables.size) {
                    return Score(9, 9, 9)
                }
                var tone = 0.0; var final = 0.0; var initial = 0.0
                val targetTones = target.map { TablePhonetics.toneOf(it) }
                for (i in target.indices) {
                    // 原字的易混字不算差距。
                    if (word[i] in Confusables.of(target[i])) continue
                    tone += Tones.distanceInWord(targetTones, i, TablePhonetics.toneOf(word[i]))
                    SoundDistance.parts(targetSyllables[i], wSyls[i]).let {
                        final += it.final
                        initial += it.initial
                    }
                }
                // Rounding up keeps any small difference apart from an exact match. For example, a
                // tone sum of 0.3 gives band 1, while 0.0 stays 0.
                return Score(ceil(tone).toInt(), ceil(final).toInt(), ceil(initial).toInt())
            }
        }
    }

    /** 音節數相同,且至少有一個非空音節相似度達到 NEAR。 */
    private fun sharesASyllable(target: List<String>, candidate: List<String>): Boolean {
        // Different syllable counts never match, because positions are compared one to one.
        if (target.size != candidate.size) return false
        for (i in target.indices) {
            // A blank target syllable is skipped, so a list with only blank syllables returns
            // false.
            if (target[i].isBlank()) continue
            if (PinyinSimilarity.syllable(target[i], candidate[i]) >= NEAR) return true
        }
        return false
    }
}
