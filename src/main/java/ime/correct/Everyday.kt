package ime.correct

import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

/**
 * How common a character is, judged by where it falls in GB2312 (or GBK when GB2312 is not
 * available): level-one characters are everyday, level-two characters uncommon, anything else
 * never used.
 */
object Everyday {
    /** Level and reader-facing weight: 教科书上有 / 很少见 / 平时几乎不用. */
    const val EVERYDAY = 0
    const val UNCOMMON = 1
    const val NEVER = 2

    /**
     * Any failure in the lookup leaves charset null, and every method then falls back.
     */
    private val charset: Charset? = try {
        when {
            Charset.isSupported("GB2312") -> Charset.forName("GB2312")
            Charset.isSupported("GBK") -> Charset.forName("GBK")
            else -> null
        }
    } catch (_: Exception) { null }

    // CharsetEncoder is not thread-safe; it and the cache are guarded by lock.
    private val lock = Any()
    private var encoder: CharsetEncoder? = null
    /**
     * Misses are cached as 0 too, so each character is encoded at most once.
     */
    private val codes = HashMap<Char, Int>(4096)

    fun isAvailable(): Boolean = charset != null

    /**
     * The tier of [c]; EVERYDAY when no GB charset is available.
     */
    fun tier(c: Char): Int = if (charset == null) EVERYDAY else tierOf(code(c))

    /**
     * Uses a fresh encoder per call, outside the lock and cache, so any charset can be tested.
     */
    internal fun tierIn(c: Char, cs: Charset): Int {
        val e = cs.newEncoder()
        return tierOf(encode(e, c))
    }

    /**
     * A sort key: the GB code, with characters outside the charset last; the code point when no
     * GB charset is available.
     */
    fun order(c: Char): Int {
        // Without a GB charset the order is plain code point order.
        if (charset == null) return c.code
        val code = code(c)
        // Characters outside the charset sort last.
        return if (code == 0) Int.MAX_VALUE else code
    }

    private fun code(c: Char): Int = synchronized(lock) {
        codes[c] ?: run {
            // One encoder is created lazily and reused under the lock.
            val enc = encoder ?: charset?.newEncoder()?.also { encoder = it }
            val code = enc?.let { encode(it, c) } ?: 0
            codes[c] = code
            code
        }
    }

    /** GB code point as (high * 256) + low, or 0 when it is not in the charset. */
    private fun encode(encoder: CharsetEncoder, c: Char): Int {
        return try {
            // Reset is needed because the encoder is reused between calls.
            encoder.reset()
            val out = encoder.encode(CharBuffer.wrap(charArrayOf(c)))
            // Anything not encoded as exactly two bytes is treated as outside the charset.
            if (out.remaining() != 2) return 0
            ((out.get().toInt() and 0xff) shl 8) or (out.get().toInt() and 0xff)
        } catch (_: Exception) { 0 }
    }

    /** Where a GB code falls: level one, level two, or neither. */
    internal fun tierOf(code: Int): Int {
        // Example: 0xB0A1 splits into high 0xB0 and low 0xA1, which gives EVERYDAY.
        if (code == 0) return NEVER
        val high = (code shr 8) and 0xff
        val low = code and 0xff
        // Under GBK, codes whose low byte falls outside A1–FE are NEVER even in hanzi rows.
        if (low !in 0xa1..0xfe) return NEVER
        return when (high) {
            in 0xb0..0xd7 -> EVERYDAY
            in 0xd8..0xf7 -> UNCOMMON
            // Symbol rows and anything beyond the two hanzi levels.
            else -> NEVER
        }
    }
}
