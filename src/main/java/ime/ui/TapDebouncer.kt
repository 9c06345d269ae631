/*
 * Accepts a time only if at least windowMs has passed since the last accepted one. Rejected calls
 * leave that time unchanged.
 */
package ime.ui

/**
 * 双触防护核心（纯逻辑、可测）：已接受的最近一次触发若在 [windowMs] 内，
 * 则本次被拒。
 */
class TapDebouncer(private val windowMs: Long = 400) {
    private var lastAccepted = Long.MIN_VALUE

    /** 返回 true 表示应执行回调；false 表示判定为重复丢弃。 */
    fun accept(nowMs: Long): Boolean {
        val last = lastAccepted
        // The sentinel lets the first call pass.
        if (last != Long.MIN_VALUE && nowMs - last < windowMs) return false
        lastAccepted = nowMs
        return true
    }

    fun reset() { lastAccepted = Long.MIN_VALUE }
}
