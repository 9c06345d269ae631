/*
 * Names the keys of the elder_text preferences, which the settings screen writes and the service,
 * consent screen and telemetry context read.
 */
package ime.app

/** Keys of the elder_text preferences file. */
object TextPrefs {
    const val FILE = "elder_text"
    const val DISCLOSURE_ACCEPTED = "disclosure_accepted_v1"
    const val DISCLOSURE_ANSWERED = "disclosure_answered_v1"
    const val PROFILE = "profile"
    const val THEME = "theme"
    const val TYPE_SCALE = "type_scale"
    const val AUTO_PUNCTUATION = "auto_punctuation"
    const val DIRECT_OUTPUT = "direct_output"
    const val DROP_FINAL_MARK = "drop_final_mark"
    const val MARKS_AS_SPACES = "marks_as_spaces"
    const val SEED_TERMS = "seed_terms"
    const val FUZZY_PINYIN = "fuzzy_pinyin"
    const val READ_BACK = "read_back"
    const val TALK_MODE = "talk_mode"
    const val COLLECT_AUDIO = "collect_audio"
    const val FOCUS_MODE = "focus_mode"
    /**
     * Stored for fuzzy pinyin when every rule is off, so an absent key can still mean the
     * defaults.
     */
    const val FUZZY_NONE = "__none__"
}
