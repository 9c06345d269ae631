package ime.audio

/** Encodes fixed frames of 16-bit mono PCM into packets, one packet per frame. */
interface FrameEncoder {
    val sampleRate: Int

    /** Samples in one frame; [encode] takes exactly this many. */
    val frameSamples: Int

    /** Samples the encoder delays its output by, at [sampleRate]. */
    val lookahead: Int

    fun encode(frame: ShortArray): ByteArray

    /** Forgets the previous frames, for a new stream. */
    fun reset()
}
