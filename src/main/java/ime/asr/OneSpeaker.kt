package ime.asr

/**
 * Speaker consistency within one capture, paired with the service's speaker information; each
 * capture starts afresh.
 */
class OneSpeaker {
    fun reset() = Unit
}
