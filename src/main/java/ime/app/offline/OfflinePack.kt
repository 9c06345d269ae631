package ime.app.offline

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * The downloadable offline speech pack: SenseVoice Small int8. About 240 MB
 * on disk, so it is downloaded into the app's files directory rather than
 * bundled into the APK.
 */
object OfflinePack {

    /**
     * NAME sets both the directory and the download path. Files stored under an earlier name are
     * not found by installed.
     */
    const val NAME = "sense-voice-int8-2024-07-17"
    const val MODEL_LABEL = "SenseVoice-Small"

    /** Base URL the pack's files are downloaded from. */
    const val BASE = "https://downloads.example/packs/$NAME/"

    class Entry(val name: String, val size: Long, val sha256: String)

    /** The pack's files, pinned by size and SHA-256. */
    val FILES = listOf(
        Entry("model.int8.onnx", 239_233_841L,
            "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51"),
        Entry("tokens.txt", 315_894L,
            "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc"))

    /**
     * 239,233,841 + 315,894 = 239,549,735 bytes.
     */
    val totalBytes: Long get() = FILES.sumOf { it.size }

    fun dir(context: Context): File = File(context.filesDir, "packs/$NAME")
    /**
     * model and tokens depend on the order of FILES.
     */
    fun model(context: Context): File = File(dir(context), FILES[0].name)
    fun tokens(context: Context): File = File(dir(context), FILES[1].name)

    /**
     * Only presence and exact size are checked here, not the hash.
     */
    fun installed(context: Context): Boolean = FILES.all {
        val f = File(dir(context), it.name)
        f.isFile && f.length() == it.size
    }

    /** Bytes on disk across final files and in-progress parts; the
     *  progress retained when a download is stopped mid-transfer. */
    fun bytesPresent(context: Context): Long = FILES.sumOf { e ->
        val d = dir(context)
        val f = File(d, e.name)
        val part = File(d, "${e.name}.part")
        when {
            // A final file takes precedence over its ".part" file.
            f.isFile -> f.length()
            part.isFile -> part.length()
            else -> 0L
        }
    }

    /** Remove the pack and record that the user chose not to keep it. */
    fun delete(context: Context) {
        // Removing the whole directory also drops any ".part" files, so bytesPresent falls to 0.
        dir(context).deleteRecursively()
        prefs(context).edit().putBoolean(DECLINED, true).apply()
    }

    /** True once the pack has been declined; cleared by [clearDeclined]. */
    fun declined(context: Context): Boolean =
        prefs(context).getBoolean(DECLINED, false)

    fun clearDeclined(context: Context) {
        prefs(context).edit().putBoolean(DECLINED, false).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("elder_offline", Context.MODE_PRIVATE)

    private const val DECLINED = "declined"

    /**
     * The file is read in 64 KiB chunks, so the 239 MB model is never held in memory.
     */
    internal fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, 64 characters, the same form as the pinned values.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
