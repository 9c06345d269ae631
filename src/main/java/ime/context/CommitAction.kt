package ime.context

/**
 * Decides which editor action committing a dictation span should
 * perform, from the action the field declared in its imeOptions.
 *
 *   - FLAG_NO_ENTER_ACTION wins: no action is performed.
 *   - otherwise ACTION_SEARCH / SEND / GO / NEXT perform that action.
 *   - ACTION_DONE, unspecified, or an unknown value perform nothing.
 */
public object CommitAction {

    /**
     * The registered action. [DONE] is the catch-all for done,
     * unspecified, and unknown values.
     */
    public enum class Kind { DONE, GO, SEARCH, SEND, NEXT }

    public const val FLAG_NO_ENTER_ACTION: Int = 0x40000000

    public const val MASK_ACTION: Int = 0xFF

    public const val ACTION_GO: Int = 2
    public const val ACTION_SEARCH: Int = 3
    public const val ACTION_SEND: Int = 4
    public const val ACTION_NEXT: Int = 5
    public const val ACTION_DONE: Int = 6

    /** The action a field registered for Enter, from its imeOptions. */
    public fun of(imeOptions: Int): Kind {
        // Checked before the action bits, so a field declaring SEND with this flag still gets DONE
        // and sends nothing.
        if (imeOptions and FLAG_NO_ENTER_ACTION != 0) return Kind.DONE
        return when (imeOptions and MASK_ACTION) {
            ACTION_SEARCH -> Kind.SEARCH
            ACTION_SEND -> Kind.SEND
            ACTION_GO -> Kind.GO
            ACTION_NEXT -> Kind.NEXT
            // Listed for clarity only. Any other masked value, including 0 and 1, also falls
            // through to DONE.
            ACTION_DONE -> Kind.DONE
            else -> Kind.DONE
        }
    }

    /** Whether committing a span of @param kind should send an action. */
    public fun performs(kind: Kind): Boolean = kind != Kind.DONE
}
