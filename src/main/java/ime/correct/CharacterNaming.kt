package ime.correct

/**
 * Resolves an utterance that describes a character, such as naming its
 * parts followed by the character or naming a word that contains it,
 * to that character.
 */
public object CharacterNaming {

    /**
     * Spoken decomposition -> the character it describes. An empty value
     * accepts whatever character follows the decomposition.
     */
    private val DECOMPOSED: Map<String, String> = mapOf(
        "\u5f13\u957f" to "\u5f20",
        "\u7acb\u65e9" to "\u7ae0",
        "\u6728\u5b50" to "\u674e",
        "\u53e3\u5929" to "\u5434",
        "\u53e4\u6708" to "\u80e1",
        "\u53c8\u8033" to "\u9093",
        "\u53cc\u4eba" to "\u5f90",
        "\u8a00\u5348" to "\u8bb8",
        "\u8033\u4e1c" to "\u9648",
        "\u79be\u6728" to "\u7a0b",
        "\u8349\u5934" to "\u848b",
        "\u7f8e\u5973" to "\u59dc",
        "\u5b50\u5c0f" to "\u5b59",
        "\u53cc\u6728" to "\u6797",
        "\u6587\u5200" to "\u5218",
        "\u53e3\u4e01" to "\u53ee",
        "\u767d\u6c34" to "\u6cc9",
        "\u4e09\u70b9\u6c34" to "",
        "\u738b\u91cc" to "\u7406",
        "\u65e5\u6708" to "\u660e",
        "\u5973\u5b50" to "\u597d",
        "\u4eba\u53ef" to "\u4f55",
        "\u53e3\u5b50" to "\u53f6",
        "\u5341\u65e5" to "\u65e9",
    )

    /**
     * The described character, or null when the utterance is not a
     * character description. Recognised, in order:
     *
     *  1. containing word: "<word>的<char>" where the word contains the
     *     character ("许仙的许" -> 许).
     *  2. decomposition: the parts followed by the character
     *     ("弓长张" -> 张).
     *
     * If neither matches and the utterance ends in 字, that suffix is
     * dropped and both are tried once more.
     */
    public fun resolve(utterance: String): String? {
        // Strip surrounding whitespace and trailing punctuation.
        val u = utterance.trim().trimEnd('。', '，', '！', '？', '.', ',')
        // Input made only of whitespace and trailing punctuation is not a description.
        if (u.isEmpty()) return null
        // The exact form is tried first, so a description whose own last character is 字 wins over
        // stripping it.
        resolveExact(u)?.let { return it }
        // The length check keeps a lone 字 from being reduced to an empty string.
        if (u.endsWith("字") && u.length >= 2) {
            resolveExact(u.dropLast(1))?.let { return it }
        }
        return null
    }

    private fun resolveExact(t: String): String? {
        byContainingWord(t)?.let { return it }
        byDecomposition(t)?.let { return it }
        return null
    }

    private fun byContainingWord(t: String): String? {
        val d = t.lastIndexOf('的')
        // 的 must be second to last with at least one character before it. In "许仙的许" it sits at
        // index 2 of 4. An earlier 的 inside the word is allowed.
        if (d <= 0 || d != t.length - 2) return null
        val charPart = t.substring(d + 1)
        val wordPart = t.substring(0, d)
        if (charPart.length != 1) return null
        // The character must occur in the word that names it.
        return if (wordPart.contains(charPart)) charPart else null
    }

    private fun byDecomposition(t: String): String? {
        // The last character is the target; the rest must be a known
        // decomposition that describes it.
        if (t.length < 2) return null
        val target = t.substring(t.length - 1)
        // The key must match everything before the last character exactly, so any extra leading
        // words cause a miss.
        val partKey = t.substring(0, t.length - 1)
        val expected = DECOMPOSED[partKey] ?: return null
        // An empty entry accepts any final character, so that key resolves to whatever follows it.
        if (expected.isEmpty()) return target
        return if (expected == target) target else null
    }

}
