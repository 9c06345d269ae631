package ime.audio

import java.io.ByteArrayOutputStream
import kotlin.random.Random

/**
 * One Ogg Opus stream (RFC 7845) for one socket: the first bytes out are the OpusHead and OpusTags
 * pages, then each [push] returns a page with the packets its PCM completed, and [finish] ends the
 * stream. PCM is 16 kHz s16le mono, as captured; granule positions count 48 kHz samples.
 */
class OggOpusUplink(private val encoder: FrameEncoder, private val serial: Int = Random.nextInt()) {

    private val frame = ShortArray(encoder.frameSamples)
    private var filled = 0
    /** Low byte of a sample split across two pushes, or -1. */
    private var oddByte = -1
    private var pageSeq = 0
    private var started = false
    /** 48 kHz samples in the packets written so far, pre-skip included. */
    private var granule = 0L
    /** 16 kHz samples taken in. */
    private var samplesIn = 0L
    private val scale = 48_000 / encoder.sampleRate
    private val preSkip = encoder.lookahead * scale

    /** Encodes [pcm]; returns the pages it completed, empty while a frame is still filling. */
    fun push(pcm: ByteArray): ByteArray = synchronized(encoder) {
        val out = ByteArrayOutputStream()
        begin(out)
        val packets = ArrayList<ByteArray>()
        for (b in pcm) {
            val v = b.toInt() and 0xFF
            if (oddByte < 0) { oddByte = v; continue }
            frame[filled++] = ((v shl 8) or oddByte).toShort()
            oddByte = -1
            samplesIn++
            if (filled == frame.size) packets += encodeFrame()
        }
        if (packets.isNotEmpty()) page(out, packets, granule, 0)
        out.toByteArray()
    }

    /**
     * Pads and encodes what is left, past the encoder's lookahead, and writes the last page with
     * end of stream set; its granule trims the padding off again.
     */
    fun finish(): ByteArray = synchronized(encoder) {
        val out = ByteArrayOutputStream()
        begin(out)
        val end = preSkip + samplesIn * scale
        val packets = ArrayList<ByteArray>()
        do {
            frame.fill(0, filled)
            filled = frame.size
            packets += encodeFrame()
        } while (granule < end)
        page(out, packets, end, EOS)
        out.toByteArray()
    }

    private fun encodeFrame(): ByteArray {
        filled = 0
        granule += frame.size * scale
        return encoder.encode(frame)
    }

    private fun begin(out: ByteArrayOutputStream) {
        if (started) return
        started = true
        encoder.reset()
        val head = ByteArrayOutputStream().apply {
            write("OpusHead".toByteArray()); write(1); write(1)
            le(this, preSkip.toLong(), 2); le(this, encoder.sampleRate.toLong(), 4)
            le(this, 0, 2); write(0)  // no output gain, mapping family 0
        }
        page(out, listOf(head.toByteArray()), 0, BOS)
        val tags = ByteArrayOutputStream().apply {
            write("OpusTags".toByteArray())
            le(this, VENDOR.size.toLong(), 4); write(VENDOR); le(this, 0, 4)
        }
        page(out, listOf(tags.toByteArray()), 0, 0)
    }

    /** Writes [packets] as pages of at most 255 lacing values; only the last page gets [flags] EOS. */
    private fun page(out: ByteArrayOutputStream, packets: List<ByteArray>, granulePos: Long, flags: Int) {
        var i = 0
        while (i < packets.size) {
            val lacing = ByteArrayOutputStream()
            val body = ByteArrayOutputStream()
            var segments = 0
            while (i < packets.size && segments + packets[i].size / 255 + 1 <= 255) {
                val p = packets[i++]
                repeat(p.size / 255) { lacing.write(255) }
                lacing.write(p.size % 255)
                segments += p.size / 255 + 1
                body.write(p)
            }
            val last = i == packets.size
            // An earlier page of a split set ends before the packets still to come.
            val pos = if (last) granulePos else granule - (packets.size - i) * frame.size.toLong() * scale
            val page = ByteArrayOutputStream().apply {
                write("OggS".toByteArray()); write(0)
                write(if (last) flags else flags and EOS.inv())
                le(this, pos, 8); le(this, serial.toLong(), 4); le(this, (pageSeq++).toLong(), 4)
                le(this, 0, 4)  // CRC, filled in below
                write(segments); write(lacing.toByteArray()); write(body.toByteArray())
            }.toByteArray()
            val crc = crc(page)
            for (k in 0 until 4) page[22 + k] = (crc ushr (8 * k)).toByte()
            out.write(page)
        }
    }

    companion object {
        private const val BOS = 0x02
        private const val EOS = 0x04
        private val VENDOR = "elder-ime".toByteArray()

        private fun le(out: ByteArrayOutputStream, v: Long, bytes: Int) {
            for (k in 0 until bytes) out.write((v ushr (8 * k)).toInt() and 0xFF)
        }

        /** Ogg's CRC-32: polynomial 0x04C11DB7, not reflected, zero start, no final xor. */
        private val TABLE = IntArray(256) { n ->
            var r = n shl 24
            repeat(8) { r = if (r and Int.MIN_VALUE != 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
            r
        }

        private fun crc(data: ByteArray): Int {
            var c = 0
            for (b in data) c = (c shl 8) xor TABLE[((c ushr 24) xor (b.toInt() and 0xFF)) and 0xFF]
            return c
        }
    }
}
