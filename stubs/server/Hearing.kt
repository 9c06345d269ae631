// Stand-in for the speech recognisers (Volc streaming and batch, DashScope Qwen realtime and batch):
// no recognition; speech in the audio takes the next phrase the run queued, revealed as the audio goes.
package stubs.server

import io.github.jaredmdobson.concentus.OpusDecoder
import okio.Buffer

/**
 * One utterance's hearing: the first loud 20 ms takes the next phrase ([next]; none left: nothing
 * heard), and the phrase shows one character per [msPerChar] ms of audio since speech began.
 */
internal class Ear(private val next: () -> String?, private val msPerChar: Int) {
    /** Audio heard, in ms. */
    var posMs = 0; private set
    /** Where speech began, in ms; -1 before any. */
    var onsetMs = -1; private set
    /** End of the last loud window, in ms. */
    var endMs = 0; private set
    var phrase: String? = null; private set
    private var sum = 0L
    private var n = 0

    /** 16 kHz mono samples [from] until [to]. */
    fun hear(samples: ShortArray, from: Int = 0, to: Int = samples.size) {
        for (i in from until to) {
            sum += Math.abs(samples[i].toInt()); n++
            if (n < WINDOW) continue
            posMs += WINDOW / 16
            if (sum / n > QUIET) {
                if (onsetMs < 0) { onsetMs = posMs - WINDOW / 16; phrase = next() }
                endMs = posMs
            }
            sum = 0; n = 0
        }
    }

    /** 16 kHz mono s16le. */
    fun pcm(bytes: ByteArray) =
        hear(ShortArray(bytes.size / 2) { ((bytes[2 * it + 1].toInt() shl 8) or (bytes[2 * it].toInt() and 0xff)).toShort() })

    /** The phrase as far as the audio has carried it; all of it when [whole]. */
    fun text(whole: Boolean = false): String {
        val p = phrase ?: return ""
        return if (whole) p else p.take((posMs - onsetMs + msPerChar - 1) / msPerChar)
    }

    /** Speech followed by [windowMs] of quiet. */
    fun ended(windowMs: Int) = onsetMs >= 0 && posMs - endMs >= windowMs

    private companion object {
        const val WINDOW = 320   // 20 ms
        const val QUIET = 100    // mean absolute amplitude of silence and room noise
    }
}

/** An Ogg Opus stream arriving in pieces: pages are split into packets and the audio decoded into [ear]. */
internal class OggOpus(private val ear: Ear) {
    private val pending = Buffer()
    private val packet = Buffer()
    private val decoder = OpusDecoder(16_000, 1)
    private val out = ShortArray(5760)
    /** Decoder delay still to drop, in 16 kHz samples (OpusHead's pre-skip is at 48 kHz). */
    private var preSkip = 0

    fun feed(bytes: ByteArray) {
        pending.write(bytes)
        while (pending.size >= 27) {
            require(pending[0] == 'O'.code.toByte() && pending[3] == 'S'.code.toByte()) { "not an Ogg page" }
            val segments = pending[26].toInt() and 0xff
            if (pending.size < 27L + segments) return
            val lacing = IntArray(segments) { pending[27L + it].toInt() and 0xff }
            if (pending.size < 27L + segments + lacing.sum()) return
            pending.skip(27L + segments)
            for (l in lacing) {
                packet.write(pending, l.toLong())
                if (l < 255) onPacket(packet.readByteArray())
            }
        }
    }

    private fun onPacket(p: ByteArray) {
        val head = String(p, 0, minOf(8, p.size), Charsets.ISO_8859_1)
        when (head) {
            "OpusHead" -> preSkip = ((p[10].toInt() and 0xff) or ((p[11].toInt() and 0xff) shl 8)) / 3
            "OpusTags" -> {}
            else -> {
                val n = decoder.decode(p, 0, p.size, out, 0, out.size, false)
                val skip = minOf(preSkip, n)
                preSkip -= skip
                ear.hear(out, skip, n)
            }
        }
    }
}

/** The samples of a WAV file's data chunk. */
internal fun wavPcm(wav: ByteArray): ByteArray {
    fun le32(at: Int) = (0..3).sumOf { (wav[at + it].toInt() and 0xff) shl (8 * it) }
    var at = 12
    while (at + 8 <= wav.size) {
        val len = le32(at + 4)
        if (String(wav, at, 4, Charsets.ISO_8859_1) == "data") return wav.copyOfRange(at + 8, minOf(wav.size, at + 8 + len))
        at += 8 + len + (len and 1)
    }
    return ByteArray(0)
}
