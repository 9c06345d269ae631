/*
 * Shows one page of a 36-key grid above a row holding two page arrows, a delete key and a confirm
 * key. Keys report through onKey, and delete and confirm report as their own labels. The arrows
 * only change page and call render(), which rebuilds the grid. profile.targetDp() sets both the
 * button height and the column count.
 */
package ime.ui

import android.content.Context
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import ime.elder.R
import kotlin.math.roundToInt

/**
 * A paged grid of letters and digits for typing a password, with page arrows,
 * a delete key and a confirm key. Each tap hands its key to [onKey]; the
 * buttons are sized from the profile.
 */
class PasswordPad(
    context: Context,
    private val profile: Profile,
    private val onKey: (String) -> Unit,
) : LinearLayout(context) {

    private val alphabet = ('a'..'z').map { it.toString() } + ('0'..'9').map { it.toString() }
    /**
     * Each page has three rows. A target over 90 dp gives 2 columns and 6 keys a page; otherwise
     * there are 4 columns and 12 keys a page.
     */
    private val columns = if (profile.targetDp() > 90) 2 else 4
    private val perPage = columns * 3
    private var page = 0

    private val grid = GridLayout(context).apply { columnCount = columns }

    init {
        orientation = VERTICAL
        addView(grid)
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                // Adding pageCount() keeps the result non-negative. On page 0 of 3, (0 - 1 + 3) %
                // 3 = 2, the last page, whereas Kotlin's (0 - 1) % 3 would be -1.
                addView(navButton("←") { page = (page - 1 + pageCount()) % pageCount(); render() })
                addView(navButton("→") { page = (page + 1) % pageCount(); render() })
                addView(navButton("删除") { onKey("删除") })
                addView(navButton("确定") { onKey("确定") })
            }
        )
        render()
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /**
     * Ceiling division: 36 keys at 12 per page gives 3 pages, and at 6 per page gives 6.
     */
    private fun pageCount() = (alphabet.size + perPage - 1) / perPage

    private fun navButton(label: String, onTap: () -> Unit): TextView =
        // Delete and confirm also carry an icon.
        elderButton(context, profile, label,
            sizeSp = 20f,
            icon = when (label) {
                "删除" -> R.drawable.ic_erase
                "确定" -> R.drawable.ic_check
                else -> null
            }) { onTap() }.apply {
            layoutParams = LinearLayout.LayoutParams(0, dp(profile.targetDp()), 1f)
        }

    private fun render() {
        // Without clearing first, the new page's keys would be appended after the old ones.
        grid.removeAllViews()
        alphabet.drop(page * perPage).take(perPage).forEach { ch ->
            grid.addView(
                elderButton(context, profile, ch, sizeSp = 20f) { onKey(ch) },
                GridLayout.LayoutParams().apply {
                    // An UNDEFINED start places each key in the next free cell. Weight 1 with
                    // width 0 makes every column the same width.
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL, 1f)
                    width = 0
                    height = dp(profile.targetDp())
                    setMargins(dp(4), dp(4), dp(4), dp(4))
                },
            )
        }
    }
}
