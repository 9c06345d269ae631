package ime.telemetry

/**
 * One entry in the learning-data log.
 *
 * String fields hold the user's own content (raw speech, committed text).
 * Numeric fields are counters and timings.
 *
 * [seq] and [t] are assigned by the writer, never the caller.
 */
data class Event(
    val t: Long,
    val seq: Long,
    val kind: Kind,
    val session: Long = 0,
    val utterance: Long = 0,
    val text: Map<Field, String> = emptyMap(),
    val nums: Map<String, Long> = emptyMap(),
) {
    /** One JSON object on a single line; text and nums are omitted when empty. */
    fun toJson(): String {
        val builder = StringBuilder()
        // The fields up to "u" are written before any free text, so the first "seq": and "s": in a
        // line are always these; EventLog finds them by plain substring search, and a quote
        // escaped inside text could otherwise match first.
        builder.append("{\"t\":").append(t)
        builder.append(",\"seq\":").append(seq)
        // Session and utterance are stored under the short keys "s" and "u"; EventLog reads the
        // session back by the key "s".
        builder.append(",\"kind\":\"").append(kind.name).append("\",\"s\":")
        builder.append(session)
        builder.append(",\"u\":").append(utterance)
        if (text.isNotEmpty()) {
            builder.append(",\"text\":{")
            text.entries.forEachIndexed { i, (key, value) ->
                if (i > 0) builder.append(',')
                // Field keys are enum names, which never need escaping; text values go through
                // appendQuoted.
                builder.append('"').append(key.name).append("\":")
                builder.appendQuoted(value)
            }
            builder.append('}')
        }
        if (nums.isNotEmpty()) {
            builder.append(",\"nums\":{")
            nums.entries.forEachIndexed { i, (key, value) ->
                if (i > 0) builder.append(',')
                // Numeric keys are quoted and escaped like any text, since this class does not
                // check their shape.
                builder.appendQuoted(key)
                // Values are bare JSON integers, never quoted.
                builder.append(':').append(value)
            }
            builder.append('}')
        }
        return builder.append('}').toString()
    }

    /** Writes [v] as a JSON string literal, escaping quotes, backslashes and control characters. */
    private fun StringBuilder.appendQuoted(v: String) {
        append('"').append(ime.asr.Json.esc(v)).append('"')
    }

    /**
     * Kind names are written verbatim as "kind", so renaming a constant changes what new lines
     * carry.
     */
    enum class Kind {
        /** One spoken utterance. */
        UTTERANCE,

        /** The user replaced what was shown — the correction itself. */
        CORRECTION,

        /** What was actually committed after any correction. */
        COMMIT,

        /** An adopted personal entry. */
        ADOPT,

        /** One dictation session from the ASR engine. */
        ASR,

        /** UI state change or tap. */
        UI,

        /** One A/B comparison of the phone's on-device recogniser against
         *  the cloud pass. [Field.OTHER] carries the phone's own transcript. */
        ASR_AB,

        /** The tidy prompt was trimmed at save time. */
        TIDY,

        /** Speech-processing performance: counts and millisecond timings,
         *  never the words spoken. */
        PERF,

        /** A frustration classifier's verdict on one utterance. */
        FRUSTRATION,

        /** How a conversation ended short of being answered. */
        DROPOFF,
    }

    /** Which piece of text an event carries. */
    enum class Field {
        /**
         * These names become the keys inside "text"; renaming one changes the stored key.
         */
        RAW,
        SHOWN,
        COMMITTED,
        WRONG,
        RIGHT,
        SENTENCE,
        ORIGINAL,
        RESULT,
        CONTROL,
        APP,
        OTHER,
    }

    /** Numbers attached to a [Kind.PERF] event. */
    object Perf {
        /** Spoken to shown. */
        const val TAP_TO_SHOWN = "tapToShownMs"

        /** Spoken to final text. */
        const val TAP_TO_TEXT = "tapToTextMs"

        /** Spoken to the first interim text. */
        const val FIRST_TEXT_MS = "firstTextMs"

        /** Sound to the first interim text. */
        const val TAP_TO_SOUND = "tapToSoundMs"

        /**
         * Every key here must match EventLog.KEY, or record drops it without notice.
         */
        const val RECOVERIES = "recoveries"
        const val RESTARTS = "restarts"
        const val SENTENCES = "sentences"

        const val SPEECH_MS = "speechMs"
        const val HANDSHAKE_MS = "handshakeMs"
        const val HEARD_MS = "heardMs"
        const val MUTED_MS = "mutedMs"
        const val AUDIO_DROPPED = "audioDropped"
        const val CHARS = "chars"
        const val CONFIGURED_MS = "configuredMs"
    }

    /** Why a conversation ended short of being answered. */
    object Dropoff {
        const val ABANDONED_CHARS = "abandonedChars"
        const val UNRESOLVED = "unresolved"
        /** Whole-conversation duration. */
        const val MS = "ms"
        const val CLEARED = "cleared"
    }

    /** Numbers attached to a [Kind.ASR_AB] comparison between the shown and the other transcript. */
    object AsrAb {
        const val SHOWN_PHONE = "shownPhone"
        const val OTHER_OK = "otherOk"
        /** Character error rate, per mille. */
        const val CER_PER_MILLE = "cer"
        const val SHOWN_MS = "shownMs"
        const val OTHER_MS = "otherMs"
        const val SHOWN_CHARS = "shownChars"
        const val OTHER_CHARS = "otherChars"
    }

    /** What a frustration classifier found in one utterance. */
    object Frustration {
        const val SCORE = "score"
        const val DEGREE = "degree"
        /** 1 when the utterance re-asks a recent turn. */
        const val REPEATED = "repeated"
        const val TONE = "tone"
        const val COMPLAINT = "complaint"
    }

    object Asr {
        const val SOCKET_STATE = "socketState"
        const val END_WINDOW = "endWindow"
        /**
         * Same string as Perf.HANDSHAKE_MS; the event kind tells the two apart.
         */
        const val HANDSHAKE_MS = "handshakeMs"
        const val MS_TO_FIRST_TEXT = "msToFirstText"
        const val CLOSE_CODE = "closeCode"
        const val WARM = "warm"
        const val CONFIG_BYTES = "configBytes"
    }
}
