package ime.asr

/**
 * Audio holding for the streaming clients: audio offered before the server is
 * ready is buffered here, bounded to [MAX_HELD_MS], and drained only on
 * open, oldest first. Nothing is released while closed.
 */
class AudioGate(private val maxBytes: Int = MAX_HELD_BYTES) {
    private val held = ArrayDeque<ByteArray>()
    private var bytes = 0
    private var open = false
    var dropped = 0
        private set

    /**
     * A frame arriving now: returned for immediate send when open, otherwise
     * held (oldest dropped past the bound) and null is returned.
     */
    fun offer(frame: ByteArray): ByteArray? {
        synchronized(held) {
            if (open) return frame
            // Oldest frames are dropped until the new one fits. A single frame larger than
            // maxBytes is still held once the queue is empty. dropped counts frames, not bytes.
            while (bytes + frame.size > maxBytes && held.isNotEmpty()) {
                bytes -= held.removeFirst().size
                dropped++
            }
            held.addLast(frame)
            bytes += frame.size
            return null
        }
    }

    /** Mark the server ready and take the held frames, oldest first. */
    fun open(): List<ByteArray> {
        synchronized(held) {
            open = true
            // Copied before clearing, so the caller keeps the frames after the lock is released.
            val snapshot = held.toList()
            held.clear()
            bytes = 0
            return snapshot
        }
    }

    /** Session end: forget everything. */
    fun close() {
        synchronized(held) {
            open = false
            held.clear()
            bytes = 0
        }
    }

    /**
     * Connection lost mid-utterance: keep the held frames so the reconnect
     * replays the whole hold, then the live tail.
     */
    fun hold() {
        // Unlike close, held frames survive here. Later offers add to them under the same byte
        // bound.
        synchronized(held) { open = false }
    }

    val isOpen get() = synchronized(held) { open }
    val heldCount get() = synchronized(held) { held.size }

    companion object {
        const val BYTES_PER_SECOND = 16_000 * 2 // 16 kHz mono s16le
        const val MAX_HELD_MS = 15_000
        /**
         * 32000 × 15000 / 1000 = 480000 bytes.
         */
        const val MAX_HELD_BYTES = BYTES_PER_SECOND * MAX_HELD_MS / 1000
    }
}
