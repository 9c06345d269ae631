/*
 * Finds the one edited span between two strings by trimming their common prefix and suffix. It can
 * then build a staged string that puts the removed old text just before the inserted new text.
 * stagedRemoved and stagedInserted locate those two parts inside the staged string.
 */
package ime.text

object TextDiff {

    data class Change(val removed: IntRange, val inserted: IntRange) {
        val at: Int get() = removed.first
        fun isInsertion() = removed.isEmpty() && !inserted.isEmpty()
        fun isDeletion() = !removed.isEmpty() && inserted.isEmpty()
        fun isReplacement() = !removed.isEmpty() && !inserted.isEmpty()
        val size: Int get() = maxOf(removed.count(), inserted.count())
    }

    fun of(old: String, new: String): Change? {
        // A non-null Change always has at least one non-empty range, because equal strings return
        // here.
        if (old == new) return null
        val lim = minOf(old.length, new.length)
        var p = 0
        while (p < lim && old[p] == new[p]) p++
        if (p > 0 && p < old.length && p < new.length &&
            old[p].isLowSurrogate() && new[p].isLowSurrogate()
        ) p--
        var s = 0
        // The suffix is bounded by what the prefix left, so the two never overlap; e.g. old "abc"
        // and new "abxbc" give p 2 and s 1, so removed is empty at 2 and inserted is 2 until 4.
        while (s < old.length - p && s < new.length - p &&
            old[old.length - 1 - s] == new[new.length - 1 - s]
        ) s++
        if (s > 0 && old.length - s < old.length && new.length - s < new.length &&
            old[old.length - s].isLowSurrogate() && new[new.length - s].isLowSurrogate()
        ) s--
        return Change(p until old.length - s, p until new.length - s)
    }

    /**
     * e.g. old "cat" and new "cut" yield "caut", with stagedRemoved 1 until 2 and stagedInserted 2
     * until 3.
     */
    fun stage(old: String, new: String, change: Change): String =
        new.substring(0, change.inserted.first) +
            old.substring(change.removed.first..change.removed.last) +
            new.substring(change.inserted.first)

    fun stagedRemoved(change: Change): IntRange {
        val b = change.inserted.first + change.removed.count()
        return change.inserted.first until b
    }

    fun stagedInserted(change: Change): IntRange {
        val b = change.inserted.first + change.removed.count()
        return b until b + change.inserted.count()
    }
}
