package ime.ui

/**
 * How the microphone key captures a spoken phrase: tap to start and stop, or
 * hold to talk.
 */
enum class TalkMode {
    TAP, HOLD;

    companion object {
        /**
         * TAP is a fixed default; `of` falls back to defaultFor instead. Names are matched without
         * trimming, and `chosen` tells a stored choice from that fallback.
         */
        val DEFAULT = TAP
        /** Tap for a tremor profile, hold otherwise. */
        fun defaultFor(tremor: Boolean): TalkMode = if (tremor) TAP else HOLD
        /** Mode by name, ignoring case; unknown or absent falls back to [defaultFor]. */
        fun of(name: String?, tremor: Boolean): TalkMode =
            entries.firstOrNull { it.name.equals(name, true) } ?: defaultFor(tremor)
        /** Whether [name] names a mode, ignoring case. */
        fun chosen(name: String?): Boolean = entries.any { it.name.equals(name, true) }
    }
}
