/*
 * Builds large buttons as TextViews with a gradient face, an optional leading icon, single-line
 * text and press feedback. Taps or holds are wired through elderTap or elderHold, and both get the
 * same pressed-state lambda. Each firing first reports the shown label to the shared onControlTap
 * hook and then runs the button's action. centreIconWithLabel runs after each layout, so the icon
 * and label stay centred as a block.
 */
package ime.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import kotlin.math.roundToInt

/**
 * If set, this receives the current text of a button built here on each firing, or the original
 * label when that text is blank.
 */
var onControlTap: ((label: String) -> Unit)? = null

fun elderButton(
    context: Context,
    profile: Profile,
    label: String,
    fill: Int = Color.WHITE,
    fillDeep: Int? = null,
    pressedFill: Int = 0xFFE4E4E7.toInt(),
    textColor: Int = 0xFF262626.toInt(),
    border: Int? = null,
    sizeSp: Float = 18f,
    radius: Int = 14,
    animateFrom: Int? = null,
    onHoldStart: (() -> Unit)? = null,
    @DrawableRes icon: Int? = null,
    onTap: () -> Unit,
): TextView = TextView(context).apply {
    text = label
    if (icon != null) {
        val iconPx = (Tokens.iconDp(sizeSp) * resources.displayMetrics.density).roundToInt()
        // mutate keeps the tint from spreading to other users of the same drawable resource.
        val drawable = ContextCompat.getDrawable(context, icon)?.mutate()?.apply {
            setBounds(0, 0, iconPx, iconPx)
            setTint(textColor)
        }
        setCompoundDrawablesRelative(drawable, null, null, null)
        compoundDrawablePadding = (4 * resources.displayMetrics.density).roundToInt()
        // Runs again after every layout so the padding follows the current width and text.
        addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> centreIconWithLabel(v as TextView) }
    }
    gravity = Gravity.CENTER
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(sizeSp))
    maxLines = 1
    // Only labels above 16sp may shrink, down to 16sp in 1sp steps, to fit the single line.
    if (sizeSp > 16f) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this,
            Tokens.sp(16f).toInt(),
            Tokens.sp(sizeSp).toInt(),
            1,
            TypedValue.COMPLEX_UNIT_SP,
        )
    }
    setTextColor(textColor)
    // A white face with a plain or accent outline draws its label and outline in the accent colour.
    val accentFace = fill == Color.WHITE &&
        (border == Tokens.BORDER || border == Tokens.ACCENT)
    val strokeColor = if (accentFace) Tokens.ACCENT else border
    if (accentFace) setTextColor(Tokens.ACCENT)
    if (accentFace && icon != null) {
        compoundDrawablesRelative[0]?.setTint(Tokens.ACCENT)
    }
    val face = GradientDrawable().apply {
        cornerRadius = radius * resources.displayMetrics.density
        orientation = GradientDrawable.Orientation.TOP_BOTTOM
        // With animateFrom set, the face starts flat in that colour and the gradient is skipped.
        if (fillDeep != null && animateFrom == null) colors = intArrayOf(fill, fillDeep)
        else setColor(animateFrom ?: fill)
        if (strokeColor != null) setStroke((2 * resources.displayMetrics.density).toInt(), strokeColor)
    }
    background = face
    if (animateFrom != null) Motion.fill(this, face, animateFrom, fill)
    isClickable = true
    // Pressing floods an accent face with the accent colour and turns label and icon white.
    // Release restores the accent label and the original fill or gradient.
    val applyPressed: (Boolean) -> Unit = {
        if (it) {
            face.setColor(if (accentFace) Tokens.ACCENT else pressedFill)
            if (accentFace) {
                setTextColor(Color.WHITE)
                compoundDrawablesRelative[0]?.setTint(Color.WHITE)
            }
        } else {
            if (accentFace) {
                setTextColor(Tokens.ACCENT)
                compoundDrawablesRelative[0]?.setTint(Tokens.ACCENT)
            }
            if (fillDeep != null) face.colors = intArrayOf(fill, fillDeep)
            else face.setColor(fill)
        }
    }
    // Reads the text at firing time, so a label changed after creation is the one reported.
    val fire = {
        onControlTap?.invoke(text?.toString()?.ifBlank { label } ?: label)
        onTap()
    }
    if (onHoldStart != null) {
        elderHold(profile, applyPressed, onHoldStart, fire)
    } else {
        elderTap(profile, applyPressed) { fire() }
    }
}

// Pads both sides equally so the leading icon and the label sit centred together.
fun centreIconWithLabel(tv: TextView) {
    val icon = tv.compoundDrawablesRelative[0] ?: return
    // Before the first layout the width is zero, so nothing is computed; the layout listener calls
    // again later.
    if (tv.width == 0) return
    // Uses the widest laid-out line, or measures the raw text when there is no layout yet.
    val labelW = tv.layout?.takeIf { it.lineCount > 0 }?.let { l -> (0 until l.lineCount).maxOf { l.getLineWidth(it) } }
        ?: tv.paint.measureText(tv.text.toString())
    val block = icon.bounds.width() + tv.compoundDrawablePadding + labelW
    // Equal side padding centres the block, with at least 4dp each side; e.g. width 300px, icon
    // 48, padding 8 and label 100 give a block of 156 and a side of 72.
    val side = ((tv.width - block) / 2f).toInt().coerceAtLeast((4 * tv.resources.displayMetrics.density).roundToInt())
    // setPadding is skipped when nothing changed, so the layout listener does not trigger another
    // pass.
    if (tv.paddingLeft != side || tv.paddingRight != side) tv.setPadding(side, tv.paddingTop, side, tv.paddingBottom)
}
