/*
 * Verifies that telemetry, sign-in, push registration and the upload schedule stay inert until the
 * disclosure is accepted, then work, then stop again after a decline. The telemetry's consent
 * check reads DisclosureActivity.accepted each time, and the disclosure screen is driven by
 * tapping its buttons, so one test walks the whole sequence in order.
 */
package ime.app

import android.app.job.JobScheduler
import ime.context.VoiceGuard
import ime.elder.R
import ime.telemetry.Event
import ime.telemetry.EventLog
import ime.telemetry.Telemetry
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val server = StandInServer()

    @Before fun start() = pointAt(server.start())
    @After fun close() = server.close()

    @Test fun nothingLeavesThePhoneUntilTheUserAgrees() {
        val log = EventLog(PrefsEventStore(app)) { System.currentTimeMillis() }
        val telemetry = Telemetry(log, VoiceGuard().apply { enter(true, 0) }) { DisclosureActivity.accepted(app) }
        val uploader = TelemetryUploader(app, log)
        val jobs = app.getSystemService(JobScheduler::class.java)!!

        telemetry.record(Event.Kind.COMMIT, mapOf(Event.Field.SHOWN to "不该记下"))
        assertNull(Auth.ensure(app))
        Push.register(app, "before")
        uploader.configure()
        uploader.uploadBlocking()
        // Before consent nothing is recorded, scheduled or issued: the event log stays empty, no
        // job is pending and the server has handed out no token.
        assertTrue(log.all().isEmpty())
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertNull(server.issuedToken())

        answer(R.string.disclosure_accept)
        assertTrue(DisclosureActivity.accepted(app))
        telemetry.record(Event.Kind.COMMIT, mapOf(Event.Field.SHOWN to "你好"))
        uploader.configure()
        assertEquals(1, jobs.allPendingJobs.size)
        uploader.uploadBlocking()
        assertEquals(1, server.events.size)
        assertNotNull(Auth.token(app))
        Push.register(app, "after")
        // Registration reaches the server on another thread, so this polls until a token shows up;
        // the earlier "before" token never arrives.
        waitFor("the push token") { server.pushTokens.isNotEmpty() }
        assertEquals(listOf("after"), server.pushTokens)

        // Saying no later stops the schedule and drops the credential.
        answer(R.string.disclosure_decline)
        assertFalse(DisclosureActivity.accepted(app))
        assertTrue(app.getSharedPreferences(TextPrefs.FILE, 0).getBoolean(TextPrefs.DISCLOSURE_ANSWERED, false))
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertNull(Auth.token(app))
    }

    /**
     * Opens a fresh disclosure screen, taps the button with the given string resource, and
     * requires the screen to be finishing afterward.
     */
    private fun answer(button: Int) {
        val screen = Robolectric.buildActivity(DisclosureActivity::class.java).setup().get()
        tap(screen, app.getString(button))
        assertTrue(screen.isFinishing)
    }
}
