package ime.ui

/**
 * 字号放大系数档。[factor] 作用于基准字号（`sp * factor`），[Tokens.sp] 读它。
 *
 * 默认 [STANDARD]（1.0 不放大）。
 */
enum class TypeScale(val key: String, val label: String, val factor: Float) {
    /**
     * of matches key exactly, and a null or unknown key gives STANDARD.
     */
    STANDARD("standard", "标准", 1.00f),
    /**
     * For example, TITLE_SP 20 times 1.15 gives 23 sp through Tokens.sp.
     */
    LARGE("large", "大一点", 1.15f),
    LARGER("larger", "更大", 1.30f),
    LARGEST("largest", "最大", 1.50f);

    companion object {
        /** 默认档（最小档）。 */
        val DEFAULT = STANDARD
        /** 按 key 解析；未识别回落 [DEFAULT]。 */
        fun of(key: String?): TypeScale = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
