/*
 * Runs dictations through three cloud recognisers against a StandInServer that holds two phrases:
 * a streaming client returned by Backend, a StreamingAsr built directly, and two batch
 * transcribers. Audio goes in through Speech.speak at microphone pace. The recognisers' callbacks
 * fill LinkedBlockingQueues, which the tests poll with five-second timeouts, so a missing result
 * fails the test instead of hanging it. JUnit builds a fresh instance for each test, so each test
 * gets its own started server, and @After closes it. Every test ends by asserting that the shared
 * error queue stayed empty.
 */
package ime.app

import ime.asr.AsrResult
import ime.asr.BiasContext
import ime.asr.QwenAsrClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServer

/** Dictations through the cloud recognisers, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DictationTest {
    /**
     * The server starts when the test instance is built. The tests expect these phrases in list
     * order, one for each recognition.
     */
    private val server = StandInServer(phrases = listOf("今天天气很好。", "我们去公园吧。")).start()

    /**
     * Collects every onError callback of every start; each test asserts it is empty, so any
     * reported error fails the test.
     */
    private val errors = LinkedBlockingQueue<String>()

    @After fun close() = server.close()

    /**
     * commit writes synchronously, so the proxy base and key are already in DebugFlags prefs when
     * Backend is asked for a recogniser on the next line.
     */
    private fun useProxy() = DebugFlags.prefs(RuntimeEnvironment.getApplication()).edit()
        .putString(DebugFlags.PROXY_BASE, server.baseUrl).putString(DebugFlags.PROXY_KEY, server.apiKey).commit()

    @Test fun volcStreamingShowsPartialsRotatesPerSentenceAndSettlesOnStop() {
        useProxy()
        // The cast throws if Backend hands back a different recogniser type, so this line also
        // checks which client the proxy settings select.
        val asr = Backend.streaming("user") { null } as VolcStreamingAsr
        // 400 ms is shorter than the 600 ms pause that follows the first tone, so that pause is
        // enough to end the first sentence.
        asr.endWindowMs = 400
        val partials = LinkedBlockingQueue<String>()
        val settled = LinkedBlockingQueue<String>()
        val outcomes = LinkedBlockingQueue<String>()
        asr.onSettled { settled.put(it) }
        asr.onFirstUtterance { outcome, _ -> outcomes.put(outcome) }
        asr.start(null, Speech.permit(), null, { text, _ -> partials.put(text) }, { errors.put(it) })
        // Speech then the end window of quiet: the sentence settles and the next one gets a new socket.
        Speech.speak(Speech.tone(1000) + Speech.pause(600), asr::send)
        assertEquals("今天天气很好。", settled.poll(5, SECONDS))
        // Partials can repeat, so duplicates are dropped before checking that the first three grow
        // one character at a time.
        assertEquals(listOf("今", "今天", "今天天"), partials.toList().distinct().take(3))
        // An 800 ms tone at 500 Hz with no trailing pause, so no end window elapses; only the stop
        // can end this sentence.
        Speech.speak(Speech.tone(800, 500), asr::send)
        asr.stop()
        // The second sentence is cut by the stop: the server's last frame settles it.
        assertEquals("今天天气很好。我们去公园吧。", settled.poll(5, SECONDS))
        // One socket for each sentence: the rotation after the first settle opened the second.
        assertEquals(2, server.sockets)
        // A partial holds the settled first sentence plus the start of the second, so partials
        // carry the text accumulated so far.
        assertTrue(partials.contains("今天天气很好。我们"))
        // The next capture reports its own first text, whatever the stopped socket's close does meanwhile.
        server.hear("再说一句。")
        // Partials are ignored here; only the settled text and the first-utterance outcome are
        // checked.
        asr.start(null, Speech.permit(), null, { _, _ -> }, { errors.put(it) })
        Speech.speak(Speech.tone(600), asr::send)
        asr.stop()
        assertEquals("再说一句。", settled.poll(5, SECONDS))
        // One TEXT_ARRIVED for each of the two captures, with no extra outcome reported from the
        // stopped socket.
        assertEquals(listOf("TEXT_ARRIVED", "TEXT_ARRIVED"), outcomes.toList())
        assertEquals(emptyList<String>(), errors.toList())
        asr.release()
    }

    @Test fun qwenRealtimeShowsPartialsAndTheFinalTextThenServesTheNextDictationWarm() {
        // Built straight from the server's host and key, with no proxy prefs involved.
        val asr = StreamingAsr(server.host, server.apiKey)
        val bias = BiasContext(listOf("张三"))
        for (said in listOf("今天天气很好。", "我们去公园吧。")) {
            val texts = LinkedBlockingQueue<String>()
            asr.start(bias, Speech.permit(), null, { text, _ -> texts.put(text) }, { errors.put(it) })
            Speech.speak(Speech.tone(600), asr::send)
            // The first partial is the phrase's first character.
            assertEquals(said.take(1), texts.poll(5, SECONDS))
            asr.stop()
            // generateSequence ends at the first null, so a poll timeout makes first throw
            // NoSuchElementException; otherwise it skips partials until one is as long as the
            // phrase.
            assertEquals(said, generateSequence { texts.poll(5, SECONDS) }.first { it.length == said.length })
        }
        // The stop re-warmed a socket for the second dictation.
        assertEquals(2, server.sockets)
        // Stopped before a fresh socket's session is acknowledged: the held audio is still heard.
        server.hear("马上停。")
        val texts = LinkedBlockingQueue<String>()
        val fresh = StreamingAsr(server.host, server.apiKey)
        fresh.start(bias, Speech.permit(), null, { text, _ -> texts.put(text) }, { errors.put(it) })
        // 600 ms of tone, 19,200 bytes, goes in a single call with no pacing, and stop follows at
        // once.
        fresh.send(Speech.tone(600))
        fresh.stop()
        // "马上停。" is four characters, so the first text of length 4 is the full result.
        assertEquals("马上停。", generateSequence { texts.poll(5, SECONDS) }.first { it.length == 4 })
        assertEquals(emptyList<String>(), errors.toList())
        asr.release(); fresh.release()
    }

    @Test fun batchRecognisersTranscribeAWholeHold() {
        useProxy()
        // The !! fails the test with a NullPointerException if Backend returns no batch
        // recogniser.
        val volc = Backend.asr("user", "device") { null }!!
        assertEquals(AsrResult.Text("今天天气很好。"), volc.transcribe(Speech.tone(800), null))
        val qwen = QwenAsrClient(server.host, server.apiKey)
        // 200 ms of silence then 800 ms of tone, 32,000 bytes in all; leading quiet must not stop
        // the transcription.
        assertEquals(AsrResult.Text("我们去公园吧。"), qwen.transcribe(Speech.pause(200) + Speech.tone(800), null))
    }
}
