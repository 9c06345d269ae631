/*
 * Applies a callback to a view and to every descendant, parent first, depth first.
 */
package ime.ui

import android.view.View
import android.view.ViewGroup

/** 视图树遍历：先访问自身，再深度优先递归所有子 View。 */
object ViewTree {
    fun walk(v: View, visit: (View) -> Unit) {
        visit(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), visit)
    }
}
