/*
 * Forwards accept to a TapDebouncer and exposes no reset.
 */
package ime.ui

/** Android 侧的薄壳，委托给 [TapDebouncer]。 */
class TapDebouncerAndroid(windowMs: Long) {
    private val inner = TapDebouncer(windowMs)
    fun accept(now: Long): Boolean = inner.accept(now)
}
