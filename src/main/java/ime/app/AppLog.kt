package ime.app

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Returns this process's recent logcat output, or an empty string when it cannot
 * be read.
 *
 * It runs `logcat` as a subprocess, limited to this process's own entries.
 */
object AppLog {

    const val MAX_BYTES = 200_000
    private const val MAX_LINES = 4_000

    fun recent(maxBytes: Int = MAX_BYTES): String = try {
        val process = ProcessBuilder(
            "logcat", "-d", "-v", "time",
            "--pid=${android.os.Process.myPid()}", // our entries only
            "-t", MAX_LINES.toString(),
        ).redirectErrorStream(true).start()

        // With -d, logcat dumps and exits, so readText ends. Draining the output before waitFor
        // keeps the child from blocking on a full pipe.
        val text = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { it.readText() }
        process.waitFor()

        // Keep the tail: the most recent entries.
        if (text.length > maxBytes) text.substring(text.length - maxBytes) else text
    } catch (e: Throwable) {
        // Any failure yields an empty log.
        ""
    }
}
