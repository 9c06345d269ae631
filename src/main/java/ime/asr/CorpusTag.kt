package ime.asr

/**
 * Names the corpus one socket's audio belongs to, when the user lets audio be collected: which
 * install, session and utterance, under which arm and profile.
 */
class CorpusTag(
    val install: String,
    val session: Long,
    val utterance: Long,
    val arm: String,
    val profile: String
) {
    /** The announcement sent as a text message before the audio of one socket. */
    fun json(part: Int, format: String, sampleRate: Int, bitRate: Int): String = buildString {
        append("{\"corpus\":{\"install\":\"").append(Json.esc(install)).append('"')
        append(",\"session\":").append(session)
        append(",\"utterance\":").append(utterance)
        append(",\"part\":").append(part)
        append(",\"arm\":\"").append(Json.esc(arm)).append('"')
        append(",\"profile\":\"").append(Json.esc(profile)).append('"')
        append(",\"format\":\"").append(Json.esc(format)).append('"')
        append(",\"sample_rate\":").append(sampleRate)
        append(",\"bit_rate\":").append(bitRate)
        append("}}")
    }
}
