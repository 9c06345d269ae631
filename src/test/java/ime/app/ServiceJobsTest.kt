package ime.app

import android.view.inputmethod.EditorInfo
import ime.elder.R
import ime.ui.Transcript
import ime.ui.ViewTree
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

/** The service's own jobs around the keyboard: learning with the table sync, and what a field start fetches. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val server = StandInServer().start()
    @After fun close() = server.close()

    private fun Keyboard.dictate(phrase: String) {
        server.hear(phrase)
        val send = service.getString(R.string.send)
        speak(service.getString(R.string.hold_to_speak)) { find(send) != null && find(service.getString(R.string.hold_to_speak)) != null && !working }
    }

    @Test fun aPickedWordIsLearnedAndTheSentCorrectionTaughtBothReachTheTables() {
        val k = Keyboard(server) { _, info -> info.imeOptions = EditorInfo.IME_ACTION_SEND }
        k.dictate("今天天汽很好")
        server.reply("天气")
        // The strike a finger's drag over 天汽 makes on the panel.
        var panel: Transcript? = null
        ViewTree.walk(k.root) { if (it is Transcript) panel = it }
        panel!!.onStrike!!(2..3)
        ShadowLooper.idleMainLooper()
        waitFor("the suggestion") { k.find("天气") != null }
        k.tap("天气")
        waitFor("the boosting table") { server.tables.any { (id, file) -> id.startsWith("bt-") && file == "天气" } }
        k.tap(k.service.getString(R.string.send))
        waitFor("the correction table") { server.tables.any { (id, file) -> id.startsWith("ct-") && "天汽" in file && "天气" in file } }
        assertEquals("今天天气很好", k.field.text.toString())
        // The learned word steers the next dictation in this field, on the socket kept warm.
        k.dictate("天气很好")
        val context = JSONObject(JSONObject(server.volcConfigs.last()).getJSONObject("request").getJSONObject("corpus").getString("context"))
        assertTrue("the learned word is a hotword", "天气" in context.optJSONArray("hotwords")?.toString().orEmpty())
    }

    @Test fun aProxySetWhileTheKeyboardIsUpServesTheNextField() {
        val k = Keyboard { _, info -> info.imeOptions = EditorInfo.IME_ACTION_SEND }
        // The proxy and consent are given in the settings; the next field start uses them, and its send key.
        pointAt(server); accept()
        k.startOn { _, info -> info.imeOptions = EditorInfo.IME_ACTION_SEND }
        k.dictate("换了地址也听得见")
        k.tap(k.service.getString(R.string.send))
        assertEquals("换了地址也听得见", k.field.text.toString())
    }

    @Test fun theSettingsAndFeedbackKeysOpenTheirScreens() {
        val k = Keyboard()
        for ((key, screen) in listOf(R.string.settings to SetupActivity::class, R.string.feedback to FeedbackActivity::class)) {
            k.tap(k.service.getString(key))
            assertEquals(screen.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }

    @Test fun aFieldStartRegistersFetchesPropsAndCityAndPacesTheRecogniser() {
        // Pauses of two seconds learned before: the end window is the 90th percentile plus 300 ms.
        app.getSharedPreferences("elder_pacing", 0).edit().putString("pauses", List(8) { 2000 }.joinToString(",")).commit()
        server.setProp("feedback_button", "false")
        // Neither punctuation switch is touched: the remote mark mode writes marks as spaces.
        server.setProp("mark_mode", "spaces")
        val k = Keyboard(server) { _, info -> info.imeOptions = EditorInfo.IME_ACTION_SEND }
        val feedback = k.service.getString(R.string.feedback)
        waitFor("token, props and city") {
            Auth.token(app) != null && RemoteProps.bool(app, "feedback_button") == false &&
                app.getSharedPreferences("elder_place", 0).contains("city_from_server")
        }
        assertEquals(server.issuedToken(), Auth.token(app))
        k.startOn { _, info -> info.imeOptions = EditorInfo.IME_ACTION_SEND }
        assertNull(k.find(feedback))
        k.dictate("到了成都，先吃饭")
        k.tap(k.service.getString(R.string.send))
        assertEquals("到了成都 先吃饭", k.field.text.toString())
        val request = JSONObject(server.volcConfigs.last()).getJSONObject("request")
        assertEquals(2300, request.getInt("end_window_size"))
        assertEquals("杭州", JSONObject(request.getJSONObject("corpus").getString("context")).getJSONObject("loc_info").getString("city_name"))
    }
}
