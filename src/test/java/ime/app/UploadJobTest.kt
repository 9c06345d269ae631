/*
 * Runs UploadJob against a StandInServer to show that it posts pending telemetry events and clears
 * only those the server acknowledged. Before each test the proxy setting points at the server and
 * the disclosure is accepted. Events are recorded through a Telemetry over a prefs-backed
 * EventLog. Each job run uses a fresh service and is polled until Robolectric reports the job
 * finished.
 */
package ime.app

import ime.context.VoiceGuard
import ime.telemetry.Event
import ime.telemetry.EventLog
import ime.telemetry.Telemetry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val server = StandInServer()

    @Before fun start() {
        pointAt(server.start())
        accept()
    }

    @After fun close() = server.close()

    @Test fun theJobSendsTheLogAndForgetsWhatTheServerAcknowledged() {
        record("今天天气好", "我想去公园")
        runJob()
        assertEquals(2, server.events.size)
        assertTrue(log().pending().isEmpty())

        // A token the server no longer honours is dropped, and the events wait for the next run.
        server.revokeTokens()
        record("明天见")
        runJob()
        assertEquals(2, server.events.size)
        assertEquals(1, log().pending().size)
        assertNull(Auth.token(app))
        // The next run sends the one event left waiting, taking the server's count from two to
        // three.
        runJob()
        assertEquals(3, server.events.size)
    }

    /**
     * A new EventLog over the app's prefs store on each call, so pending() shows what the last job
     * run left behind.
     */
    private fun log() = EventLog(PrefsEventStore(app)) { System.currentTimeMillis() }

    private fun record(vararg shown: String) {
        val telemetry = Telemetry(log(), VoiceGuard().apply { enter(true, 0) }) { DisclosureActivity.accepted(app) }
        for (s in shown) telemetry.record(Event.Kind.COMMIT, mapOf(Event.Field.SHOWN to s))
    }

    private fun runJob() {
        val job = Robolectric.buildService(UploadJob::class.java).create().get()
        // A JobService that returns true from onStartJob keeps working on another thread, hence
        // the wait for isJobFinished.
        assertTrue(job.onStartJob(null))
        waitFor("the upload") { shadowOf(job).isJobFinished }
    }
}
