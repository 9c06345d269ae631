package ime.app.offline

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import ime.asr.AsrClient
import ime.asr.AsrResult
import ime.asr.BiasContext

/**
 * The on-device recogniser: SenseVoice Small from the offline pack, run by sherpa-onnx. The model
 * is loaded on the first transcription, not at construction, so building this (as the service's
 * shutdown does) costs nothing. Calls from several threads take turns.
 */
class SenseVoiceAsr(private val context: Context) : AsrClient {

    override val name = OfflinePack.MODEL_LABEL

    private val lock = Any()
    private var recognizer: OfflineRecognizer? = null

    /** SenseVoice takes no vocabulary bias, so the second argument is unused. */
    override fun transcribe(pcm: ByteArray, bias: BiasContext?): AsrResult = synchronized(lock) {
        try {
            val r = loaded() ?: return AsrResult.Error("offline pack not installed", recoverable = false)
            val stream = r.createStream()
            try {
                stream.acceptWaveform(floats(pcm), SAMPLE_RATE)
                r.decode(stream)
                AsrResult.Text(r.getResult(stream).text.trim())
            } finally {
                stream.release()
            }
        } catch (e: Exception) {
            AsrResult.Error("offline: ${e.message}", recoverable = false)
        }
    }

    /** Frees the model, if it was loaded; the next transcription loads it again. */
    fun release() = synchronized(lock) {
        recognizer?.release()
        recognizer = null
    }

    private fun loaded(): OfflineRecognizer? {
        recognizer?.let { return it }
        if (!OfflinePack.installed(context)) return null
        val config = OfflineRecognizerConfig(
            modelConfig = OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(
                    model = OfflinePack.model(context).absolutePath,
                    language = "zh",
                    useInverseTextNormalization = true,
                ),
                tokens = OfflinePack.tokens(context).absolutePath,
                numThreads = THREADS,
            ),
        )
        return OfflineRecognizer(config = config).also { recognizer = it }
    }

    /** s16le to floats in [-1, 1), as the runtime takes them. */
    private fun floats(pcm: ByteArray) = FloatArray(pcm.size / 2) { i ->
        ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)).toShort() / 32768f
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val THREADS = 2
    }
}
