package ime.app

import ime.context.InputTypeRouter
import ime.context.VoiceGuard
import ime.telemetry.Event
import ime.telemetry.EventLog
import java.util.Locale

/**
 * Recording seam in front of the [EventLog]. Everything the log stores goes through [record],
 * which stamps each row with the [VoiceGuard] learning permit, the current surface and the
 * session/utterance counters owned here.
 */
class Telemetry(private val log: EventLog, private val guard: VoiceGuard) {

    @Volatile
    var surface: InputTypeRouter.Surface = InputTypeRouter.Surface.VOICE

    @Volatile
    var session: Long = log.lastSession
        private set

    @Volatile
    var utterance: Long = 0L
        private set

    /** Starts a new session and resets the utterance counter. */
    fun newSession() {
        session += 1
        utterance = 0L
    }

    /** Advances the utterance counter; rows recorded until the next call share it. */
    fun newUtterance() {
        utterance += 1
    }

    fun record(
        kind: Event.Kind,
        text: Map<Event.Field, String> = emptyMap(),
        nums: Map<String, Long> = emptyMap(),
    ) {
        // The learning permit and surface are read at this moment, not when the event happened.
        log.record(kind, guard.learningPermit(), surface, text, nums, session, utterance)
    }

    fun frustration(
        tone: Boolean = false, complaint: Boolean = false, repeated: Int = 0, score: Double = 0.0,
        degree: String? = null, about: String = "",
    ) {
        record(
            Event.Kind.FRUSTRATION,
            if (about.isBlank()) emptyMap() else mapOf(Event.Field.SENTENCE to about),
            buildMap {
                put("tone", if (tone) 1L else 0L)
                put("complaint", if (complaint) 1L else 0L)
                put("repeated", repeated.toLong())
                // Stored as thousandths and truncated toward zero, so 0.8765 becomes 876.
                put("score", (score * 1000).toLong())
                put(
                    "degree", when (degree?.lowercase(Locale.ROOT)) {
                        "weak" -> 0L; "normal" -> 1L; "strong" -> 2L; else -> -1L
                    },
                )
            },
        )
    }

    /**
     * An utterance ended without a result. Nothing is recorded unless spans were left
     * unresolved, text was abandoned or the text was cleared.
     */
    fun dropoff(unresolvedSpans: Int, abandonedText: String, cleared: Boolean, ms: Long) {
        // Calls with nothing unresolved, no abandoned text and no clear write no row.
        if (unresolvedSpans == 0 && abandonedText.isBlank() && !cleared) return
        record(
            Event.Kind.DROPOFF,
            if (abandonedText.isBlank()) emptyMap()
            else mapOf(Event.Field.COMMITTED to abandonedText),
            mapOf(
                "unresolved" to unresolvedSpans.toLong(),
                "abandonedChars" to abandonedText.length.toLong(),
                "cleared" to if (cleared) 1L else 0L,
                "ms" to ms,
            ),
        )
    }
}
