package ime.telemetry

/** Telemetry envelope: builds batch bodies from sanitized context and parses
 *  collector responses. */
object Envelope {
    const val VERSION = 2

    /** Context a report carries. Every string value is sanitized before it is
     *  written. */
    data class Context(
        val profile: String,
        val talk: String,
        val punctuation: Boolean,
        val marks: Int = if (punctuation) 1 else 0,
        val os: Int,
        val model: String,
        val locale: String,
        val screenWidthDp: Int,
        val direct: Boolean = false,
        val readback: Boolean = false,
        val fuzzy: String = "",
        val arm: String = "",
        val pack: Boolean =
            false,
        val mic: Int = 0,
        val focus: Boolean =
            false,
        val ramMb: Int = 0) {
        fun toJson(): String = buildString {
            // Every string goes through safe, which cuts it to 64 characters and then keeps only
            // letters, digits and "-_. +", so no escaping is needed.
            append("{\"profile\":\"").append(safe(profile)).append("\",")
            append("\"talk\":\"").append(safe(talk)).append("\",")
            append("\"punct\":").append(if (punctuation) 1 else 0).append(",")
            // marks defaults from punctuation but may be set to a different value.
            append("\"marks\":").append(marks).append(",")
            append("\"os\":").append(os).append(",")
            append("\"model\":\"").append(safe(model)).append("\",")
            append("\"locale\":\"").append(safe(locale)).append("\",")
            append("\"sw\":").append(screenWidthDp).append(",")
            append("\"direct\":").append(if (direct) 1 else 0).append(",")
            append("\"readback\":").append(if (readback) 1 else 0).append(",")
            append("\"fuzzy\":\"").append(safe(fuzzy)).append("\",")
            append("\"arm\":\"").append(safe(arm)).append("\",")
            append("\"pack\":").append(if (pack) 1 else 0).append(",")
            append("\"mic\":").append(mic).append(",")
            append("\"focus\":").append(if (focus) 1 else 0).append(",")
            append("\"ram\":").append(ramMb)
            append('}')
        }
    }

    /** Batch body JSON. String values are sanitized; [events] are appended
     *  verbatim. */
    fun body(
        install: String,
        from: Long,
        events: List<String>,
        deviceClockMs: Long,
        dropped: Long,
        app: String,
        ctx: Context,
        user: String = "",
        userKind: String = "device"
    ): String = buildString {
        append("{\"v\":").append(VERSION)
        append(",\"install\":\"").append(safe(install)).append("\"")
        append(",\"user\":\"").append(safe(user)).append("\"")
        append(",\"user_kind\":\"").append(safe(userKind)).append("\"")
        append(",\"app\":\"").append(safe(app)).append("\"")
        append(",\"ctx\":").append(ctx.toJson())
        append(",\"clock\":").append(deviceClockMs)
        append(",\"from\":").append(from)
        append(",\"dropped\":").append(dropped)
        append(",\"events\":[")
        events.forEachIndexed { i, e ->
            if (i > 0) append(',')
            // Events are neither sanitized nor checked, so one malformed event makes the whole
            // body invalid JSON.
            append(e) // each event is already a JSON object
        }
        append("]}")
    }

    /** Parse the collector ack ("{"ack":N}"); null when the response is not one. */
    fun ackOf(response: String?): Long? = longOf(response, "ack")

    /** Minimal JSON number extractor: the integer after [key], or null. */
    fun longOf(response: String?, key: String): Long? {
        if (response == null) return null
        // The first occurrence of the quoted key wins, wherever it appears in the text.
        val k = response.indexOf("\"$key\"")
        if (k < 0) return null
        val colon = response.indexOf(':', k)
        if (colon < 0) return null
        var i = colon + 1
        while (i < response.length && response[i].isWhitespace()) i++
        val s = i
        // A minus sign counts only as the first character, so "-12" gives -12, "1.5" gives 1, and
        // a quoted or empty value gives null.
        while (i < response.length && (response[i].isDigit() || i == s && response[i] == '-')) i++
        return response.substring(s, i).toLongOrNull()
    }

    /** Accept only HTTPS URLs with a host and no spaces. */
    fun usableEndpoint(url: String?): Boolean {
        val endpoint = url?.trim().orEmpty()
        if (!endpoint.startsWith("https://")) return false
        val hostAndPath = endpoint.removePrefix("https://")
        return hostAndPath.isNotBlank() && !hostAndPath.startsWith("/") && ' ' !in endpoint
    }

    /** Strip a value down to the JSON-string-safe shape we emit unescaped. */
    private fun safe(v: String): String =
        v.take(64).filter { it.isLetterOrDigit() || it in "-_. +" }.trim()
}
