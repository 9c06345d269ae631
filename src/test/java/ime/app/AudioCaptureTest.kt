/*
 * Exercises microphone capture and the verdict that sorts a recording, using Robolectric's
 * shadowed AudioRecord. Each hold starts a fresh capture, sleeps, stops it and waits for the one
 * result it reports. Speech.microphone swaps the tone the shadow feeds in, and that source is
 * cleared after each test.
 */
package ime.app

import android.Manifest
import ime.audio.CaptureVerdict
import ime.audio.CaptureVerdict.Outcome
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioCaptureTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun quiet() = ShadowAudioRecord.clearSource()

    /**
     * Blocks until the capture reports; poll returns null after five seconds, and the !! then
     * fails the test instead of letting it hang.
     */
    private fun hold(ms: Long, onChunk: ((ByteArray) -> Unit)? = null): AudioCapture.Result {
        val results = LinkedBlockingQueue<AudioCapture.Result>()
        val capture: Capture = AudioCapture(app)
        capture.start(onChunk) { results.put(it) }
        Thread.sleep(ms)
        capture.stop()
        return results.poll(5, TimeUnit.SECONDS)!!
    }

    @Test fun aHoldIsSpeechSilenceOrCutShort() {
        assertTrue(hold(0) is AudioCapture.Result.Denied)  // no permission yet
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Speech.microphone(6000)
        val speech = hold(600) as AudioCapture.Result.Audio
        assertTrue("${speech.durationMs} ms", speech.durationMs in 400..900)
        // At 16 kHz with two bytes per sample, a millisecond is 32 bytes, so a 600 ms hold of
        // about 19200 bytes reports about 600.
        assertEquals(speech.pcm.size / 32, speech.durationMs)
        Speech.microphone(60)
        assertEquals(AudioCapture.Result.Silence, hold(600))
        Speech.microphone(6000)
        // A chunk consumer that throws cuts the hold short, and the result is a denial whose cause
        // is Busy rather than audio.
        val cut = hold(600) { throw IllegalStateException("consumer gone") }
        assertEquals(AudioCapture.Result.Cause.Busy, (cut as AudioCapture.Result.Denied).cause)
    }

    @Test fun verdictThresholdsTellSpeechFromEmptyOrSilentBuffers() {
        assertEquals(Outcome.USE, CaptureVerdict.of(1200, 9000, 1500.0, true, false))
        // A second of speech in a long hold: low RMS overall, still speech.
        assertEquals(Outcome.USE, CaptureVerdict.of(10_000, 4000, 120.0, true, false))
        assertEquals(Outcome.INTERRUPTED, CaptureVerdict.of(1200, 9000, 1500.0, true, true))
        assertEquals(Outcome.SILENCE, CaptureVerdict.of(3000, 0, 0.0, false, false))      // all zeros
        assertEquals(Outcome.SILENCE, CaptureVerdict.of(3000, 180, 25.0, true, false))    // room noise
        assertEquals(Outcome.SILENCE, CaptureVerdict.of(3000, 2500, 12.0, true, false))   // one click
        // Same loud levels as the first case but with a first argument of 120 instead of 1200, so
        // input that short is silence whatever its level.
        assertEquals(Outcome.SILENCE, CaptureVerdict.of(120, 9000, 2000.0, true, false))  // a tap
    }
}
