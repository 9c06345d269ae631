package ime.context

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Authorisation gate for dictation: recogniser authority while a session
 * is live, and personalised-learning authority unless the field opts out.
 *
 * Permits re-check the gate on every use, so a permit cannot outlive
 * revocation. Revocation listeners fire whenever either authority is
 * withdrawn.
 */
public class VoiceGuard {

    /**
     * Copy-on-write means a listener added during notification does not disturb the loop already
     * running.
     */
    private val onRevoke = CopyOnWriteArrayList<() -> Unit>()

    /** Subscribe to authority dropping. */
    public fun onRevoke(action: () -> Unit) { onRevoke.add(action) }

    /**
     * Grant recogniser authority because a session went live, and start
     * personalised learning iff the field's EditorInfo does not carry
     * IME_FLAG_NO_PERSONALIZED_LEARNING.
     */
    public fun enter(micAllowed: Boolean, imeOptions: Int) =
        set(micAllowed, micAllowed && (imeOptions and IME_FLAG_NO_PERSONALIZED_LEARNING) == 0)

    /** Withdraw recogniser and learning authority because the session ended. */
    public fun leave() = set(false, false)

    // Notifies only when an authority goes from granted to withdrawn.
    private fun set(recogniser: Boolean, learning: Boolean) {
        // Computed before the fields change. Re-entering with the same grants, or calling leave
        // twice, notifies nobody.
        val falling = (this.recogniser && !recogniser) || (this.learning && !learning)
        this.recogniser = recogniser
        this.learning = learning
        // Listeners run on the calling thread after both fields are updated, so a permit checked
        // inside a listener already reads invalid.
        if (falling) onRevoke.forEach { it() }
    }

    /** Mint a holder permit iff currently authorised, else null. */
    public fun permit(): MicPermit? = if (recogniser) MicPermit { recogniser } else null

    /** The learning hold, iff personalised learning is permitted. */
    public fun learningPermit(): LearningPermit? = if (learning) LearningPermit { learning } else null

    public val recogniserAllowed: Boolean get() = recogniser

    @Volatile private var recogniser: Boolean = false
    @Volatile private var learning: Boolean = false

    /**
     * A gated holder. [valid] re-evaluates the authority predicate on
     * every call, so a permit minted mid-session cannot outlive
     * revocation.
     */
    public sealed class Permit(private val stillHolds: () -> Boolean) {
        public val valid: Boolean get() = stillHolds()
    }

    public class MicPermit(
        holds: () -> Boolean,
    ) : Permit(holds)

    public class LearningPermit(
        holds: () -> Boolean,
    ) : Permit(holds)

    public companion object {
        public const val IME_FLAG_NO_PERSONALIZED_LEARNING: Int = 0x1000000
    }
}
