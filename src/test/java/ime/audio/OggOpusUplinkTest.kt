/*
 * Feeds a 440 Hz tone through OggOpusUplink in odd-sized chunks and parses the bytes with an
 * independent Ogg page reader. It checks header pages, flags, sequence numbers, the serial,
 * granule positions and CRCs. The packets are then decoded with the Concentus Opus decoder to
 * confirm sample counts and that the tone survives. The uplink keeps state between push calls: the
 * first push emits the header pages, later pushes emit only whole frames, and finish flushes the
 * rest and marks end of stream.
 */
package ime.audio

import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OggOpusUplinkTest {

    /** One page as an Ogg reader sees it, its CRC checked by the plain bitwise definition. */
    private class Page(val flags: Int, val granule: Long, val serial: Int, val seq: Int, val packets: List<ByteArray>)

    /**
     * Walks pages in turn: a 27-byte header, a lacing table whose length is at offset 26, then a
     * body whose length is the lacing sum. The CRC is recomputed with the CRC field (offsets 22 to
     * 25) zeroed, using polynomial 0x04C11DB7, MSB first, starting from zero.
     */
    private fun readPages(stream: ByteArray): List<Page> {
        val pages = ArrayList<Page>()
        var at = 0
        /**
         * Reads n bytes little-endian from offset from; for example, bytes 01 02 give 0x0201.
         */
        fun le(from: Int, n: Int) = (0 until n).fold(0L) { v, k -> v or ((stream[from + k].toLong() and 0xFF) shl (8 * k)) }
        while (at < stream.size) {
            assertEquals("OggS", String(stream, at, 4))
            assertEquals(0, stream[at + 4].toInt())
            val segments = stream[at + 26].toInt() and 0xFF
            val lacing = (0 until segments).map { stream[at + 27 + it].toInt() and 0xFF }
            val end = at + 27 + segments + lacing.sum()
            val page = stream.copyOfRange(at, end)
            val stored = le(at + 22, 4).toInt()
            for (k in 22..25) page[k] = 0
            var crc = 0
            for (b in page) {
                crc = crc xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            assertEquals("CRC of page ${pages.size}", crc, stored)
            val packets = ArrayList<ByteArray>()
            var body = at + 27 + segments
            val current = ByteArrayOutputStream()
            for (l in lacing) {
                current.write(stream, body, l); body += l
                // A lacing value under 255 ends a packet, while 255 means the packet continues in
                // the next segment.
                if (l < 255) { packets += current.toByteArray(); current.reset() }
            }
            assertEquals("no packet continues past a page", 0, current.size())
            // Header fields: flags at 5, an 8-byte granule at 6, the serial at 14 and the sequence
            // number at 18.
            pages += Page(stream[at + 5].toInt(), le(at + 6, 8), le(at + 14, 4).toInt(), le(at + 18, 4).toInt(), packets)
            at = end
        }
        return pages
    }

    @Test fun streamIsValidOggOpusWithGranulesAndEndOfStream() {
        val encoder = OpusEncoder.ifAvailable()!!
        // At 16 kHz a 20 ms frame is 320 samples, so 16,160 samples make 50 frames with 160
        // samples left over.
        val samples = 16_160  // 1.01 s: fifty frames and a half
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val s = (8000 * sin(2 * PI * 440 * i / 16_000)).toInt()
            pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
        }
        // Less than a frame: the first push gives only the two header pages, the next nothing.
        val idle = OggOpusUplink(encoder)
        assertEquals(2, readPages(idle.push(ByteArray(100))).size)
        assertEquals(0, idle.push(ByteArray(100)).size)

        val uplink = OggOpusUplink(encoder)
        val out = ByteArrayOutputStream()
        // Odd chunk sizes split samples across pushes.
        var at = 0
        while (at < pcm.size) {
            // 1283 is odd, so chunk ends fall mid-sample and the uplink must carry the stray byte
            // into the next push.
            val n = minOf(1283, pcm.size - at)
            out.write(uplink.push(pcm.copyOfRange(at, at + n))); at += n
        }
        out.write(uplink.finish())

        val pages = readPages(out.toByteArray())
        // 0x02 marks beginning of stream on the first page and 0x04 end of stream on the last; the
        // pages between carry no flags.
        assertEquals(0x02, pages.first().flags)
        assertEquals(0x04, pages.last().flags)
        assertTrue(pages.drop(1).dropLast(1).all { it.flags == 0 })
        assertEquals(pages.indices.toList(), pages.map { it.seq })
        assertEquals(1, pages.map { it.serial }.distinct().size)

        val head = pages[0].packets.single()
        assertEquals("OpusHead", String(head, 0, 8))
        // OpusHead version 1, and a channel count of one.
        assertEquals(1, head[8].toInt()); assertEquals(1, head[9].toInt())
        val preSkip = (head[10].toInt() and 0xFF) or ((head[11].toInt() and 0xFF) shl 8)
        // Pre-skip is counted at 48 kHz, so the test expects three times encoder.lookahead, the 16
        // kHz to 48 kHz ratio.
        assertEquals(encoder.lookahead * 3, preSkip)
        // The input sample rate, little-endian at offsets 12 and 13.
        assertEquals(16_000, (head[12].toInt() and 0xFF) or ((head[13].toInt() and 0xFF) shl 8))
        assertEquals("OpusTags", String(pages[1].packets.single(), 0, 8))
        assertEquals(0L, pages[1].granule)

        // Each audio page's granule counts the 48 kHz samples of the packets through it; the last
        // one trims the padding back to the input's end after the pre-skip.
        val decoder = OpusDecoder(48_000, 1)
        // Two seconds at 48 kHz mono, room for every padded packet.
        val decoded = ShortArray(48_000 * 2)
        var total = 0
        var packets = 0
        for (page in pages.drop(2)) {
            for (p in page.packets) {
                // Each packet decodes to 960 samples (20 ms at 48 kHz), written at offset total.
                total += decoder.decode(p, 0, p.size, decoded, total, 960, false); packets++
            }
            if (page !== pages.last()) assertEquals(packets * 960L, page.granule)
        }
        // The 16,160 input samples become 48,480 at 48 kHz, so the last granule is preSkip plus
        // 48,480, and the packets' 960-sample frames must cover at least that much.
        assertEquals(preSkip + samples * 3L, pages.last().granule)
        assertTrue(packets * 960 >= pages.last().granule)
        assertEquals(packets * 960, total)
        // The tone comes back: RMS of the decoded audio after the pre-skip.
        val body = decoded.copyOfRange(preSkip, preSkip + samples * 3)
        // A sine of amplitude 8000 has an RMS near 5657, so more than 3000 shows the tone came
        // back.
        val rms = sqrt(body.sumOf { it.toDouble() * it } / body.size)
        assertTrue("rms $rms", rms > 3000)
    }
}
