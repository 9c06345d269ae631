/*
 * Scores how differently two pinyin syllables sound, as an initial distance plus a final distance.
 * parts splits each syllable with FuzzyPinyin.split and passes the two halves to initial and
 * final. initial looks the initials up in two confusion-pair tables, then falls back to shared
 * place, then to shared manner of articulation, and otherwise returns 3.0. final checks its own
 * pair table, then parses both finals into medial, nucleus and coda and adds a penalty for each
 * part that differs. The initials are passed through to parse because they decide whether a
 * written u is ü and whether i is apical.
 */
package ime.correct

/**
 * 拼音之间的距离：声母距离 + 韵母距离。
 */
object SoundDistance {
    /** 声母：距离 0.5 的成对混淆。 */
    private val INITIAL_HALF = pairs("zh z", "ch c", "sh s", "n l", "f h", "l r", "b p", "d t", "g k", "j q", "zh ch", "z c")
    /** 声母：距离 1.0 的成对混淆。 */
    private val INITIAL_ONE = pairs(
        "b m", "p m", "b f", "p f", "m f", "d n", "t n", "d l", "t l", "g h", "k h",
        "j x", "q x", "zh sh", "ch sh", "zh r", "ch r", "sh r",
        "z s", "c s", "j zh", "q ch", "x sh", "j z", "q c", "x s",
        "m n", "h w", "f w", "r y", "l y", "y ", "w ", "y w", "n r",
    )

    /** 发音部位：唇音1、舌尖中音2、舌根音3、舌面音4、卷舌音5、平舌音6、零声母及 y/w 7。 */
    private val PLACE = mapOf(
        "b" to 1, "p" to 1, "m" to 1, "f" to 1,
        "d" to 2, "t" to 2, "n" to 2, "l" to 2,
        "g" to 3, "k" to 3, "h" to 3,
        "j" to 4, "q" to 4, "x" to 4,
        "zh" to 5, "ch" to 5, "sh" to 5, "r" to 5,
        "z" to 6, "c" to 6, "s" to 6,
        "y" to 7, "w" to 7, "" to 7,
    )

    /** 发音方法：不送气塞音1、送气塞音2、鼻音3、擦音4、边音及 r 5、不送气塞擦音6、送气塞擦音7、零声母及 y/w 8。 */
    private val MANNER = mapOf(
        "b" to 1, "d" to 1, "g" to 1,
        "p" to 2, "t" to 2, "k" to 2,
        "m" to 3, "n" to 3,
        "f" to 4, "h" to 4, "x" to 4, "sh" to 4, "s" to 4,
        "l" to 5, "r" to 5,
        "j" to 6, "zh" to 6, "z" to 6,
        "q" to 7, "ch" to 7, "c" to 7,
        "y" to 8, "w" to 8, "" to 8,
    )

    /** 韵母：距离 0.5 的成对混淆。 */
    private val FINAL_HALF = pairs("an ang", "en eng", "in ing", "ian iang", "uan uang", "un ong", "ueng ong", "ei ui", "ou iu", "uo o", "e o", "un ueng", "iong ong")

    /** 后接 i 时读舌尖元音的声母。 */
    private val APICAL = setOf("zh", "ch", "sh", "r", "z", "c", "s")
    /** 开元音。 */
    private val OPEN = setOf("a", "o", "e")
    /** 闭元音。 */
    private val CLOSE = setOf("i", "u", "ü", "ɨ")

    /**
     * 拼音距离，按声母、韵母两部分返回 Parts。
     */
    fun parts(a: String, b: String): Parts {
        // Identical syllables return zero before any splitting, so "zhi" against "zhi" gives
        // Parts(0.0, 0.0).
        if (a == b) return Parts(0.0, 0.0)
        val (ia, ra) = FuzzyPinyin.split(a)
        val (ib, rb) = FuzzyPinyin.split(b)
        // The initials go to final as well as initial, because parse needs them to read u and i
        // correctly.
        return Parts(initial(ia, ib), final(ra, rb, ia, ib))
    }

    /** 拼音距离（声母距离与韵母距离之和）。 */
    fun between(a: String, b: String) = parts(a, b).total

    /** 声母距离。 */
    internal fun initial(a: String, b: String): Double {
        if (a == b) return 0.0
        // Tiers run from closest to farthest, so a listed pair wins over the fallbacks: "n"/"l"
        // share place 2 but return 0.5, not 1.5.
        if (key(a, b) in INITIAL_HALF) return 0.5
        if (key(a, b) in INITIAL_ONE) return 1.0
        val pa = PLACE[a]
        val pb = PLACE[b]
        // An initial missing from PLACE or MANNER gives null and skips that tier.
        if (pa != null && pa == pb) return 1.5
        val ma = MANNER[a]
        // For example "b"/"d" are at places 1 and 2, but both have manner 1, so the result is 2.0.
        if (ma != null && ma == MANNER[b]) return 2.0
        // For example the zero initial "" against "m" has place 7 against 1 and manner 8 against
        // 3, so the result is 3.0.
        return 3.0
    }

