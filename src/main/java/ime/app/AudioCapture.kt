package ime.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import ime.audio.CaptureVerdict
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Held-to-talk microphone capture as 16-bit PCM, 16 kHz, mono.
 *
 * INVARIANTS THIS UPHOLDS, and must keep upholding:
 *
 *  * **Capture only happens inside a hold.** Callers start on press and stop on
 *    release; this class never opens the microphone on its own.
 *
 *  * **A silent failure is not acceptable.** Every terminal state, such as
 *    permission denied or an unusable recorder, is reported through [onResult].
 *
 * Threading: [start] runs the read loop on a worker thread and delivers the result
 * via [onResult] off the main thread; the caller decides what touches the UI.
 */
class AudioCapture(private val context: Context) : Capture {

    sealed interface Result {
        /**
         * [pcm] is 16-bit LE mono at [RATE], [durationMs] long.
         */
        data class Audio(val pcm: ByteArray, val durationMs: Int) : Result

        /** Recorded fine but with no usable signal. */
        data object Silence : Result

        enum class Cause { NoPermission, Busy, Unavailable }

        /** Nothing was recorded, and [detail] says why. */
        data class Denied(val cause: Cause, val detail: String) : Result
    }

    // Dictation format: 16 kHz int16, 1 channel.
    companion object {
        const val RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

        /** RMS that the live level meter treats as full scale. */
        const val LEVEL_FULL_SCALE = 4000.0

        private const val TAG = "ElderCapture"
    }

    /**
     * Identity of the session currently allowed to run; null once ended.
     */
    @Volatile private var session: Any? = null

    /**
     * The most recent worker thread; the next session waits for it before opening
     * the recorder.
     */
    @Volatile private var worker: Thread? = null

    override fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Starts recording on a worker thread.
     */
    override fun start(
        onChunk: ((ByteArray) -> Unit)?,
        onLevel: ((Float) -> Unit)?,
        onResult: (Result) -> Unit,
    ) {
        if (!hasPermission()) {
            onResult(Result.Denied(Result.Cause.NoPermission, "no RECORD_AUDIO permission"))
            return
        }
        // Only one session at a time.
        if (session != null) return

        // A fresh token per start lets each worker tell, by identity, whether it is still the
        // current session.
        val token = Any()
        session = token

        /** Ends the session only if it is still the current one. */
        fun finishSession(endedSession: Any) {
            // Clears only its own token, so an older worker finishing never ends a newer session.
            if (session === endedSession) {
                session = null
            }
        }

        val previous = worker
        // The join waits at most 2 s; after that the new worker opens the recorder anyway.
        worker = thread(name = "elder-ime-capture") {
            // Let the previous recorder finish releasing the microphone first.
            previous?.join(2_000)

            // A non-positive value is an error for these parameters. The recorder gets twice this
            // size, and each read asks for at most this size.
            val minimum = AudioRecord.getMinBufferSize(RATE, CHANNEL, ENCODING)
            if (minimum <= 0) {
                finishSession(token)
                onResult(Result.Denied(Result.Cause.Unavailable, "min buffer <= 0"))
                return@thread
            }

            val recorder = try {
                @Suppress("MissingPermission") // checked above; SecurityException guards the gap
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, CHANNEL, ENCODING, minimum * 2,
                )
            } catch (e: SecurityException) {
                finishSession(token)
                onResult(Result.Denied(Result.Cause.NoPermission, "SecurityException: ${e.message}"))
                return@thread
            }
            // Construction can return a recorder that is not initialised; it is released before
            // reporting.
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder.release()
                finishSession(token)
                onResult(Result.Denied(Result.Cause.Busy, "recorder uninitialised"))
                return@thread
            }

