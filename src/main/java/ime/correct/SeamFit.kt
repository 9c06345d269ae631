package ime.correct

// Checks whether putting a candidate into a span of the sentence would make
// text repeat across either seam.
object SeamFit {
    fun fits(sentence: String, span: IntRange, candidate: String): Boolean {
        if (candidate.isEmpty()) return false
        // The span must be non-empty and lie inside the sentence.
        if (span.first < 0 || span.last >= sentence.length || span.first > span.last) return false

        val head = sentence.substring(0, span.first)
        val wasThere = sentence.substring(span.first, span.last + 1)
        val tail = sentence.substring(span.last + 1)

        return !createsRepeat(head, wasThere, candidate, tail)
    }

    // A repeat counts only if the candidate creates it and the original text did not.
    fun createsRepeat(head: String, was: String, candidate: String, tail: String): Boolean {
        // Example: candidate "明天" before tail "天气" overlaps on "天", giving "明天天气", so this is
        // true.
        val thrownIntoTail = swallows(candidate, tail) && !swallows(was, tail)
        val thrownIntoHead = swallows(head, candidate, anchorOnRight = true) && !swallows(head, was, anchorOnRight = true)
        return thrownIntoTail || thrownIntoHead
    }

    // True if a suffix of `left` equals a prefix of `right`, where the longest such
    // overlap is shorter than the whole string on the candidate's side.
    private fun swallows(left: String, right: String, anchorOnRight: Boolean = false): Boolean {
        val shortest = minOf(left.length, right.length)
        val cut =
            (shortest downTo 1).firstOrNull { n ->
                left.regionMatches(left.length - n, right, 0, n)
            }
        // An overlap covering the candidate's whole side does not count; "天" before "天气" is not a
        // repeat.
        return cut != null && cut < if (anchorOnRight) right.length else left.length
    }
}
