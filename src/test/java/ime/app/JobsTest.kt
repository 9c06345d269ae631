/*
 * Runs whole keyboard jobs end to end through the Keyboard helper: tap and hold dictation, batch
 * and offline recognition, the field's editor action, direct output, retrying a kept recording,
 * and read-back. Server phrases are queued with hear, or with OfflineRecognizer.hear for offline
 * passes, before each dictation. Preferences are written with commit before the Keyboard is built,
 * or before speaking, so they are in place when read. Keyboard.speak waits until the given
 * condition holds and no keyboard worker thread is left running. Only then does a test assert on
 * the field, the sockets or the recorded editor actions.
 */
package ime.app

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import ime.app.offline.OfflinePack
import ime.elder.R
import ime.ui.KeyboardView
import ime.ui.ViewTree
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val server = StandInServer().start()
    private val app = RuntimeEnvironment.getApplication()
    @After fun close() = server.close()

    private fun text(id: Int) = app.getString(id)
    /**
     * Turns the named debug switch on, written synchronously.
     */
    private fun flag(name: String) = DebugFlags.prefs(app).edit().putBoolean(name, true).commit()
    /**
     * An editor on the text preferences in private mode; each caller adds its values and commits.
     */
    private fun settings() = app.getSharedPreferences(TextPrefs.FILE, 0).edit()
    /**
     * A getter, so the label is read from resources on each use.
     */
    private val hold get() = text(R.string.hold_to_speak)
    private val send get() = text(R.string.send)

    /** A field whose editor actions are listed in [actions]. */
    private fun keyboard(action: Int, actions: MutableList<Int> = ArrayList()) = Keyboard(server) { field, info ->
        info.imeOptions = action
        // Records each editor action id and returns true, so the field reports the action as
        // handled.
        field.setOnEditorActionListener { _, id, _ -> actions += id; true }
    }

    @Test fun dictateAndSend() {
        server.hear("你好世界")
        settings().putString(TextPrefs.TALK_MODE, "TAP").commit()
        val k = keyboard(EditorInfo.IME_ACTION_SEND)
        // Passing a stop label makes speak tap "tap to speak", then "finish speaking", instead of
        // holding the key; the dictation is done once the send key shows.
        k.speak(text(R.string.tap_to_speak), text(R.string.finish_speaking)) { k.find(send) != null }
        k.tap(send)
        assertEquals("你好世界", k.field.text.toString())
        // A socket count above zero shows that this dictation streamed.
        assertTrue("streamed", server.sockets > 0)
    }

    @Test fun holdToTalk() {
        server.hear("你好世界")
        val k = keyboard(EditorInfo.IME_ACTION_SEND)
        // Held, it listens; let go, it stops, and the words stand in the panel.
        k.speak(hold) { k.find("你好世界") != null && k.find(hold) != null }
    }

    @Test fun batchRecognitionWhenStreamingIsOff() {
        server.hear("你好世界")
        heardWithoutASocket("no_streaming")
    }

    @Test fun offlineDictation() {
        installPack()
        online()
        OfflineRecognizer.hear("你好世界")
        // Offline, the notice checked while listening is the offline-listening label.
        heardWithoutASocket("force_offline_asr", text(R.string.offline_listening))
    }

    /**
     * With the debug switch [name] on, a held dictation reaches the panel with no streaming socket;
     * a [notice] shows while it listens.
     */
    private fun heardWithoutASocket(name: String, notice: String? = null) {
        flag(name)
        val k = keyboard(EditorInfo.IME_ACTION_SEND)
        // The listening check runs while the microphone is live; when a notice is given, its text
        // is the assertion message.
        k.speak(hold, listening = { notice?.let { assertNotNull(notice, k.find(it)) } }) { k.find("你好世界") != null }
        assertEquals("no socket", 0, server.sockets)
    }

    @Test fun theFieldsActionOnSend() {
        server.hear("天气")
        val actions = ArrayList<Int>()
        val k = keyboard(EditorInfo.IME_ACTION_SEARCH, actions)
        k.speak(hold) { k.find(text(R.string.commit_search)) != null }
        k.tap(text(R.string.commit_search))
        assertEquals("天气", k.field.text.toString())
        // Exactly one action, SEARCH, reaches the field.
        assertEquals(listOf(EditorInfo.IME_ACTION_SEARCH), actions)
    }

    /** No spoken send phrase exists (SendPhrase.PHRASES are all emptied): the field's emptiness decides. */
    @Test fun directOutput() {
        server.hear("你好")
        settings().putBoolean(TextPrefs.DIRECT_OUTPUT, true).commit()
        val actions = ArrayList<Int>()
        val k = keyboard(EditorInfo.IME_ACTION_SEND, actions)
        // Into an empty field, direct output writes the words and fires SEND once.
        k.speak(hold) { k.find(text(R.string.direct_sent)) != null }
        assertEquals("你好", k.field.text.toString())
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), actions)
        // Into a field that holds text, the words are written and nothing is sent.
        server.hear("再见")
        k.speak(hold) { k.find(text(R.string.direct_written)) != null }
        // The second phrase is appended to the first; the action list still holds only the first
        // SEND.
        assertEquals("你好再见", k.field.text.toString())
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), actions)
    }

    /** Offline, the pack goes missing before the model loads: that recognition fails, its audio is kept. */
    @Test fun retryOfAKeptRecording() {
        installPack()
        flag("simulate_offline")
        val k = keyboard(EditorInfo.IME_ACTION_SEND)
        // The pack is deleted after the keyboard is up but before speaking, so the model load in
        // this recognition finds no files.
        OfflinePack.dir(app).deleteRecursively()
        val retry = text(R.string.retry_recognition)
        k.speak(hold) { k.find(retry) != null }
        assertNotNull(k.find(text(R.string.err_offline_saved)))
        // Reinstalled before the retry, so the kept audio can now be recognised offline.
        installPack()
        OfflineRecognizer.hear("你好世界")
        k.tap(retry)
        waitFor("the retry") { k.find("你好世界") != null }
    }

    /**
     * Swaps in SpeakingTts so that isSpeaking turns true after a speak.
     */
    @Config(shadows = [SpeakingTts::class])
    @Test fun readBack() {
        server.hear("你好世界")
        settings().putBoolean(TextPrefs.READ_BACK, true).commit()
        val k = keyboard(EditorInfo.IME_ACTION_SEND)
        // The system's voice loads.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        val voice = Shadow.extract<SpeakingTts>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Calls the captured init listener with SUCCESS directly, as the engine would report after
        // loading.
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)
        k.speak(hold) { voice.lastSpokenText != null }
        assertEquals("你好世界", voice.lastSpokenText)
        // A touch on the keyboard stops it; the read button reads it all again.
        assertFalse(voice.isStopped)
        var view: View = k.root
        // The walk keeps the last KeyboardView it meets; the root stays as the fallback if there
        // is none.
        ViewTree.walk(k.root) { if (it is KeyboardView) view = it }
        val now = SystemClock.uptimeMillis()
        // A finger-down at (1,1) on the keyboard view is enough to stop the speech.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue("stopped", voice.isStopped)
        // Clearing the last text also makes isSpeaking false, so the read button starts a fresh
        // utterance.
        voice.clearLastSpokenText()
        k.tap(text(R.string.read_aloud))
        assertEquals("你好世界", voice.lastSpokenText)
    }

    /**
     * Creates every listed pack file at its listed length with setLength, without writing content,
     * then reports 4 GiB of memory (4L shl 30 = 4,294,967,296 bytes).
     */
    private fun installPack() {
        OfflinePack.FILES.forEach { e ->
            RandomAccessFile(File(OfflinePack.dir(app).apply { mkdirs() }, e.name), "rw").use { it.setLength(e.size) }
        }
        Shadows.shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
    }

    /** The phone has a network with internet access. */
    private fun online() {
        // Marks the active network as having internet access, so offline dictation here runs
        // because of the forcing flag, not because the phone is offline.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}

/** The engine speaks until stopped (Robolectric's own never reports speaking). */
@Implements(TextToSpeech::class)
class SpeakingTts : ShadowTextToSpeech() {
    /**
     * Speaking from the first speak until stop or a clear of the last text.
     */
    @Implementation protected fun isSpeaking() = lastSpokenText != null && !isStopped
}
