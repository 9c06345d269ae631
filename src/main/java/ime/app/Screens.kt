package ime.app

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ime.ui.Tokens

// Views built in code for the settings and consent screens, in FeedbackActivity's style.

internal const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
internal const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
internal const val WHITE = 0xFFFFFFFF.toInt()

/** Rounds to whole pixels. */
internal fun Activity.dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

internal fun Activity.label(sp: Float, color: Int = Tokens.INK): TextView = TextView(this).apply {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(sp))
    setTextColor(color)
    setLineSpacing(0f, 1.5f)
    letterSpacing = 0.04f
}

/** A padded column in a scroll view, already set as the content view. */
internal fun Activity.screen(): LinearLayout {
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.TOP
        val pad = dp(16)
        setPadding(pad, pad, pad, pad)
    }
    setContentView(ScrollView(this).apply {
        setBackgroundColor(Tokens.GROUND_TOP)
        addView(root)
    })
    return root
}
