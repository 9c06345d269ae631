package ime.app.offline

import android.app.ActivityManager
import android.content.Context
import ime.app.DebugFlags
import ime.app.RemoteProps
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class PackDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tokens = ByteArray(5000) { (it * 7).toByte() }
    private val model = ByteArray(9000) { (it * 13).toByte() }
    private val host = StandInServer(packFiles = mapOf("tokens.txt" to tokens, "model.int8.onnx" to model)).start()
    private val dir = OfflinePack.dir(app).apply { mkdirs() }

    init {
        DebugFlags.prefs(app).edit().putString(DebugFlags.PACK_BASE, host.packBase).commit()
    }

    @After fun stop() = host.close()

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    @Test fun resumesByRangeAndDropsAFileWhoseHashDoesNotMatch() {
        // A part left by an interrupted download. Its bytes differ from the host's, so only a
        // resumed download (its bytes, then the host's from that offset on) matches the pin.
        val kept = ByteArray(2000) { 1 }
        File(dir, "tokens.txt.part").writeBytes(kept)
        val resumed = kept + tokens.copyOfRange(kept.size, tokens.size)
        val files = listOf(
            OfflinePack.Entry("tokens.txt", tokens.size.toLong(), sha(resumed)),
            OfflinePack.Entry("model.int8.onnx", model.size.toLong(), sha(model.reversedArray())),
        )
        assertFalse(PackDownload.download(app, files))
        assertArrayEquals(resumed, File(dir, "tokens.txt").readBytes())
        assertFalse(File(dir, "tokens.txt.part").exists())
        assertFalse(File(dir, "model.int8.onnx").exists() || File(dir, "model.int8.onnx.part").exists())
    }

    @Test fun autoStaysIdleUnlessThePackIsWantedAndThePhoneCanRunIt() {
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        fun memory(gb: Long) = am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = gb shl 30 })
        val props = app.getSharedPreferences(RemoteProps.FILE, Context.MODE_PRIVATE)
        // One gate shut at a time; the part left in place shows that nothing was fetched.
        memory(4)
        OfflinePack.delete(app)
        val part = File(dir.apply { mkdirs() }, "model.int8.onnx.part").apply { writeBytes(ByteArray(10)) }
        PackDownload.auto(app)  // declined
        OfflinePack.clearDeclined(app)
        memory(1)
        PackDownload.auto(app)  // too little memory
        memory(4)
        props.edit().putString("json", """{"offline_pack_offered":false}""").commit()
        PackDownload.auto(app)  // not offered
        assertArrayEquals(ByteArray(10), part.readBytes())
        props.edit().putString("json", "{}").commit()
        // Wanted: the pinned model is fetched, and the host's smaller file fails its check.
        PackDownload.auto(app)
        assertFalse(part.exists() || OfflinePack.installed(app))
    }
}
