package ime.correct

/**
 * Tones, and how far apart two of them sound.
 *
 * Numbering: 1 level, 2 rising, 3 dipping, 4 falling, 5 neutral, 0 unknown.
 */
object Tones {

    /** The number of the neutral tone. */
    const val NEUTRAL = 5

    /**
     * How far apart two tones sound, from 0.0 (the same) to 1.0.
     *
     * A missing tone (0) on either side is treated as no information rather
     * than as a certain mismatch.
     */
    fun distance(a: Int, b: Int): Double {
        // An unknown tone matches anything, so missing table entries never add distance.
        if (a == 0 || b == 0) return 0.0
        if (a == b) return 0.0
        // A neutral tone on either side is only a partial mismatch.
        if (a == NEUTRAL || b == NEUTRAL) return 0.5
        // Rising and dipping are easily confused.
        if (setOf(a, b) == setOf(2, 3)) return 0.5
        // Dipping and falling likewise.
        if (setOf(a, b) == setOf(3, 4)) return 0.5
        // 1 against 2, 3 or 4, and 2 against 4, are full mismatches. Argument order does not
        // matter.
        return 1.0
    }

    /**
     * The tone actually pronounced at this position: a dipping tone before
     * another dipping tone is spoken as rising. Positions outside the list
     * count as 0.
     */
    fun spoken(tones: List<Int>, at: Int): Int {
        val own = tones.getOrElse(at) { 0 }
        val next = tones.getOrElse(at + 1) { 0 }
        // Only the next tone is checked. For [3,3,3], positions 0 and 1 give 2 and position 2
        // stays 3.
        return if (own == 3 && next == 3) 2 else own
    }

    /** Distance between the tone spoken at [at] in a word and a candidate tone. */
    fun distanceInWord(
        tones: List<Int>,
        at: Int,
        candidate: Int,
    ): Double = distance(spoken(tones, at), candidate)
}
