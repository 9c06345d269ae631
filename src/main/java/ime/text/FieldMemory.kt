/*
 * Builds a per-field preference key, or null for blank packages, browsers and web fields; for
 * example package "a.b", id 0 and type 1 give "punct/a.b/-/1".
 */
package ime.text

import ime.intent.FieldPurpose

object FieldMemory {
    fun key(pkg: String?, fieldId: Int, inputType: Int, browser: Boolean, purpose: FieldPurpose): String? {
        if (pkg.isNullOrBlank() || browser || purpose == FieldPurpose.WEB) {
            return null
        }
        val field = if (fieldId != 0) fieldId.toString() else "-"
        return "$PREFIX$pkg/$field/$inputType"
    }
    const val PREFIX = "punct/"
}
