/*
 * Builds an uploader over the stored event log and, if uploading is off or its endpoint is
 * unusable, cancels the periodic schedule. Otherwise it uploads on its own thread and reports the
 * job finished. `schedule` and `cancel` share one job ID.
 */
package ime.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import ime.telemetry.Envelope
import ime.telemetry.EventLog

/**
 * Periodic uploader — drains the event log while charging on an unmetered
 * network. Cancels itself when uploading is disabled or the endpoint is not
 * usable.
 */
class UploadJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val up = TelemetryUploader(this, EventLog(PrefsEventStore(this)) { System.currentTimeMillis() })
        if (!up.enabled() || !Envelope.usableEndpoint(up.endpoint())) {
            // Removes the periodic schedule, so no later run starts until `schedule` is called
            // again.
            cancel(this)
            return false
        }
        // `uploadBlocking` blocks, so it runs on its own thread; returning true keeps the job open
        // until `jobFinished`.
        Thread({
            try {
                up.uploadBlocking()
            } finally {
                // The `finally` reports completion even when the upload throws; false asks for no
                // retry of this run.
                jobFinished(params, false)
            }
        }, "elder-ime-upload").start()
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true

    companion object {
        private const val ID = 4711
        /**
         * 900,000 ms is 15 minutes, the shortest period `JobScheduler` accepts.
         */
        private const val PERIOD_MS = 900_000L

        fun schedule(context: Context) {
            val js = context.getSystemService(JobScheduler::class.java) ?: return
            val job = JobInfo.Builder(ID, ComponentName(context, UploadJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(true)
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build()
            // A failed schedule is swallowed, leaving no job and no log.
            try {
                js.schedule(job)
            } catch (e: Exception) {
            }
        }

        fun cancel(context: Context) {
            context.getSystemService(JobScheduler::class.java)?.cancel(ID)
        }
    }
}
