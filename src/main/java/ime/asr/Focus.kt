package ime.asr

/**
 * Focus mode: keeps the near speaker and mutes the rest. The person holding the phone speaks
 * close to it, so their speech is much louder than a television or people across the room. The
 * filter learns the near speaker's level from the loudest recent speech and zeroes speech-like
 * stretches well below it. In [shadow] mode it only measures: the audio passes unchanged.
 */
class Focus {
    /** Measure without muting. */
    @Volatile var shadow = false

    /** True while the last frame was judged to be someone other than the near speaker (never in shadow). */
    @Volatile var muting = false
        private set

    @Volatile var mutedMs = 0
        private set
    @Volatile var heardMs = 0
        private set

    /** Mean amplitude of the near speaker, decaying slowly so a new level can take over. */
    private var nearLevel = 0.0

    /** Same format and length out as in: 16-bit mono PCM at 16 kHz. */
    fun filter(pcm: ByteArray): ByteArray {
        val level = meanAmplitude(pcm)
        val ms = pcm.size / BYTES_PER_MS
        nearLevel = maxOf(level, nearLevel * DECAY)
        val speech = level > SentenceEnd.QUIET_AMPLITUDE
        val far = speech && nearLevel >= NEAR_FLOOR && level < nearLevel * FAR_RATIO
        when {
            far -> mutedMs += ms
            speech -> heardMs += ms
        }
        muting = far && !shadow
        return if (muting) ByteArray(pcm.size) else pcm
    }

    /** A new capture: forget the level and the counts. */
    fun restart() {
        nearLevel = 0.0
        muting = false
        mutedMs = 0
        heardMs = 0
    }

    private fun meanAmplitude(pcm: ByteArray): Double {
        if (pcm.size < 2) return 0.0
        var sum = 0L
        var i = 0
        while (i + 1 < pcm.size) {
            sum += Math.abs(((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toInt())
            i += 2
        }
        return sum.toDouble() / (pcm.size / 2)
    }

    companion object {
        private const val BYTES_PER_MS = 32
        /** Near speech reaches at least this mean amplitude (about -30 dBFS). */
        private const val NEAR_FLOOR = 1_000.0
        /** Speech under a quarter of the near level (-12 dB) is someone farther away. */
        private const val FAR_RATIO = 0.25
        /** Per frame; with ~40 ms frames the near level halves in about 3 s. */
        private const val DECAY = 0.99
    }
}
