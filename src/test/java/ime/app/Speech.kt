package ime.app

import ime.context.VoiceGuard
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/** Test audio: 16 kHz s16le mono tones and pauses, and a microphone permit to dictate with. */
object Speech {
    fun tone(ms: Int, hz: Int = 300, amplitude: Int = 6000): ByteArray {
        val pcm = ByteArray(ms * 32)
        for (i in 0 until ms * 16) {
            val s = (amplitude * sin(2 * PI * hz * i / 16_000)).toInt()
            pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
        }
        return pcm
    }

    fun pause(ms: Int) = ByteArray(ms * 32)

    /** Sends [pcm] in 40 ms chunks at the pace a microphone delivers them. */
    fun speak(pcm: ByteArray, send: (ByteArray) -> Unit) {
        for (at in pcm.indices step 1280) {
            send(pcm.copyOfRange(at, minOf(pcm.size, at + 1280)))
            Thread.sleep(40)
        }
    }

    fun permit(): VoiceGuard.MicPermit = VoiceGuard().apply { enter(true, 0) }.permit()!!

    /** The microphone hears [amplitude] of a tone, at the pace a real one delivers. */
    fun microphone(amplitude: Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        val tone = Speech.tone(1000, amplitude = amplitude)
        var at = 0
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = tone[at++ % tone.size]
            Thread.sleep(sizeInBytes / 32L)
            return sizeInBytes
        }
    })
}
