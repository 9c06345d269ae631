package ime.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder as Concentus

/** Opus voice encoding of 20 ms frames at 16 kHz, through the pure-Java Concentus codec. */
class OpusEncoder private constructor(private val codec: Concentus) : FrameEncoder {

    override val sampleRate = RATE
    override val frameSamples = RATE / 50
    override val lookahead: Int get() = codec.lookahead

    override fun encode(frame: ShortArray): ByteArray {
        val out = ByteArray(MAX_PACKET)
        val n = codec.encode(frame, 0, frameSamples, out, 0, out.size)
        return out.copyOf(n)
    }

    override fun reset() = codec.resetState()

    companion object {
        private const val RATE = 16_000
        /** Matches the bit rate the uplink announces for its corpus tag. */
        private const val BITRATE = 16_000
        private const val MAX_PACKET = 1275

        /** An encoder, or null when none can be made here; callers then send PCM. */
        fun ifAvailable(): FrameEncoder? = try {
            OpusEncoder(Concentus(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { bitrate = BITRATE })
        } catch (e: Exception) {
            null
        } catch (e: LinkageError) {
            null  // the codec's classes are missing from this build
        }
    }
}
