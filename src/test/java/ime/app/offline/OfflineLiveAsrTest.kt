/*
 * Drives OfflineLiveAsr over SenseVoiceAsr with the recognizer told what to hear. It checks the
 * live path's partials and settled text for two takes in a row, then a batch transcribe of the
 * last take. Before the pack files exist transcribe returns an Error. The files are then created
 * at their pinned sizes so the pack counts as present.
 */
package ime.app.offline

import com.k2fsa.sherpa.onnx.OfflineRecognizer
import ime.app.Speech
import ime.asr.AsrResult
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineLiveAsrTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun dictatesThroughTheOnDeviceModelWithPartialsAndASettle() {
        val model = SenseVoiceAsr(app)
        assertTrue(model.transcribe(Speech.tone(500), null) is AsrResult.Error)  // no pack yet
        // The pack as installed: files of the pinned sizes (sparse; the stand-in runtime reads none).
        OfflinePack.FILES.forEach { e ->
            RandomAccessFile(File(OfflinePack.dir(app).apply { mkdirs() }, e.name), "rw").use { it.setLength(e.size) }
        }
        OfflineRecognizer.hear("今天天气很好", "明天见")
        val live = OfflineLiveAsr(model)
        val settled = LinkedBlockingQueue<String>()
        live.onSettled { settled.put(it) }
        var take = ByteArray(0)
        // Each take is a pause, a tone and a pause, with a different tone frequency per take.
        for ((hz, said) in listOf(300 to "今天天气很好", 500 to "明天见")) {
            take = Speech.pause(300) + Speech.tone(900, hz) + Speech.pause(300)
            val partials = LinkedBlockingQueue<Pair<String, Boolean>>()
            // The error callback throws, so any error the live recognizer reports fails the test.
            live.start(null, Speech.permit(), null, { t, whole -> partials.put(t to whole) }, { throw AssertionError(it) })
            Speech.speak(take, live::send)
            // A partial flagged whole must arrive before stop. After stop the same words come
            // through onSettled, and no further partial may be left queued.
            assertEquals(said to true, partials.poll(2, TimeUnit.SECONDS))
            live.stop()
            assertEquals(said, settled.poll(5, TimeUnit.SECONDS))
            assertTrue(partials.isEmpty())
        }
        // The whole take again, as a batch pass: the same utterance, the same words.
        assertEquals(AsrResult.Text("明天见"), model.transcribe(take, null))
    }
}
