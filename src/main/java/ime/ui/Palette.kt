/*
 * Holds colour schemes as immutable values: a fixed set of named presets, a list of them and a
 * lookup by key. Every preset fills the same ground, surface, accent, select, border and live
 * fields with ARGB ints, and differs from the others only in those numbers. The list sets the
 * order of the presets. Looking up a key string turns it back into its preset, with a fallback
 * when nothing matches.
 */
package ime.ui

/**
 * The colour scheme, a pure value. Every palette has the same shape and
 * differs only in numbers.
 */
data class Palette(
    val key: String,
    val label: String,
    val note: String,

    val groundTop: Int,
    val groundBottom: Int,

    val surfaceDeep: Int,

    val accent: Int,
    val accentDeep: Int,
    val accentSoft: Int,
    val selectFill: Int,
    val border: Int,

    /** Optional colour for the live state; null when a palette has none. */
    val live: Int? = null,

    /** The pressed shade of [live]. */
    val liveDeep: Int? = null,
) {
    /**
     * Each preset below sets both live and liveDeep, so neither is null in these presets. Only a
     * Palette built elsewhere can leave them at their null defaults.
     */
    companion object {
        /**
         * Hex literals starting with 0xFF exceed Int.MAX_VALUE, so Kotlin types them as Long.
         * toInt() keeps the low 32 bits, which gives the negative Int form of an opaque ARGB
         * colour. These two constants are used only by ZHONGGUOHONG.
         */
        private const val DEEP_LIVE = 0xFF5B1A10.toInt()
        private const val DEEP_LIVE_DEEP = 0xFF361009.toInt()

        /** 玉色 *Yùsè* : the clear green of jade, and the default. */
        val JADE = Palette(
            key = "jade", label = "玉色", note = "清淡的青绿，默认",
            groundTop = 0xFFF6FAFA.toInt(), groundBottom = 0xFFEBF4F4.toInt(),
            surfaceDeep = 0xFFF2F7F6.toInt(),
            accent = 0xFF07635D.toInt(), accentDeep = 0xFF064A46.toInt(),
            accentSoft = 0xFF9AD9D4.toInt(), selectFill = 0xFF5FBEB7.toInt(),
            border = 0xFF6B9391.toInt(),
            live = 0xFF9D351B.toInt(), liveDeep = 0xFF752714.toInt(),
        )

        /** 松鹤色 *Sōnghèsè* */
        val SONGHE = Palette(
            key = "songhe", label = "松鹤色", note = "松针绿，本产品同名",
            groundTop = 0xFFF6FAF8.toInt(), groundBottom = 0xFFEBF4F0.toInt(),
            surfaceDeep = 0xFFF2F7F4.toInt(),
            accent = 0xFF186541.toInt(), accentDeep = 0xFF124B30.toInt(),
            accentSoft = 0xFF9DDABD.toInt(), selectFill = 0xFF64C095.toInt(),
            border = 0xFF6C9481.toInt(),
            live = 0xFFAD1D22.toInt(), liveDeep = 0xFF801619.toInt(),
        )

        /**
         * Like every preset, this passes all arguments by name, so reordering the class's fields
         * does not silently swap colours here.
         */
        val CLASSIC = Palette(
            key = "classic", label = "经典蓝", note = "原本的蓝色",
            groundTop = 0xFFF4F6FA.toInt(), groundBottom = 0xFFE8EEF7.toInt(),
            surfaceDeep = 0xFFF1F3F7.toInt(),
            accent = 0xFF0F58A6.toInt(), accentDeep = 0xFF0A3E79.toInt(),
            accentSoft = 0xFFB8D0EA.toInt(), selectFill = 0xFF91B2D6.toInt(),
            border = 0xFF7E879B.toInt(),
            live = 0xFFA2301C.toInt(), liveDeep = 0xFF782314.toInt(),
        )

        /** 赤陶 : a warm brick red. */
        val EMBER = Palette(
            key = "ember", label = "赤陶", note = "偏暖的砖红",
            groundTop = 0xFFFAF7F6.toInt(), groundBottom = 0xFFF4EEEB.toInt(),
            surfaceDeep = 0xFFF7F3F2.toInt(),
            accent = 0xFF983B19.toInt(), accentDeep = 0xFF732C13.toInt(),
            accentSoft = 0xFFE5C7BB.toInt(), selectFill = 0xFFD3A493.toInt(),
            border = 0xFF9F847A.toInt(),
            live = 0xFFAB1C40.toInt(), liveDeep = 0xFF7F152F.toInt(),
        )

        /** 土黄 : a warm brownish yellow. */
        val CLAY = Palette(
            key = "clay", label = "土黄", note = "偏暖的棕黄",
            groundTop = 0xFFFAF8F6.toInt(), groundBottom = 0xFFF4F0EB.toInt(),
            surfaceDeep = 0xFFF7F4F2.toInt(),
            accent = 0xFF7A4F1E.toInt(), accentDeep = 0xFF5B3B17.toInt(),
            accentSoft = 0xFFE1CAAF.toInt(), selectFill = 0xFFCCA981.toInt(),
            border = 0xFF9A8874.toInt(),
            live = 0xFFAB211C.toInt(), liveDeep = 0xFF7F1815.toInt(),
        )

        /** 水墨 *Shuǐmò* : pale ink on Xuan paper, almost without colour. */
        val SHUIMO = Palette(
            key = "shuimo", label = "水墨", note = "淡墨与宣纸，几乎无彩",
            groundTop = 0xFFF6F7F7.toInt(), groundBottom = 0xFFEDEEEF.toInt(),
            surfaceDeep = 0xFFF3F4F4.toInt(),
            accent = 0xFF54595F.toInt(), accentDeep = 0xFF3E4246.toInt(),
            accentSoft = 0xFFCBCED0.toInt(), selectFill = 0xFFAAAFB4.toInt(),
            border = 0xFF838A91.toInt(),
            live = 0xFFAA2319.toInt(), liveDeep = 0xFF7E1A13.toInt(),
        )

        /** 中国红 *Zhōngguóhóng* : the vermilion of a seal, the most vivid palette. */
        val ZHONGGUOHONG = Palette(
            key = "zhongguohong", label = "中国红", note = "印泥朱红，最鲜明",
            groundTop = 0xFFF9F5F5.toInt(), groundBottom = 0xFFF1EBEA.toInt(),
            surfaceDeep = 0xFFF6F2F1.toInt(),
            accent = 0xFFAA2415.toInt(), accentDeep = 0xFF811B10.toInt(),
            accentSoft = 0xFFE8C5C1.toInt(), selectFill = 0xFFD6A29C.toInt(),
            border = 0xFFA1807D.toInt(),
            live = DEEP_LIVE, liveDeep = DEEP_LIVE_DEEP,
        )

        /**
         * Companion properties are set up in the order they are written, so ALL must stay below
         * every preset it names; placed above them, it would capture nulls. This order, not the
         * order of declaration, is the order of iteration.
         */
        val ALL = listOf(JADE, SONGHE, SHUIMO, CLASSIC, ZHONGGUOHONG, EMBER, CLAY)
        /**
         * DEFAULT is the same instance as JADE, so both equality and identity comparisons with
         * JADE hold.
         */
        val DEFAULT = JADE

        /**
         * Scans ALL for an exact, case-sensitive match: of("ember") returns EMBER, while
         * of("Ember") or an unknown key such as "teal" returns DEFAULT. Callers therefore never
         * get null.
         */
        fun of(key: String): Palette = ALL.firstOrNull { it.key == key } ?: DEFAULT
    }
}
