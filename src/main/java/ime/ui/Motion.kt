package ime.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.util.WeakHashMap

/**
 * The panel's few animations. Each one is skipped when the system's animator duration scale is
 * 0, the setting people use to turn motion off.
 */
object Motion {
    /** Running breaths by view. An animator holds only the drawable, which holds its view weakly. */
    private val breaths = WeakHashMap<View, ValueAnimator>()

    fun enabled(context: Context): Boolean =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    /** Eases [face] from [from] to [to], or sets [to] at once with motion off. */
    fun fill(view: TextView, face: GradientDrawable, from: Int, to: Int) {
        if (!enabled(view.context)) {
            face.setColor(to)
            return
        }
        ValueAnimator.ofObject(ArgbEvaluator(), from, to).apply {
            duration = Tokens.DUR_FAST
            interpolator = Tokens.EASE_STANDARD
            addUpdateListener { face.setColor(it.animatedValue as Int) }
            start()
        }
    }

    /** Fades [view] in while it rises a little into place. */
    fun appear(view: View) {
        if (!enabled(view.context)) return
        view.alpha = 0f
        view.translationY = 8 * view.resources.displayMetrics.density
        view.animate().alpha(1f).translationY(0f)
            .setDuration(Tokens.DUR_REFLOW).setInterpolator(Tokens.EASE_ENTER).start()
    }

    /** Swings [bg] between [quiet] and [loud] until [stopBreath]; one breath in and out per DUR_BREATH. */
    fun breathe(v: TextView, bg: GradientDrawable, quiet: Int, loud: Int) {
        stopBreath(v)
        if (!enabled(v.context)) return
        breaths[v] = ValueAnimator.ofObject(ArgbEvaluator(), quiet, loud).apply {
            duration = Tokens.DUR_BREATH / 2
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { bg.setColor(it.animatedValue as Int) }
            start()
        }
    }

    fun stopBreath(v: View) {
        breaths.remove(v)?.cancel()
    }
}
