package ime.telemetry

import ime.context.InputTypeRouter.Surface
import ime.context.VoiceGuard

/**
 * The one way anything records. [consent] is checked first: when it is off
 * nothing is stored. [guard] supplies the learning permit for every event.
 */
class Telemetry(private val log: EventLog, private val guard: VoiceGuard, private val consent: () -> Boolean) {
    /**
     * Stays 0 until the first newUtterance(), and newSession() sets it back to 0.
     */
    @Volatile var utterance = 0L; private set
    @Volatile var surface: Surface = Surface.VOICE
    /** One voice stay. Starts at the last session id the log has persisted. */
    @Volatile var session = log.lastSession; private set
    @Volatile private var utteranceSurface = Surface.VOICE

    /**
     * Utterance numbers restart with each session, so only the (session, utterance) pair
     * identifies an utterance.
     */
    fun newSession() { session += 1; utterance = 0L }
    /**
     * Freezes the live surface for recordForUtterance and recordFor. Later changes to surface do
     * not reach this utterance's events.
     */
    fun newUtterance() { utterance += 1; utteranceSurface = surface }

    /**
     * Record with everything the context allows: utterance, session, surface.
     * Uses the surface frozen at the start of the utterance, so a mid-utterance
     * flip doesn't mis-classify a value captured at its start.
     */
    fun recordForUtterance(kind: Event.Kind, text: Map<Event.Field, String> = emptyMap(),
              nums: Map<String, Long> = emptyMap()) {
        // Consent is checked before the guard is asked for a permit, so with consent off the guard
        // is never consulted.
        if (!consent()) return
        log.record(kind, guard.learningPermit(), utteranceSurface, text, nums, session = session, utterance = utterance)
    }

    /**
     * As [recordForUtterance] but with an explicit [session] and [utterance] for
     * callers that captured them at a known moment.
     */
    fun recordFor(session: Long, utterance: Long, kind: Event.Kind,
              text: Map<Event.Field, String> = emptyMap(),
              nums: Map<String, Long> = emptyMap()) {
        if (!consent()) return
        // The session and utterance parameters shadow the properties, so the caller's values are
        // logged. The surface is still the one frozen by the last newUtterance().
        log.record(kind, guard.learningPermit(), utteranceSurface, text, nums, session = session, utterance = utterance)
    }

    fun record(kind: Event.Kind, text: Map<Event.Field, String> = emptyMap(),
              nums: Map<String, Long> = emptyMap()) {
        if (!consent()) return
        // Unlike the two calls above, this uses the live surface at the moment of recording.
        log.record(kind, guard.learningPermit(), surface, text, nums, session = session, utterance = utterance)
    }

    /** The user reached for the screen, e.g. struck a word by hand; a UI event. */
    fun finger() = record(Event.Kind.UI, nums = mapOf("finger" to 1L))

    /**
     * One frustration reading, raw and interpreted, recorded always; there is
     * no score threshold here.
     */
    fun frustration(phone: Boolean = false, tone: Boolean = false, complaint: Boolean = false,
                    repeated: Int = 0, score: Double = 0.0,
                    degree: String? = null, about: String = "") =
        record(Event.Kind.FRUSTRATION,
            text = if (about.isBlank()) emptyMap() else mapOf(Event.Field.SENTENCE to about),
            nums = mapOf("phone" to (if (phone) 1L else 0L), "tone" to (if (tone) 1L else 0L),
                    "complaint" to (if (complaint) 1L else 0L), "repeated" to repeated.toLong(),
                    "score" to (score * 1000).toLong(),
                    "degree" to when (degree?.lowercase()) { "normal" -> 1L; "strong" -> 2L; "weak" -> 0L; else -> -1L }))

    /**
     * What was abandoned unfixed: unresolved spans, leftover text, or text
     * cleared unsent. Nothing is recorded when there was nothing to abandon.
     */
    fun dropoff(unresolvedSpans: Int, abandonedText: String, cleared: Boolean, ms: Long) {
        // A call that carries only a duration records nothing.
        if (unresolvedSpans == 0 && abandonedText.isBlank() && !cleared) return
        record(Event.Kind.DROPOFF,
            text = if (abandonedText.isBlank()) emptyMap() else mapOf(Event.Field.COMMITTED to abandonedText),
            nums = mapOf("unresolved" to unresolvedSpans.toLong(), "abandonedChars" to abandonedText.length.toLong(),
                    "cleared" to (if (cleared) 1L else 0L), "ms" to ms))
    }
}
