package ime.context

import ime.asr.Json

/**
 * Composes the `loc_info` JSON fragment carrying a city name.
 *
 * No field besides `city_name` is ever emitted; the caller supplies the
 * city string and this only carries it, trimmed and escaped.
 */
public object Place {

    /**
     * The `loc_info` fragment as a JSON object, or null when no usable
     * city is given.
     */
    public fun locInfo(city: String?): String? {
        // A city made only of whitespace counts as missing, so null is returned rather than an
        // empty city_name.
        val trimmed = city?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return """{"loc_info":{"city_name":"${Json.esc(trimmed)}"}}"""
    }

    /**
     * The bare `"loc_info": {...}` member (no enclosing braces) for
     * embedding into another JSON object, or null when no usable city
     * is given.
     */
    public fun locInfoField(city: String?): String? {
        val trimmed = city?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Same content as locInfo without the outer braces, so the caller supplies the enclosing
        // object and any separating comma.
        return """"loc_info":{"city_name":"${Json.esc(trimmed)}"}"""
    }
}
