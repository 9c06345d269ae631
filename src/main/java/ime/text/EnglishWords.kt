/*
 * Looks words up in two bundled sorted word lists, each read lazily as raw bytes and left empty
 * when the resource is missing. A query is turned into a lowercase ASCII key, and a binary search
 * over the bytes then compares it with the line around each midpoint.
 */
package ime.text

object EnglishWords {
    private val bytes: ByteArray by lazy {
        EnglishWords::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes() } ?: ByteArray(0)
    }
    private val nameBytes: ByteArray by lazy {
        EnglishWords::class.java.getResourceAsStream(NAMES)?.use { it.readBytes() } ?: ByteArray(0)
    }
    fun isAvailable(): Boolean { return bytes.isNotEmpty() }
    fun contains(word: String): Boolean {
        val needle = key(word, MIN_LEN) ?: return false
        return search(bytes, needle)
    }
    fun isName(word: String): Boolean {
        val needle = key(word, NAME_MIN_LEN) ?: return false
        return search(nameBytes, needle)
    }
    /**
     * Returns null, so the lookup answers false, for lengths outside minLen..9 or for any
     * character that is not an ASCII letter; for example "Dogs" gives the bytes of "dogs" and
     * "don't" gives null.
     */
    private fun key(word: String, minLen: Int): ByteArray? {
        if (word.length !in minLen until 10) { return null}
        return ByteArray(word.length) { i ->
            val c = word[i].code
            when (c) {
                in 65..90 -> (c + 32).toByte()
                in 97..122 -> c.toByte()
                else -> return null
            }
        }
    }
    // Binary search over a sorted, newline-separated word list.
    private fun search(b: ByteArray, key: ByteArray): Boolean {
        if (b.isEmpty()) { return false}
        // low is only ever 0 or one past a newline, so it always marks a line start, and the
        // backward scan from mid stops there; high is the array end or a line start.
        var low = 0
        var high = b.size
        while (low < high) {
            val mid = (low + high) ushr 1
            var start = mid
            while (start > low && b[start - 1] != NEWLINE) { start--}
            var end = start
            while (end < b.size && b[end] != NEWLINE) { end++ }
            when (compare(b, start, end, key)) {
                0 -> return true
                else -> if(compare(b, start, end, key) < 0){
                    low = end + 1
                    if (low >= high) { return false }
                } else {
                    if (start <= low) { return false }
                    high = start
                }
            }
            if (mid == start && low == start) {
                return (compare(b, start, end, key) == 0)
            }
        }
        return false
    }
    /**
     * The list's capitals are folded to lowercase first; when one is a prefix of the other the
     * shorter sorts first, so "do" comes before "dog".
     */
    private fun compare(b: ByteArray, start: Int, end: Int, key: ByteArray): Int {
        val len = end - start
        val n = minOf(len, key.size)
        for (i in 0 until n) {
            var a = b[start + i].toInt() and BYTE_MASK
            if (a in 65..90) a += 32
            val diff = a - (key[i].toInt() and BYTE_MASK)
            if (diff != 0) { return diff}
        }
        return len - key.size
    }
    private const val RESOURCE = "/ime/text/english.txt"
    private const val NAMES = "/ime/text/names.txt"
    private const val BYTE_MASK = 0xFF
    private const val NEWLINE = '\n'.code.toByte()
    /**
     * Words need at least four letters and names at least two; key accepts at most nine for both.
     */
    const val MIN_LEN = 4
    const val NAME_MIN_LEN = 2
    const val MAX_LEN = 9
}
