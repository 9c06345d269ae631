package ime.asr

import java.io.ByteArrayOutputStream

/**
 * One utterance over the wire. Input is always `pcm` (16 kHz mono s16le, no
 * header); providers that need a file format can wrap it with [pcmToWav].
 */
interface AsrClient {
    val name: String
    fun transcribe(pcm: ByteArray, bias: BiasContext?): AsrResult
}

/** Wrap raw 16 kHz mono s16le PCM in a 44-byte WAV header. */
fun pcmToWav(pcm: ByteArray, rate: Int = 16_000): ByteArray {
    val out = ByteArrayOutputStream()
    fun i32(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff); out.write(v shr 16 and 0xff); out.write(v shr 24 and 0xff) }
    fun i16(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
    val byteRate = rate * 2
    // The RIFF size counts every byte after this field: 36 header bytes plus the data. For
    // example, 32000 PCM bytes gives 32036.
    out.write("RIFF".toByteArray()); i32(pcm.size + 36); out.write("WAVE".toByteArray())
    out.write("fmt ".toByteArray()); i32(16); i16(1); i16(1)
    // The byte rate is the sample rate times 2, for one 16-bit channel. Block align is 2 and there
    // are 16 bits per sample.
    i32(rate); i32(byteRate); i16(2); i16(16)
    out.write("data".toByteArray()); i32(pcm.size); out.write(pcm)
    return out.toByteArray()
}
