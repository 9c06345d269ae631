package ime.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import ime.elder.R
import kotlin.math.roundToInt

/**
 * The punctuation on/off switch: a caption above a custom-drawn track and knob.
 *
 * The widget reports itself to accessibility services as a checkable switch and carries a
 * content description naming its state. The track fill animates between its two colours when
 * [Motion] allows it; the knob position changes at once.
 */
class PunctuationSwitch(
    context: Context,
    private val profile: Profile,
    on: Boolean,
    private val onFlip: (Boolean) -> Unit,
) : LinearLayout(context) {

    companion object {
        const val KNOB_INSET_DP = 3
        const val MAX_TRACK_W_DP = 56
        const val SLOT_W_DP = 72
        const val TRACK_H_DP = 24
        const val TRACK_W_DP = 44
    }

    var isOn: Boolean = on
        private set

    private val track = Track(context, on)
    private val caption = TextView(context).apply {
        text = context.getString(R.string.punct_label)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(0xFF262626.toInt())
        setLineSpacing(0f, 1.5f)
        // Left out of accessibility so only the parent's state description is read.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            // A radius far beyond the view's height gives fully rounded ends.
            cornerRadius = 999f * resources.displayMetrics.density
            setColor(0xFFFFFFFF.toInt())
            setStroke((1f * resources.displayMetrics.density).toInt(), 0xFF7E879B.toInt())
        }
        addView(caption, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(
            track,
            LayoutParams(dp(trackWidthDp()), dp(trackHeightDp())).apply { topMargin = dp(4) },
        )
        // Left out of accessibility so only the parent's state description is read.
        track.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = true
        describe()
        elderTap(profile) {
            // The label passed here is read before the flip, so it names the state being left.
            onControlTap?.invoke(context.getString(if (isOn) R.string.punct_on else R.string.punct_off))
            isOn = !isOn
            track.set(isOn)
            // Runs after the flip so the description names the new state; onFlip is told last.
            describe()
            onFlip(isOn)
        }
    }

    // Announced as a checkable switch with its current state.
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = Switch::class.java.name
        info.isCheckable = true
        info.isChecked = isOn
    }

    /** Content description naming the current state. */
    private fun describe() {
        contentDescription = context.getString(
            R.string.punct_talkback,
            context.getString(if (isOn) R.string.punct_on else R.string.punct_off),
        )
    }

    /**
     * Shows the caption above the track only when the available height holds both; otherwise
     * measures again with the caption gone.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Reset on every pass; without this a caption hidden once would never be measured again
        // and could not come back.
        caption.visibility = VISIBLE
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Caption plus the 4dp gap plus the track must fit the given height; an unspecified height
        // always fits.
        val fits = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ||
            caption.measuredHeight + dp(4) + dp(trackHeightDp()) <= MeasureSpec.getSize(heightMeasureSpec)
        if (!fits) {
            caption.visibility = GONE
            // Measured again so the reported size leaves out the hidden caption.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /** Track width scales with the profile's target size (44dp at a 60dp target), capped at 56dp. */
    private fun trackWidthDp(): Int = (profile.targetDp() * TRACK_W_DP / 60).coerceAtMost(MAX_TRACK_W_DP)

    /**
     * Keeps the 24:44 ratio with integer division: 44 gives 24, 56 gives 30.
     */
    private fun trackHeightDp(): Int = trackWidthDp() * TRACK_H_DP / TRACK_W_DP

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /** Test hook: where the knob centre sits between its two positions, left 0 — right 1. */
    internal fun knobFractionForTest(): Float = track.fraction

    /** Test hook: the rendered track width. */
    internal fun trackWidthForTest(): Int = track.width

    /** Test hooks: the caption's height when shown, and whether it is currently shown. */
    internal fun captionHeightForTest(): Int {
        val was = caption.visibility
        caption.visibility = VISIBLE
        caption.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val h = caption.measuredHeight
        // Restores the prior visibility so the hook leaves layout state unchanged.
        caption.visibility = was
        return h
    }

    internal fun captionShownForTest(): Boolean = caption.visibility == VISIBLE

    /** A rounded track plus a circular knob, drawn without platform tints. */
    private class Track(context: Context, on: Boolean) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var fill = if (on) 0xFF0F58A6.toInt() else 0xFFE4E4E7.toInt()
        /** Knob centre on the track: 0 at the left (off), 1 at the right (on). */
        var fraction = if (on) 1f else 0f
            private set
        private val bounds = RectF()
        private var easing: ValueAnimator? = null

        fun set(on: Boolean) {
            val target = if (on) 0xFF0F58A6.toInt() else 0xFFE4E4E7.toInt()
            fraction = if (on) 1f else 0f
            // A running animation is dropped first so its listener cannot overwrite the new fill.
            easing?.cancel()
            easing = null
            // With motion off, or the colour already at target, the fill changes at once.
            if (Motion.enabled(context) && fill != target) {
                easing = ValueAnimator.ofObject(ArgbEvaluator(), fill, target).apply {
                    duration = Tokens.DUR_FAST
                    interpolator = Tokens.EASE_STANDARD
                    addUpdateListener { fill = it.animatedValue as Int; invalidate() }
                    start()
                }
            } else {
                fill = target
            }
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val density = resources.displayMetrics.density
            val strokeW = 1f * density
            val radius = height / 2f
            // Inset by half the stroke so the outline stays inside the view.
            bounds.set(strokeW / 2, strokeW / 2, width - strokeW / 2, height - strokeW / 2)
            paint.style = Paint.Style.FILL
            paint.color = fill
            canvas.drawRoundRect(bounds, radius, radius, paint)
            // The outline is drawn on every fill except the exact "on" colour, including
            // mid-animation frames.
            if (fill != 0xFF0F58A6.toInt()) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = strokeW
                paint.color = 0xFF7E879B.toInt()
                canvas.drawRoundRect(bounds, radius, radius, paint)
            }
            // Knob inset on all sides, travelling from left to right with the fraction; white on
            // the "on" fill, dark grey otherwise.
            val d = KNOB_INSET_DP * density
            val knob = (height - 2 * d)
            // At density 1 with a 44×24 track: inset 3, knob 18, travel 44 − 6 − 18 = 20, so the
            // centre runs from 12 to 32.
            val travel = (width - 2 * d) - knob
            val cx = d + knob / 2 + travel * fraction
            paint.style = Paint.Style.FILL
            // While the fill animates toward "on", the knob stays dark grey until the final colour
            // is reached.
            paint.color = if (fill == 0xFF0F58A6.toInt()) 0xFFFFFFFF.toInt() else 0xFF4D4D4D.toInt()
            canvas.drawCircle(cx, height / 2f, knob / 2f, paint)
        }
    }
}
