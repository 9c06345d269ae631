/*
 * Decides whether a field gets automatic punctuation: an explicit override always wins, and
 * otherwise the user setting applies only to message fields.
 */
package ime.text

import ime.intent.FieldPurpose

object PunctuationPolicy {

    fun fieldDefault(purpose: FieldPurpose): Boolean = when (purpose) {
        FieldPurpose.MESSAGE -> true
        FieldPurpose.PASSWORD, FieldPurpose.WEB, FieldPurpose.PLACE, FieldPurpose.PHONE,
        FieldPurpose.NUMBER, FieldPurpose.EMAIL, FieldPurpose.STOCK -> false
    }

    fun decide(setting: Boolean, purpose: FieldPurpose, override: Boolean?): Boolean {
        if (override != null) return override
        return setting && fieldDefault(purpose)
    }

    fun mode(
        setting: Boolean,
        spaces: Boolean,
        purpose: FieldPurpose,
        override: MarkMode?,
    ): MarkMode {
        if (override != null) return override
        // Marks need both the setting on and a message field, and spaces are the fallback when
        // marks are off.
        if (setting && fieldDefault(purpose)) return MarkMode.MARKS
        if (spaces) return MarkMode.SPACES
        return MarkMode.NONE
    }
}
