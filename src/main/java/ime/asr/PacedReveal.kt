package ime.asr

/**
 * Reveals streaming recognition text gradually, character by character, instead of
 * in the bursts the server delivers it in.
 */
class PacedReveal(
    /** Reveal speed, milliseconds per character. */
    private val stepMs: Long = STEP_MS,
    /** Never trail the decoder by more than this, whatever the speed. */
    private val catchUpMs: Long = CATCH_UP_MS,
    /** How long a shrink must persist before it is believed. See [tick]. */
    private val shrinkHoldMs: Long = SHRINK_HOLD_MS,
) {
    /**
     * Index into full before which text is shown at once. Only the part after it, the tail, is
     * paced.
     */
    private var from = 0
    private var full = ""
    /**
     * The revealed part of the tail. It is not always a prefix of tail(), because the target can
     * change under it. tick() reconciles the two.
     */
    private var tailShown = ""
    private var lastAt = 0L

    /** How long a suddenly-shorter target must persist before we believe it. */
    private var shrinkSince = 0L

    /** What the field should carry right now. */
    val shown: String get() = full.substring(0, from.coerceIn(0, full.length)) + tailShown

    /** Everything has been revealed. */
    val caughtUp: Boolean get() = tailShown == tail()

    private fun tail(): String = full.substring(from.coerceIn(0, full.length))

    /**
     * Sets the text to reveal: [full], with everything before [from] shown at once.
     * When [from] moves forward the already-shown tail is trimmed by the same amount;
     * when it moves back the tail is revealed again from the start.
     */
    fun target(full: String, from: Int, now: Long) {
        val cut = from.coerceIn(0, full.length)
        val rewrote = cut != this.from
        if (cut > this.from) {
            // The tail start moved forward, so the same number of characters leave the front of
            // what was revealed. For example, from 3 to 5 turns "abcd" into "cd".
            tailShown = tailShown.substring((cut - this.from).coerceAtMost(tailShown.length))
        } else if (cut < this.from) {
            tailShown = ""
        }
        this.from = cut
        this.full = full
        // On a rewrite, a reveal longer than the new tail is clipped at once. An unmoved cut whose
        // tail shrank instead waits out shrinkHoldMs in tick().
        if (rewrote && tailShown.length > tail().length) tailShown = tail()
        // Seeds the clock on the first target. Otherwise the first tick would measure time since
        // zero and reveal the whole tail at once.
        if (lastAt == 0L) lastAt = now
    }

    /** Show everything at once. */
    fun snap() {
        tailShown = tail()
        shrinkSince = 0L
    }

    /** Forget all state. Used when a new utterance replaces the field. */
    fun reset() {
        from = 0; full = ""; tailShown = ""; lastAt = 0; shrinkSince = 0
    }

    /**
     * Advances the reveal. Returns true when [shown] changed.
     *
     * Each character takes at most [stepMs], less when far behind so the reveal
     * trails by no more than [catchUpMs]; more than [BURST] characters behind it
     * shows everything at once.
     */
    fun tick(now: Long): Boolean {
        val tail = tail()
        if (tailShown == tail) {
            lastAt = now
            shrinkSince = 0
            return false
        }
        // Common prefix check (cheap, designed to fix small edits).
        if (tail.length >= tailShown.length) {
            shrinkSince = 0
            val prefix = tail.substring(0, tailShown.length)
            val changed = prefix != tailShown
            // Same length, new characters. The reveal keeps its count but follows the corrected
            // text.
            if (changed) tailShown = prefix
            if (tailShown.length == tail.length) { lastAt = now; return changed }
            val behind = tail.length - tailShown.length
            if (behind > BURST) { snap(); lastAt = now; return true }
            // For example, 20 behind gives 220/20 = 11 ms per char. 5 behind gives 44, capped at
            // 28. The floor of 1 keeps the divisor below positive.
            val perChar = minOf(stepMs, (catchUpMs / behind.coerceAtLeast(1)).coerceAtLeast(1))
            // For example, 60 ms elapsed at 28 ms per char makes 2 characters due.
            val due = ((now - lastAt) / perChar).toInt()
            // lastAt is left as is, so elapsed time builds up until a whole character is due.
            if (due <= 0) return changed
            lastAt = now
            tailShown = tail.substring(0, (tailShown.length + due).coerceAtMost(tail.length))
            trimSurrogate(tail)
            return true
        }

        // Shorter tail: wait for a moment to settle (avoid oscillation), then jump.
        if (shrinkSince == 0L) { shrinkSince = now; return false }
        if (now - shrinkSince < shrinkHoldMs) return false
        tailShown = tail
        shrinkSince = 0
        lastAt = now
        return true
    }

    /** Don't leave a dangling high surrogate: take its low half along. */
    private fun trimSurrogate(target: String) {
        // Revealing one char past a high surrogate finishes the pair when the target has its low
        // half.
        if (tailShown.isNotEmpty() && tailShown.last().isHighSurrogate()
            && tailShown.length < target.length
        ) tailShown = target.substring(0, tailShown.length + 1)
    }

    companion object {
        const val STEP_MS = 28L
        const val CATCH_UP_MS = 220L
        const val SHRINK_HOLD_MS = 300L

        /** Far enough behind that character pacing is the wrong unit. */
        const val BURST = 24
    }
}