            val out = ByteArrayOutputStream()
            val buffer = ByteArray(minimum)
            var sumSquares = 0.0
            var samples = 0L
            var peak = 0
            var nonZero = false
            var interrupted = false  // read failure or failed chunk consumer
            try {
                recorder.startRecording()
                while (true) {
                    // stop() clears the session, which ends the loop.
                    if (token !== session) break
                    val read = recorder.read(buffer, 0, buffer.size)
                    if (read < 0) {
                        Log.w(TAG, "capture interrupted: read returned $read")
                        interrupted = true
                        break
                    }
                    // An empty read loops back to the session check, so stop() still ends the
                    // capture.
                    if (read == 0) continue

                    for (i in 0 until read) if (buffer[i] != 0.toByte()) { nonZero = true; break }

                    // int16 LE samples; sum of squares, sample count and peak cover the
                    // whole hold, the batch sum only this read.
                    var batchSumSq = 0.0
                    // Bytes are taken in pairs, so an odd trailing byte is not measured but is
                    // still written to out. Example: read 7 gives i = 0, 2, 4, three samples.
                    for (i in 0 until read - 1 step 2) {
                        // The low byte is masked so its sign bit does not spread; toShort restores
                        // the sign. Example: 0x34, 0x12 gives 4660, and 0xFF, 0xFF gives -1.
                        val sample = ((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xFF)).toShort()
                        // abs runs on the Int, so -32768 yields 32768 rather than staying
                        // negative.
                        peak = abs(sample.toInt()).let { if (it > peak) it else peak }
                        batchSumSq += sample.toDouble() * sample
                        sumSquares += sample.toDouble() * sample
                        samples++
                    }

                    // Live level per read batch, on a square-root curve.
                    val measuredBatchSamples = read / 2
                    if (measuredBatchSamples > 0) {
                        val batchRms = sqrt(batchSumSq / measuredBatchSamples)
                        // Example: a batch RMS of 1000 gives 0.25 and shows as 0.5; an RMS of 4000
                        // or more shows as 1.0.
                        val normalised = (batchRms / LEVEL_FULL_SCALE).coerceIn(0.0, 1.0)
                        onLevel?.invoke(sqrt(normalised).toFloat())
                    }
                    out.write(buffer, 0, read)
                    // Copy because `buffer` is reused by the next read. A failing
                    // consumer ends the capture.
                    if (onChunk != null) {
                        try {
                            // A throwing consumer sets interrupted, so CaptureVerdict decides the
                            // result from that flag.
                            onChunk(buffer.copyOf(read))
                        } catch (e: Exception) {
                            Log.w(TAG, "chunk consumer failed; ending the capture", e)
                            interrupted = true
                            break
                        }
                    }
                }
            } finally {
                // Runs even when a read or a callback throws, so the session is cleared and the
                // microphone released. stop() can throw if recording never started, hence
                // runCatching.
                finishSession(token)
                runCatching { recorder.stop() }
                recorder.release()
            }

            val pcm = out.toByteArray()
            // Example: 32,000 bytes is 16,000 samples, which is 1000 ms; integer division drops
            // partial milliseconds.
            val durationMs = pcm.size / 2 * 1000 / RATE
            // With no samples, rms is 0 rather than NaN from 0/0.
            val rms = if (samples > 0) sqrt(sumSquares / samples) else 0.0
            Log.i(TAG, "capture ${durationMs}ms peak=$peak rms=${rms.toInt()} nonZero=$nonZero interrupted=$interrupted")

            val result = when (CaptureVerdict.of(durationMs, peak, rms, nonZero, interrupted)) {
                CaptureVerdict.Outcome.INTERRUPTED ->
                    Result.Denied(Result.Cause.Busy, "microphone taken mid-capture")
                CaptureVerdict.Outcome.USE -> Result.Audio(pcm, durationMs)
                CaptureVerdict.Outcome.SILENCE -> Result.Silence
            }
            // This call runs on the worker thread.
            onResult(result)
        }
    }

    /** Ends the current session; the worker then finishes and reports. */
    override fun stop() {
        // The loop sees this only after its current read returns.
        session = null
    }
}
