/*
 * Drives FeedbackActivity through a spoken note. The microphone is fed a tone for about 1.5 s of
 * real time, and the screen must show the server's phrase before send is tapped. The JSON body
 * posted to the server is then checked.
 */
package ime.app

import android.Manifest
import ime.elder.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val said = "字再大一点就好了。"
    private val server = StandInServer(phrases = listOf(said))

    @Before fun start() {
        pointAt(server.start())
        accept()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone source paces reads in real time, which is why the test sleeps instead of
        // advancing a clock.
        Speech.microphone(6000)
    }

    @After fun close() {
        // Clears the shadow's static audio source so later tests do not read this tone.
        ShadowAudioRecord.clearSource()
        server.close()
    }

    @Test fun spokenFeedbackIsShownThenPosted() {
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        tap(screen, app.getString(R.string.feedback_talk))
        Thread.sleep(1_500)
        tap(screen, app.getString(R.string.feedback_stop))
        waitFor("the text") { viewOf(screen, said) != null }
        tap(screen, app.getString(R.string.feedback_send))
        waitFor("the post") { server.feedback.isNotEmpty() }
        val body = JSONObject(server.feedback.single())
        assertEquals(said, body.getString("text"))
        // The post carries the same install id that TelemetryUploader reports for this app.
        assertEquals(TelemetryUploader.installIdOf(app), body.getString("install"))
    }
}
