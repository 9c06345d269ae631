package ime.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import ime.elder.R
import java.util.Locale

/**
 * Symbol and letter pad: a control row with a space key (and optionally a
 * newline key), then a scrolling grid of keys whose column count reflows to the
 * measured width in [onMeasure].
 *
 * The grid's height leaves the next row peeking past the bottom edge as a
 * "more below" cue.
 */
class SymbolPad(
    context: Context,
    private val profile: Profile,
    /** Show the letter page instead of the marks. */
    private val letters: Boolean = false,
    /** Show capital letters (affects the letter page only). */
    private val upper: Boolean = false,
    /** Show full-width marks (affects the marks page only). */
    private val wide: Boolean = true,
    /** Give the control row a 换行 key. */
    private val newline: Boolean = false,
    /** Called with the text of the pressed key. */
    private val onKey: (String) -> Unit,
) : LinearLayout(context) {

    /**
     * Holds the column count last given to the grid, so onMeasure only touches the grid when the
     * count changes.
     */
    private var cols = 0
    /**
     * Set in init before renderKeys and before any measure pass can reach onMeasure.
     */
    private lateinit var grid: GridLayout

    /**
     * Rounds to whole pixels. For example, 60 dp at density 2.75 gives 165 px.
     */
    private fun dp(v: Int) = Math.round(v * resources.displayMetrics.density)
    private fun cell() = dp(profile.targetDp())
    private fun gap() = dp(4)
    /**
     * One grid column is the key plus its left and right margins. At density 2 a baseline key is
     * 120 + 8 + 8 = 136 px.
     */
    private fun keyWidth() = cell() + gap() * 2

    init {
        orientation = VERTICAL
        contentDescription = context.getString(R.string.symbols)

        val ctlRow = LinearLayout(context).apply { orientation = HORIZONTAL }
        // The space key has weight 2 against the newline key's 1, so it takes two thirds of the
        // row when both are shown and the whole row otherwise.
        ctlRow.addView(
            elderButton(
                context, profile, SPACE, Tokens.SELECT_FILL,
                pressedFill = Tokens.ACCENT_SOFT,
                textColor = Color.BLACK,
                border = null,
                sizeSp = 20f,
                icon = R.drawable.ic_space,
            ) { onKey(SPACE) }.apply {
                contentDescription = context.getString(R.string.space_hint)
            },
            LayoutParams(0, cell(), 2f),
        )
        if (newline) {
            ctlRow.addView(
                elderButton(
                    context, profile, NEWLINE, Color.WHITE,
                    pressedFill = 0xFFE4E4E7.toInt(),
                    textColor = 0xFF262626.toInt(),
                    border = Tokens.BORDER,
                    sizeSp = 18f,
                ) { onKey(NEWLINE) },
                LayoutParams(0, cell(), 1f).apply { leftMargin = dp(8) },
            )
        }
        addView(ctlRow, LayoutParams(LayoutParams.MATCH_PARENT, cell()))

        // Initial guess; onMeasure reflows to the real width.
        cols = (240 / profile.targetDp()).coerceIn(MIN_COLS, MAX_COLS)
        grid = GridLayout(context).apply { columnCount = cols }
        renderKeys()

        // Two rows for smaller keys, one for larger, plus a peek of the next row.
        val regionHeight = (if (profile.targetDp() < 88) 2 else 1) * (cell() + gap() * 2) + dp(PEEK_DP)
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(grid, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The height is fixed, so extra rows scroll. At density 2, a baseline profile gets 2 * 136
        // + 28 = 300 px; a tremor profile (126 dp) gets one row plus the peek.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, regionHeight).apply {
            topMargin = gap()
        })
    }

    /** (Re)draw the keys at the advertised target size. */
    private fun renderKeys() {
        // Clears old keys so that calling this again does not stack a second set.
        grid.removeAllViews()
        // Locale.ROOT keeps the case mapping the same whatever the device locale, so dotted or
        // dotless i variants cannot appear.
        val keys = if (letters) {
            (if (upper) LETTERS.map { it.uppercase(Locale.ROOT) } else LETTERS) + LETTER_MARKS
        } else {
            if (wide) MARKS_WIDE else MARKS_NARROW
        }
        for (key in keys) {
            val button = elderButton(
                context, profile, key, Tokens.SELECT_FILL,
                pressedFill = Tokens.ACCENT_SOFT,
                textColor = Color.BLACK,
                border = null,
                sizeSp = 22f,
            ) { onKey(key) }
            // Keys without a spoken name, such as letters, are described by their own text.
            button.contentDescription = button.context.getString(R.string.symbol_hint, SPOKEN[key] ?: key)
            grid.addView(button, GridLayout.LayoutParams().apply {
                // Zero width with weight 1 makes all columns in a row share the width equally.
                // UNDEFINED lets keys fill columns in order.
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL, 1f)
                width = 0
                height = cell()
                setMargins(gap(), gap(), gap(), gap())
            })
        }
    }

    /**
     * Reflow the grid's column count to the measured width. A no-op when the
     * column count is unchanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val inner = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // A zero size, as under an unspecified spec, keeps the current count instead of collapsing
        // to one column.
        if (inner > 0) {
            // For example, 1080 px of inner width / 136 px per key gives 7, which is clamped to 6.
            val target = (inner / keyWidth()).coerceIn(MIN_COLS, MAX_COLS)
            // Setting columnCount triggers a new layout, so it is only set when the count actually
            // changes.
            if (target != cols) {
                cols = target
                grid.columnCount = target
            }
        }
        // Runs after the count update so this same pass measures the grid with the new column
        // count.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        /** Label of the back key. */
        const val BACK = "返回"
        /** Page switch labels. */
        const val LETTERS_PAGE = "字母"
        const val MARKS_PAGE = "符号"
        /** Control string for toggling the letter case. */
        const val CASE = "\u0000case"
        /** Control string for toggling full-width and half-width marks. */
        const val WIDTH = "\u0000width"
        /** Width toggle labels, with half-width marks on and off. */
        const val NARROW_ON = "全角"
        const val NARROW_OFF = "半角"
        /** Case toggle labels, with capitals on and off. */
        const val UPPER_ON = "小写"
        const val UPPER_OFF = "大写"
        /** Width of the back key, dp. */
        const val BACK_W_DP = 108
        /** Text sent by the newline and space keys. */
        const val NEWLINE = "换行"
        const val SPACE = "空格"
        /** Extra height, dp, so the next row peeks past the bottom edge. */
        const val PEEK_DP = 14

        /**
         * Column counts from both the init guess and onMeasure are clamped to this range.
         */
        private const val MIN_COLS = 1
        private const val MAX_COLS = 6

        private const val COLS_FOR_360 = 4

        val MARKS_WIDE = listOf(
            "，", "。", "？", "！", "、", "：", "；", "……", "（", "）", "「", "」", "“", "”", "《", "》",
            "¥", "\$", "€", "%", "@", "#", "——", "+", "-", "*", "=", "/", "~",
        )
        val MARKS_NARROW = listOf(
            ",", ".", "?", "!", "、", ":", ";", "...", "(", ")", "「", "」", "\"", "'", "<", ">",
            "¥", "\$", "€", "%", "@", "#", "-", "+", "*", "=", "/", "~", "_",
        )
        /**
         * Wide marks first. Labels found on both pages, such as "、", "「" and "¥", appear once.
         */
        val MARKS = (MARKS_WIDE + MARKS_NARROW).distinct()

        val LETTERS = ('a'..'z').map { it.toString() }
        val LETTER_MARKS = listOf("@", ".", ",", "-", "_", "'", "?", "!", "/", ":")

        /** Spoken names for the marks, used in key descriptions. */
        private val SPOKEN = mapOf(
            "，" to "逗号",
            "。" to "句号",
            "？" to "问号",
            "！" to "感叹号",
            "、" to "顿号",
            "：" to "冒号",
            "；" to "分号",
            "……" to "省略号",
            "——" to "破折号",
            "《" to "左书名号",
            "》" to "右书名号",
            "（" to "左括号",
            "）" to "右括号",
            "「" to "左引号",
            "」" to "右引号",
            "“" to "左双引号",
            "”" to "右双引号",
            "¥" to "人民币符号",
            "\$" to "美元符号",
            "€" to "欧元符号",
            "%" to "百分号",
            "@" to "at",
            "#" to "井号",
            "+" to "加号",
            "-" to "减号",
            "*" to "星号",
            "=" to "等号",
            "/" to "斜杠",
            "~" to "波浪号",
            "." to "英文句点",
            "," to "英文逗号",
            "?" to "英文问号",
            "!" to "英文感叹号",
            ":" to "英文冒号",
            ";" to "英文分号",
            "(" to "英文左括号",
            ")" to "英文右括号",
            "_" to "下划线",
            "\"" to "英文引号",
            "'" to "英文单引号",
        )
    }
}
