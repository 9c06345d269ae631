// STAND-IN for the sherpa-onnx runtime, which no registry here serves: only the calls that
// ime.app.offline.SenseVoiceAsr makes. It loads no model; it "recognises" the phrases the run or
// test gives it through OfflineRecognizer.hear, in order: one phrase per utterance that holds
// speech (re-decoding the same audio, or a longer take of it, gives the same phrase), "" for
// silence or when no phrase is left.
package com.k2fsa.sherpa.onnx

import kotlin.math.abs

class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
)

class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig = OfflineModelConfig())

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        results[stream] = heard(stream.samples)
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(results.remove(stream).orEmpty())

    fun release() {}

    private val results = java.util.Collections.synchronizedMap(HashMap<OfflineStream, String>())
    // The take this recogniser last heard: another recogniser (a later run) hears afresh.
    private var lastAudio = FloatArray(0)
    private var lastPhrase = ""

    @Synchronized private fun heard(audio: FloatArray): String {
        if (audio.none { abs(it) > SPEECH }) return ""
        val sameTake = lastAudio.isNotEmpty() && audio.size >= lastAudio.size &&
            lastAudio.indices.all { audio[it] == lastAudio[it] }
        if (!sameTake) lastPhrase = next()
        lastAudio = audio
        return lastPhrase
    }

    companion object {
        private val phrases = ArrayDeque<String>()

        /** Queues what the next utterances say. */
        @Synchronized fun hear(vararg phrase: String) { phrases.addAll(phrase) }

        @Synchronized private fun next() = phrases.removeFirstOrNull().orEmpty()

        private const val SPEECH = 0.02f
    }
}
