package ime.asr

/**
 * The most recent audio, kept for the length of a sentence, so that a reconnect can replay it.
 */
class SentenceTail(private val maxMs: Int = MAX_MS) {
    var sentMs = 0
        get() = synchronized(lock) { field }
        private set
    private val frames = ArrayDeque<Pair<Int, ByteArray>>()
    private val lock = Any()

    /** Records a frame the ASR stream carried, and how long it lasted. */
    fun sent(frame: ByteArray) = synchronized(lock) {
        // Empty frames are never stored.
        if (frame.isEmpty()) return@synchronized
        // Each frame is keyed by its start offset since the last restart.
        frames.addLast(sentMs to frame)
        sentMs += msOf(frame)
        // Drops frames that started over maxMs ago. The newest frame always stays, even if longer
        // than maxMs.
        while (frames.size > 1 && sentMs - frames.first().first > maxMs) frames.removeFirst()
    }

    /**
     * Everything from [sentenceEndMs] on, and nothing before it.
     */
    fun restart(sentenceEndMs: Int): List<ByteArray> = synchronized(lock) {
        // A frame that started before the sentence end is dropped even if it runs past it.
        // Returned frames are not kept, and offsets restart at 0.
        val keep = frames.filter { it.first >= sentenceEndMs }.map { it.second }
        frames.clear()
        sentMs = 0
        keep
    }

    /** Forgets everything, without starting a sentence. */
    fun reset() = synchronized(lock) { frames.clear(); sentMs = 0 }

    companion object {
        /** How much can be re-sent after a reconnect. */
        const val MAX_MS = 8000

        /** Duration of a frame, at the capture rate. */
        fun msOf(frame: ByteArray): Int = frame.size / 32
    }
}
