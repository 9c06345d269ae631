package ime.app.offline

import android.content.Context
import android.util.Log
import ime.app.DebugFlags
import ime.app.DeviceMemory
import ime.app.RemoteProps
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the offline pack in the background: each file into `<name>.part`, resumed by `Range`
 * after an interruption, then checked against its pinned size and SHA-256 and renamed into place.
 * A file that fails the check is deleted, so the next attempt starts it afresh.
 */
object PackDownload {
    private const val TAG = "ElderPack"

    private val running = AtomicBoolean(false)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Downloads the pack when it is missing and wanted. Blocks: call it off the main thread. Returns
     * at once when installed, declined, not offered, on a phone that could not run it, or while
     * another download runs.
     */
    fun auto(context: Context) {
        if (OfflinePack.installed(context) || OfflinePack.declined(context)) return
        if (RemoteProps.bool(context, RemoteProps.OFFLINE_PACK_OFFERED) == false) return
        if (!DeviceMemory.canRunOfflineAsr(context)) return
        if (!running.compareAndSet(false, true)) return
        try {
            download(context)
        } finally {
            running.set(false)
        }
    }

    /** Fetches each of [files] not yet in place; true when all are. */
    internal fun download(context: Context, files: List<OfflinePack.Entry> = OfflinePack.FILES): Boolean {
        val base = DebugFlags.string(context, DebugFlags.PACK_BASE) ?: OfflinePack.BASE
        val dir = OfflinePack.dir(context).apply { mkdirs() }
        return files.all { e ->
            val done = File(dir, e.name)
            (done.isFile && done.length() == e.size) || try {
                fetch(base.trimEnd('/') + "/" + e.name, dir, e)
            } catch (x: IOException) {
                Log.w(TAG, "${e.name} interrupted at ${File(dir, e.name + ".part").length()} bytes: ${x.message}")
                false
            }
        }
    }

    private fun fetch(url: String, dir: File, e: OfflinePack.Entry): Boolean {
        val part = File(dir, e.name + ".part")
        val have = if (part.isFile) part.length() else 0L
        val request = Request.Builder().url(url)
            .apply { if (have > 0) header("Range", "bytes=$have-") }
            .build()
        client.newCall(request).execute().use { r ->
            when (r.code) {
                // 206 continues the part; 200 is the whole file again; 416 means the part already
                // holds every byte.
                206, 200 -> FileOutputStream(part, r.code == 206).use { out ->
                    r.body!!.byteStream().copyTo(out)
                }
                416 -> {}
                else -> {
                    Log.w(TAG, "${e.name}: HTTP ${r.code}")
                    return false
                }
            }
        }
        if (part.length() != e.size || OfflinePack.sha256(part) != e.sha256) {
            Log.w(TAG, "${e.name} failed its check (${part.length()} bytes); dropped")
            part.delete()
            return false
        }
        return part.renameTo(File(dir, e.name))
    }
}
