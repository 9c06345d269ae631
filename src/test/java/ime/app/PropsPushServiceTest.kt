package ime.app

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class PropsPushServiceTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val server = StandInServer()
    private val service by lazy { Robolectric.buildService(PropsPushService::class.java).create().get() }

    @Before fun start() {
        pointAt(server.start())
        accept()
    }

    @After fun close() = server.close()

    /**
     * Each pair becomes a string extra of the Bundle that the RemoteMessage wraps.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { for ((k, v) in data) putString(k, v) }))

    @Test fun aPropsPushFetchesThePropsAtOnce() {
        server.setProp("feedback_button", "false")
        // props_at is the current time in milliseconds.
        push("kind" to "props", "props_at" to System.currentTimeMillis().toString())
        // The fetch finishes off the calling thread, so the test waits for the prop to change
        // instead of asserting at once.
        waitFor("the props") { RemoteProps.bool(app, "feedback_button") == false }
    }

    @Test fun aNotifyPushShowsANotificationThatOpensSetup() {
        // Without this grant the notification could not be posted on current Android versions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("kind" to "notify", "title" to "新版本", "body" to "说话更准了")
        // single() fails the test unless exactly one notification was posted.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("新版本", shadowOf(shown).contentTitle)
        assertEquals("说话更准了", shadowOf(shown).contentText)
        assertEquals(SetupActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component?.className)
    }
}
