/*
 * Drives SetupActivity by tapping its labelled controls and typing into its text boxes. It then
 * checks that each reader of the stored settings sees them: Appearance and Tokens,
 * TelemetryUploader's context, DebugFlags, Backend.proxy and the raw preference files. It also
 * checks that the setup steps start the consent screen and request the microphone and notification
 * permissions. Finally it deletes the offline pack, which marks it declined, and asks for it
 * again, which clears that mark. The screen is built lazily at its first use, so each test starts
 * on a fresh activity.
 */
package ime.app

import android.Manifest
import android.widget.EditText
import android.widget.LinearLayout
import ime.app.offline.OfflinePack
import ime.elder.R
import ime.ui.Palette
import ime.ui.Tokens
import ime.ui.TypeScale
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * Lazy: the activity is built and set up at the first tap or type.
     */
    private val screen by lazy { Robolectric.buildActivity(SetupActivity::class.java).setup().get() }

    private fun tap(id: Int) = tap(screen, app.getString(id))

    /**
     * The text box is taken to be the sibling right after its label in the same LinearLayout; the
     * casts throw if the layout differs.
     */
    private fun type(label: Int, text: String) {
        val title = find(screen, app.getString(label))
        val column = title.parent as LinearLayout
        (column.getChildAt(column.indexOfChild(title) + 1) as EditText).setText(text)
    }

    @Test fun theStepsLeadToTheConsentScreenAndThePermissions() {
        tap(R.string.setup_consent)
        assertEquals(DisclosureActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        tap(R.string.setup_mic)
        // single() checks that the microphone step asks for that one permission alone.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        tap(R.string.setup_notify)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun eachSettingIsReadBackByItsReader() {
        tap(R.string.profile_tremor)
        tap(screen, Palette.CLAY.label)
        tap(screen, TypeScale.LARGEST.label)
        tap(R.string.talk_hold)
        // Each of the six switches is tapped once from its default.
        for (id in intArrayOf(R.string.setup_direct_output, R.string.setup_drop_final_mark, R.string.setup_read_back,
            R.string.setup_collect_audio, R.string.setup_focus_mode, R.string.debug_no_streaming)) tap(id)
        // Tapping the "zh = z" fuzzy pair turns that pair off.
        tap(screen, "zh = z")
        type(R.string.setup_seed_terms, "老伴，孙女")
        type(R.string.setup_city, " 杭州 ")
        type(R.string.setup_proxy_base, "https://localhost:8443/")
        type(R.string.setup_proxy_key, "k")

        Appearance.apply(app)
        assertEquals(Palette.CLAY, Tokens.palette)
        assertEquals(TypeScale.LARGEST.factor, Tokens.typeScale)
        val now = TelemetryUploader.contextOf(app)
        assertEquals(listOf("tremor", "HOLD"), listOf(now.profile, now.talk))
        assertEquals(listOf(true, true, false), listOf(now.direct, now.readback, now.focus))
        // The tapped pair ZH_Z leaves the fuzzy set, while CH_C is still in it.
        assertFalse("ZH_Z" in now.fuzzy.split('+'))
        assertTrue("CH_C" in now.fuzzy.split('+'))
        assertTrue(DebugFlags.get(app, "no_streaming"))
        // The trailing slash of the typed base is dropped.
        assertEquals(Proxy("https://localhost:8443", "k"), Backend.proxy())
        val text = app.getSharedPreferences(TextPrefs.FILE, 0)
        assertTrue(text.getBoolean(TextPrefs.DROP_FINAL_MARK, false) && text.getBoolean(TextPrefs.COLLECT_AUDIO, false))
        assertEquals("老伴，孙女", text.getString(TextPrefs.SEED_TERMS, null))
        // The spaces around the typed city are trimmed.
        assertEquals("杭州", app.getSharedPreferences("elder_place", 0).getString("city", null))

        tap(R.string.setup_fuzzy_none)
        // The "none" choice replaces the whole fuzzy set with FUZZY_NONE.
        assertEquals(TextPrefs.FUZZY_NONE, TelemetryUploader.contextOf(app).fuzzy)
    }

    @Test fun theOfflinePackCanBeDeletedAndAskedForAgain() {
        OfflinePack.dir(app).mkdirs()
        // Creates each pack file at its listed size, without writing content, so the pack reads as
        // installed.
        for (e in OfflinePack.FILES) RandomAccessFile(java.io.File(OfflinePack.dir(app), e.name), "rw").use { it.setLength(e.size) }
        tap(R.string.setup_offline_delete)
        assertFalse(OfflinePack.installed(app))
        // Deleting the pack also records it as declined.
        assertTrue(OfflinePack.declined(app))
        // Asking again forgets the "no"; with no pack host here the download fails, and says so.
        tap(R.string.setup_offline_download)
        assertFalse(OfflinePack.declined(app))
        waitFor("the download") { viewOf(screen, app.getString(R.string.setup_offline_failed)) != null }
    }
}
