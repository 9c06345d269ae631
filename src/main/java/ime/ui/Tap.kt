/*
 * Makes a View act as a button: elderHold calls onStart on press and onEnd once on release or
 * cancel, while elderTap calls onTap only when a press ends inside the view's slop-expanded
 * bounds. Each gates presses with its own TapDebouncerAndroid and pulses Feedback when a press is
 * accepted. elderTap stamps lastTouchDispatch, which all elderTap views share, so the click
 * listener call caused by its own performClick is dropped.
 */
package ime.ui

import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View

/** elderTap 在 ACTION_UP 触发的时间，用于去重 performClick→onTap 的“点击回声”双触。 */
private var lastTouchDispatch = 0L

/** ACTION_UP 触发之后这么久内若又来一次 onClick，视为回声而忽略。 */
private const val CLICK_ECHO_MS = 300L

/**
 * 长按按钮：手指按下立即 onStart，抬起立即 onEnd。
 *
 * - ACTION_DOWN：消费事件并执行 onStart（即时反馈 + 防双触）。
 * - ACTION_UP / CANCEL：仅当本次手势确实触发过 onStart 时才调 onEnd（一次且仅一次）。
 */
fun View.elderHold(profile: Profile, onPressChanged: ((Boolean) -> Unit)? = null,
                   onStart: () -> Unit, onEnd: () -> Unit) {
    val slop = profile.touchSlopDp * resources.displayMetrics.density
    // Made once per call, so the window spans all gestures on this view.
    val holdDeb = TapDebouncerAndroid(profile.tapDebounceMs)
    // True only between an accepted DOWN and its UP or CANCEL, so onEnd runs once per onStart.
    var active = false
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A rejected DOWN is still consumed but leaves active false. For example, with a
                // 400 ms window, a DOWN at 1200 after one accepted at 1000 is rejected, so its UP
                // skips onEnd.
                if (!holdDeb.accept(SystemClock.uptimeMillis())) { true } // 重复投递：拒绝，不再开始第二次
                else {
                    view.isPressed = true; onPressChanged?.invoke(true)
                    active = true
                    Feedback.tap(view, profile)
                    onStart()
                    true
                }
            }
            // There is no bounds check here, so dragging outside keeps the hold going until
            // release.
            MotionEvent.ACTION_MOVE -> {
                // 出界不取消按压，保持按下态。
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.isPressed = false; onPressChanged?.invoke(false)
                if (active) { active = false; onEnd() } // 仅确实按下过才结束
                true
            }
            else -> true
        }
    }
}


/**
 * 老人模式点击按钮：所有点击按钮的统一入口。
 *
 * - 抬起时在触点范围内才触发：先 `performClick()` 与手感反馈，再调 [onTap]。
 * - 滑动出界 / 在外抬起取消，误触不触发。
 * - 双触防护：[TapDebouncer] 拒绝间隔 < windowMs 的第二次触发。触发时同时刷新
 *   `lastTouchDispatch`，使随后 `performClick` 引发的 OnClickListener 回声被拒掉。
 *
 * [profile] 取触点外扩与防双触窗口。[onPressChanged] 可选，
 * 供需要按下态的调用方
 * （如键盘键帽）订阅；纯回调样式传 null。
 */
fun View.elderTap(profile: Profile, onPressChanged: ((Boolean) -> Unit)? = null, onTap: () -> Unit) {
    val debouncer = TapDebouncerAndroid(profile.tapDebounceMs)
    val slop = profile.touchSlopDp * resources.displayMetrics.density
    setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { v.isPressed = true; onPressChanged?.invoke(true) }
            MotionEvent.ACTION_MOVE -> {
                // Once cleared by leaving the bounds, pressed is not restored on return, so that
                // gesture cannot fire.
                if (!inside(e, v, slop) && v.isPressed) { v.isPressed = false; onPressChanged?.invoke(false) }
            }
            MotionEvent.ACTION_UP -> {
                val wasPressed = v.isPressed
                v.isPressed = false; onPressChanged?.invoke(false)
                // accept is checked last, so only releases that would fire use up the debounce
                // window.
                if (wasPressed && inside(e, v, slop) && debouncer.accept(android.os.SystemClock.uptimeMillis())) {
                    // Stamped before performClick so the synchronous click listener below sees a
                    // fresh time and skips.
                    lastTouchDispatch = android.os.SystemClock.uptimeMillis()
                    // 手感反馈先于 onTap。
                    v.performClick()
                    Feedback.tap(v, profile)
                    onTap()
                }
            }
            MotionEvent.ACTION_CANCEL -> { v.isPressed = false; onPressChanged?.invoke(false) }
        }
        // Every event is consumed, so a touch reaches the click listener only through
        // performClick.
        true
    }
    // 非触摸途径的点击照常触发 onTap；距上次触摸触发不足 CLICK_ECHO_MS 的视为回声忽略。
    setOnClickListener {
        // The check is strictly greater: after a touch tap at 5000, a click at 5300 is ignored and
        // one at 5301 calls onTap.
        if (android.os.SystemClock.uptimeMillis() - lastTouchDispatch > CLICK_ECHO_MS) onTap()
    }
}

/** 触点是否落在 View 矩形（外扩 [slop]）内——滑动离开则不触发。 */
private fun inside(e: MotionEvent, v: View, slop: Float): Boolean =
    e.x >= -slop && e.y >= -slop && e.x <= v.width + slop && e.y <= v.height + slop

/** Tap feedback: a pulse of the profile's length and strength; none when that length is 0. */
object Feedback {
    fun tap(view: View, profile: Profile) {
        if (profile.hapticMs <= 0) return
        val vibrator = view.context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        // Before API 26 the profile's amplitude is not applied.
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(profile.hapticMs, profile.hapticAmplitude))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(profile.hapticMs)
        }
    }
}
