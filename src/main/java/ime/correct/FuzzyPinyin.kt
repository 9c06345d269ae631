/*
 * Decides whether pinyin syllables match under a chosen set of fuzzy rules. Each enabled Rule
 * gives groups of interchangeable initials or finals, and construction merges these into two
 * lookup maps. expand splits a syllable into initial and final, takes each part's class, and
 * returns every combination; alike checks a second syllable against that set.
 */
package ime.correct

/**
 * Fuzzy-pinyin equivalence for tolerant matching. Two whole syllables are "equivalent"
 * when their initials are in the same class AND their finals are in the same class
 * (transitively closed), so "hen" and "feng" match when f≡h and en≡eng.
 */
class FuzzyPinyin(val enabled: Set<Rule> = DEFAULT) {
    enum class Rule(
        val label: String,
        val example: String,
        val initials: List<Set<String>>,
        val finals: List<Set<String>>,
    ) {
        ZH_Z("zh = z", "张 / 脏", listOf(setOf("zh", "z")), emptyList()),
        CH_C("ch = c", "吃 / 词", listOf(setOf("ch", "c")), emptyList()),
        SH_S("sh = s", "十 / 四", listOf(setOf("sh", "s")), emptyList()),
        N_L("n = l", "南 / 蓝", listOf(setOf("n", "l")), emptyList()),
        F_H("f = h", "飞 / 灰", listOf(setOf("f", "h")), emptyList()),
        R_L("r = l", "热 / 乐", listOf(setOf("r", "l")), emptyList()),
        G_K_H("g = k = h", "刚 / 康 / 航", listOf(setOf("g", "k", "h")), emptyList()),
        AN_ANG("an = ang", "半 / 棒", emptyList(), listOf(setOf("an", "ang"))),
        EN_ENG("en = eng", "根 / 更", emptyList(), listOf(setOf("en", "eng"))),
        IN_ING("in = ing", "民 / 明", emptyList(), listOf(setOf("in", "ing"))),
        IAN_IANG("ian = iang", "先 / 香", emptyList(), listOf(setOf("ian", "iang"))),
        UAN_UANG("uan = uang", "关 / 光", emptyList(), listOf(setOf("uan", "uang"))),
        UEN_UENG("un = ueng", "论 / 翁", emptyList(), listOf(setOf("uen", "un", "ueng", "weng"))),
        AN_EN("an = en", "参 / 陈", emptyList(), listOf(setOf("an", "en"))),
        // 站/钻 — drop the medial u (uan→an, uang→ang): an≡uan, ang≡uang.
        U_MEDIAL("an = uan、ang = uang", "站 / 钻", emptyList(), listOf(setOf("an", "uan"), setOf("ang", "uang"))),
    }

    /**
     * Built once per instance; rules sharing a unit merge, so enabling both F_H and G_K_H puts f,
     * g, k and h in one class.
     */
    private val initialClasses: Map<String, Set<String>> =
        closure(enabled.flatMap { it.initials })
    private val finalClasses: Map<String, Set<String>> =
        closure(enabled.flatMap { it.finals })

    /** All forms a full syllable can take under the enabled rules (incl. literal). */
    fun expand(syllable: String): Set<String> {
        val s = syllable.lowercase().filter { it in 'a'..'z' }
        if (s.isEmpty()) return emptySet()
        // Units with no class stand for themselves, so with no rules enabled the result is just
        // the cleaned syllable.
        val (ini, fin) = split(s)
        val initials = initialClasses[ini] ?: setOf(ini)
        val finals = finalClasses[fin] ?: setOf(fin)
        // The cleaned literal goes in first, so it is present even when a class lookup misses.
        val out = linkedSetOf(s)
        // With DEFAULT, "hen" splits into h and en, classes {f,h} and {en,eng}, giving hen, heng,
        // fen and feng; so alike("hen", "feng") is true.
        for (a in initials) for (b in finals) out.add(a + b)
        return out
    }

    /** Are two whole syllables equal under the enabled rules? */
    fun alike(a: String, b: String): Boolean = expand(a).contains(b.lowercase().filter { it in 'a'..'z' })

    companion object {
        val DEFAULT: Set<Rule> = setOf(
            Rule.ZH_Z, Rule.CH_C, Rule.SH_S, Rule.N_L, Rule.F_H,
            Rule.AN_ANG, Rule.EN_ENG, Rule.IN_ING, Rule.IAN_IANG,
            Rule.UAN_UANG, Rule.UEN_UENG,
        )

        private val INITIALS = listOf("zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l",
            "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w")

        internal fun split(s: String): Pair<String, String> {
            // List order matters: zh is tried before z, so "zhang" splits as zh + ang. An initial
            // is taken only if a final remains, so "n" yields "" and "n".
            val ini = INITIALS.firstOrNull { s.startsWith(it) && s.length > it.length } ?: ""
            return ini to s.removePrefix(ini)
        }

        /** Merge overlapping/equivalence sets transitively and index unit -> equivalence set. */
        private fun closure(groups: List<Set<String>>): Map<String, Set<String>> {
            val merged = ArrayList<MutableSet<String>>()
            for (group in groups) {
                // A group may overlap several merged sets; all of them fold into the first hit,
                // and the rest are removed.
                val hit = merged.filter { m -> group.any { g -> g in m } }
                if (hit.isEmpty()) {
                    merged.add(group.toMutableSet())
                } else {
                    val first = hit[0]
                    first.addAll(group)
                    for (other in hit.drop(1)) {
                        first.addAll(other)
                        merged.remove(other)
                    }
                }
            }
            val out = HashMap<String, Set<String>>()
            // Every unit of a class maps to the same set object.
            for (m in merged) for (u in m) out[u] = m
            return out
        }

        // Names not matching a Rule entry are dropped; an empty result means no fuzzy matching.
        fun parse(names: Collection<String>): FuzzyPinyin =
            FuzzyPinyin(names.mapNotNull { n -> Rule.entries.firstOrNull { it.name == n } }.toSet())
    }
}