    /** 韵母距离。ia/ib 为对应的声母，用于判断 u 是否读作 ü 以及 i 是否为舌尖元音。 */
    internal fun final(a: String, b: String, ia: String = "", ib: String = ""): Double {
        if (a == b) return 0.0
        // The half-distance table is matched on the raw spellings, before parse normalizes them.
        if (key(a, b) in FINAL_HALF) return 0.5

        val final1: Final = parse(a, ia)
        val final2: Final = parse(b, ib)
        // Worked example "ai"/"ao": the finals parse to nucleus a with coda i, and nucleus a with
        // coda u. The medials and nuclei match, and the codas form {i, u}, so the result is 0 + 0
        // + 1.0 = 1.0.
        return ((if (final1.medial != final2.medial) 1 else 0) +
                (if (final1.nucleus == final2.nucleus) 0 else {
                    // 舌尖元音 ɨ 与 e、u 听感相近
                    val i1 = final1.nucleus == "ɨ" && final2.nucleus in setOf("e", "u")
                    val i2 = final2.nucleus == "ɨ" && final1.nucleus in setOf("e", "u")
                    if (i1 || i2) 1 else {
                        // 同为开元音
                        val opp = (final1.nucleus in OPEN && final2.nucleus in OPEN)
                        // 同为闭元音
                        val cpp = (final1.nucleus in CLOSE && final2.nucleus in CLOSE)
                        // A nucleus that differs and crosses the open/close groups, such as a
                        // against i, costs 2.
                        if (opp || cpp) 1 else 2
                    }
                }) +
                (
                        if (final1.coda == final2.coda) 0.0
                        else if (setOf(final1.coda, final2.coda) == setOf("n", "ng")) 0.5
                        // i/u 韵尾互换，或一方没有韵尾
                        else if (setOf(final1.coda, final2.coda) == setOf("i", "u") ||
                            setOf(final1.coda, final2.coda).any { it == "" }) 1.0
                        else 1.5
                ))
    }

    /**
     * A parsed final. medial is "", i, u or ü; coda is "", ng, n, i, u or r; nucleus may be the
     * apical ɨ.
     */
    class Final(val medial: String, val nucleus: String, val coda: String)

    /** 把完整韵母拆成 介音 + 主元音 + 韵尾（韵尾 o 记作 u），用于按维度逐项比较。 */
    internal fun parse(final: String, initial: String = ""): Final {
        /**
         * This expands abbreviated spellings into full forms, so that "iu" and "ui" get their
         * hidden middle vowel back.
         */
        val res = when (final) {
            "v" -> "ü"
            "ve" -> "üe"
            "ue" -> "üe"
            "iu" -> "iou"
            "ui" -> "uei"
            "un" -> if (initial in setOf("j", "q", "x", "y")) "ün" else "uen"
            else -> final
        }.let {
            // After j, q, x or y a written u is ü, so "uan" after "j" becomes "üan".
            if (initial in setOf("j", "q", "x", "y") && it.startsWith("u")) "ü" + it.drop(1) else it
        }
        /**
         * After an apical initial a bare i is the apical vowel, as in "zhi".
         */
        if (initial in APICAL && res == "i") return Final("", "ɨ", "")
        if (res == "er") return Final("", "e", "r")
        var medial = ""
        var rest = res
        /**
         * A leading i/u/ü counts as a medial only before a vowel, so "ing" and "ün" keep it as the
         * nucleus.
         */
        if (rest.length > 1 && rest[0] in "iuü" && rest[1] in "aoeü") {
            medial = rest.take(1)
            rest = rest.drop(1)
        }
        var coda = ""
        /**
         * The first matching suffix wins. The length check keeps one-letter finals such as "o"
         * whole as a nucleus rather than leaving it empty.
         */
        for (suffix in listOf("ng", "n", "i", "u", "o")) {
            if (rest.length > 1 && rest.endsWith(suffix)) {
                rest = rest.dropLast(suffix.length)
                coda = suffix
                break
            }
        }
        /**
         * Coda o is stored as u, so "ao" and "iou" both end in u.
         */
        if (coda == "o") coda = "u"
        return Final(medial, rest, coda)
    }

    /** 对称 key（a-b 或 b-a 任一命中即可）。 */
    private fun key(a: String, b: String) = if (a <= b) "$a $b" else "$b $a"

    /**
     * A missing second word becomes "", the zero initial, so "y " yields the key " y".
     */
    private fun pairs(vararg pairs: String) = pairs
        .map { it.split(" ").let { parts -> key(parts[0], parts.getOrElse(1) { "" }) } }
        .toSet()

    data class Parts(val initial: Double, val final: Double) {
        val total get() = initial + final
    }
}
