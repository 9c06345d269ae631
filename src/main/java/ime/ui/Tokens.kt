package ime.ui

import android.graphics.Color
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/**
 * 设计 Token —— 整 app UI 的颜色/圆角/字号/间距/动效统一从此处读取。
 *
 * 颜色类 token 部分随 [palette] 取值；字号经 [sp] 按 [typeScale] 缩放。
 */
object Tokens {
    // ── 核心色 ──
    /** 当前配色；各处按此取色。 */
    @JvmStatic @Volatile var palette: Palette = Palette.DEFAULT

    /** 背景渐变上下两端色。 */
    @JvmStatic val GROUND_TOP get() = palette.groundTop
    /**
     * These getters read palette on every access, so assigning a new Palette changes the values at
     * the next read.
     */
    @JvmStatic val GROUND_BOTTOM get() = palette.groundBottom
    /** 阅读面底。 */
    const val READING_FILL = 0xFF262626.toInt()
    /** 卡片表面。 */
    const val SURFACE = 0xFFFFFFFF.toInt()
    /** 内凹表面（输入框）。 */
    const val SURFACE_SUNKEN = 0xFFE4E4E7.toInt()
    /** 深色表面，随配色。 */
    @JvmStatic val SURFACE_DEEP get() = palette.surfaceDeep
    /** 强调色，随配色。 */
    @JvmStatic val ACCENT get() = palette.accent
    @JvmStatic val ACCENT_DEEP get() = palette.accentDeep
    @JvmStatic val ACCENT_SOFT get() = palette.accentSoft
    /** 单项选中态底色。 */
    @JvmStatic val SELECT_FILL get() = palette.selectFill
    /** 主字色。 */
    const val INK = 0xFF000000.toInt()
    /** 二级字色。 */
    const val INK_SECONDARY = 0xFF262626.toInt()
    /** 三级字 / 占位。 */
    const val INK_TERTIARY = 0xFF4D4D4D.toInt()
    /** 状态指示色；配色未指定时回落默认值。 */
    @JvmStatic val LIVE get() = palette.live ?: LIVE_SHARED
    /**
     * When a palette leaves these colours null, the shared defaults below apply.
     */
    @JvmStatic val LIVE_DEEP get() = palette.liveDeep ?: LIVE_DEEP_SHARED
    private const val LIVE_SHARED = 0xFFA22F1C.toInt()
    private const val LIVE_DEEP_SHARED = 0xFF7C2214.toInt()

    // ── 形状 ──
    /** 外层容器。 */
    const val RADIUS_SHEET = 28
    /** 中层容器（阅读编辑容器/候选面板）。 */
    const val RADIUS_PANEL = 24
    /** 中层容器（胶囊按钮/情绪标签/候选项）。 */
    const val RADIUS_BUTTON = 14
    /** 内层容器（键盘键帽）。 */
    const val RADIUS_CHIP = 12
    /** 悬浮面板/气泡阴影抬高。dp。 */
    const val ELEVATION_SURFACE = 6
    /** 卡片描边粗。 */
    const val BORDER_W = 2
    /** 描边色，随配色。 */
    @JvmStatic val BORDER get() = palette.border
    /** 极细 1px 分隔线（内部分隔，区别于整卡的 BORDER_W 描边）。 */
    const val BORDER_W_HAIRLINE = 1

    // ── 字阶 ──
    /** 显示字。 */
    const val DISPLAY_SP = 22f
    /** 候选词。 */
    const val CANDIDATE_SP = 22f
    /** 标题。 */
    const val TITLE_SP = 20f
    /** 按钮/标签。 */
    const val LABEL_SP = 17f
    /** 正文/说明。 */
    const val BODY_SP = 18f
    /** 次要说明。 */
    const val CAPTION_SP = 16f
    /** 常规行距倍数。 */
    const val LINE_HEIGHT = 1.5f
    /** 字距。 */
    const val LETTER_SPACING = 0.04f

    /** 字号档系数：默认取 [TypeScale.DEFAULT]。 */
    @JvmStatic @Volatile var typeScale: Float = TypeScale.DEFAULT.factor

    /** 常量字号 × 档系数。 */
    @JvmStatic
    fun sp(base: Float): Float = base * typeScale

    /** 图标尺寸 dp：字号 × 1.15 四舍五入。 */
    fun iconDp(sizeSp: Float): Int = Math.round(sizeSp * 1.15f)

    // ── 间距（dp）──
    const val SPACE_S = 8
    const val SPACE_M = 12
    const val SPACE_L = 16
    const val SPACE_XL = 24

    /** 超细距（字间、细分隔）。dp。 */
    const val SPACE_XS = 4

    // ── 动效 ──
    const val DUR_FAST = 166L
    const val DUR_BREATH = 1800L
    const val DUR_REFLOW = 200L
    /**
     * This is a cubic curve from (0,0) to (1,1) with control points (0.4,0) and (0.2,1), so it
     * eases both in and out.
     */
    val EASE_STANDARD: Interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
    /**
     * The first control point sits at the origin, so the start is not eased: motion begins quickly
     * and then slows down.
     */
    val EASE_ENTER: Interpolator = PathInterpolator(0f, 0f, 0.2f, 1f)

    /** 把颜色的 alpha 换成 [alpha]（0..1，越界截断）。 */
    fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((alpha * 255f).toInt().coerceIn(0, 255),
            Color.red(color), Color.green(color), Color.blue(color))
}
