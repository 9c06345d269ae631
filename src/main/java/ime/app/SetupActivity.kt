/*
 * Builds the keyboard's setup and settings screen in code as one scrolling column, and rebuilds it
 * whole on every resume, permission answer and tap that changes a stored value, reading each row's
 * state back from the preferences files. The row helpers at the bottom (choice, toggle, switch,
 * field, button) write straight to preferences; all but the text fields then call build(), which
 * replaces the content view through screen(). The pack download runs on its own thread, and the
 * volatile flags it shares with the main thread drive the status text and a one-second rebuild
 * loop posted on the main looper.
 */
package ime.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.widget.doAfterTextChanged
import ime.app.offline.OfflinePack
import ime.app.offline.PackDownload
import ime.correct.FuzzyPinyin
import ime.elder.BuildConfig
import ime.elder.R
import ime.ui.Palette
import ime.ui.Profile
import ime.ui.TalkMode
import ime.ui.Tokens
import ime.ui.TypeScale
import ime.ui.elderButton
import kotlin.concurrent.thread

/**
 * The launcher and the keyboard's settings screen: the steps to turn the keyboard on, consent
 * and permissions, the settings the service reads, the offline pack and the debug switches.
 * Every change is written at once; the screen is rebuilt from the stored values.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Lazy because an activity's base context is not attached while its fields are initialised, so
     * getSharedPreferences cannot run that early.
     */
    private val prefs by lazy { getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE) }
    /**
     * Set at the start of every build(); button() and field() read it for row heights, so they
     * must not run before the first build.
     */
    private lateinit var profile: Profile
    private var root: LinearLayout? = null
    @Volatile private var downloading = false
    @Volatile private var failed = false
    /**
     * Posts the once-a-second rebuild while a download runs; onPause clears it.
     */
    private val ticks = Handler(Looper.getMainLooper())

    override fun onResume() {
        super.onResume()
        // The steps may have been done elsewhere (system settings, the consent screen).
        build()
    }

    override fun onPause() {
        super.onPause()
        // Stops the rebuild loop while hidden; onResume's build() posts it again if the download
        // is still running.
        ticks.removeCallbacksAndMessages(null)
    }

    private fun build() {
        // Read before root is reassigned below: it is the only link to the old ScrollView, whose
        // offset would otherwise be lost. Null on the first build, giving 0.
        val y = (root?.parent as? ScrollView)?.scrollY ?: 0
        Appearance.apply(this)
        profile = Profile.of(prefs.getString(TextPrefs.PROFILE, null))
        val column = screen()
        root = column
        column.addView(label(22f).apply { text = getString(R.string.setup_title) })
        steps(column)
        looks(column)
        speech(column)
        offline(column)
        // Only debug builds show this section; DebugFlags.get is false in release anyway.
        if (BuildConfig.DEBUG) debug(column)
        // A rebuild keeps the place the user scrolled to.
        (column.parent as ScrollView).let { scroll -> scroll.post { scroll.scrollTo(0, y) } }
    }

    private fun steps(root: LinearLayout) {
        section(root, R.string.setup_steps)
        val imm = getSystemService(InputMethodManager::class.java)
        // A null InputMethodManager counts as not enabled, through the == true comparison.
        val enabled = imm?.enabledInputMethodList?.any { it.packageName == packageName } == true
        // The stored default is a component name such as "ime.elder/ime.app.SomeService", so the
        // slash keeps a package whose name merely begins with ours from matching.
        val picked = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.startsWith("$packageName/") == true
        step(root, R.string.setup_enable, enabled) { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        step(root, R.string.setup_pick, picked) { imm?.showInputMethodPicker() }
        step(root, R.string.setup_consent, DisclosureActivity.accepted(this)) {
            startActivity(Intent(this, DisclosureActivity::class.java))
        }
        permission(root, R.string.setup_mic, Manifest.permission.RECORD_AUDIO)
        // Notification permission is a runtime request only from API 33; older phones get no row.
        if (Build.VERSION.SDK_INT >= 33) permission(root, R.string.setup_notify, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun looks(root: LinearLayout) {
        section(root, R.string.setup_looks)
        choice(root, R.string.setup_profile, TextPrefs.PROFILE, profile.name,
            listOf(Profile.BASELINE.name to getString(R.string.profile_baseline),
                Profile.TREMOR.name to getString(R.string.profile_tremor)))
        choice(root, R.string.setup_theme, TextPrefs.THEME, Tokens.palette.key,
            Palette.ALL.map { it.key to "${it.label}：${it.note}" })
        choice(root, R.string.setup_type_scale, TextPrefs.TYPE_SCALE,
            TypeScale.of(prefs.getString(TextPrefs.TYPE_SCALE, null)).key, TypeScale.entries.map { it.key to it.label })
    }

    private fun speech(root: LinearLayout) {
        section(root, R.string.setup_speech)
        // The marked mode comes from contextOf, which falls back to the remote setting and the
        // profile's default, so a row is marked even before the user picks one.
        choice(root, R.string.setup_talk_mode, TextPrefs.TALK_MODE, TelemetryUploader.contextOf(this).talk,
            listOf(TalkMode.TAP.name to getString(R.string.talk_tap), TalkMode.HOLD.name to getString(R.string.talk_hold)))
        toggle(root, R.string.setup_direct_output, TextPrefs.DIRECT_OUTPUT, false)
        toggle(root, R.string.setup_drop_final_mark, TextPrefs.DROP_FINAL_MARK, false)
        toggle(root, R.string.setup_read_back, TextPrefs.READ_BACK, false)
        toggle(root, R.string.setup_collect_audio, TextPrefs.COLLECT_AUDIO, false)
        // Focus mode is the one switch here that defaults to on.
        toggle(root, R.string.setup_focus_mode, TextPrefs.FOCUS_MODE, true)
        // Saved on every keystroke; field() does not rebuild, so typing keeps focus.
        field(root, R.string.setup_seed_terms, prefs.getString(TextPrefs.SEED_TERMS, "").orEmpty(), multiLine = true) {
            prefs.edit().putString(TextPrefs.SEED_TERMS, it).apply()
        }
        // The city lives in its own preferences file, trimmed on save.
        val place = getSharedPreferences("elder_place", MODE_PRIVATE)
        field(root, R.string.setup_city, place.getString("city", "").orEmpty(), multiLine = false) {
            place.edit().putString("city", it.trim()).apply()
        }
        fuzzy(root)
    }

    /** One switch per rule, and one that turns every rule off. */
    private fun fuzzy(root: LinearLayout) {
        root.addView(label(18f).apply { text = getString(R.string.setup_fuzzy) })
        // Absent means the defaults; the FUZZY_NONE sentinel means the user turned every rule off,
        // which an empty string could not say apart.
        val raw = prefs.getString(TextPrefs.FUZZY_PINYIN, null)
        val on = when (raw) {
            null -> FuzzyPinyin.DEFAULT
            TextPrefs.FUZZY_NONE -> emptySet()
            else -> FuzzyPinyin.parse(raw.split(',').map { it.trim() }).enabled
        }
        for (rule in FuzzyPinyin.Rule.entries) {
            switch(root, "${rule.label}（${rule.example}）", rule in on) {
                // For example, with rules A and B on, tapping B stores "B" removed as "A"; tapping
                // A next leaves the set empty, stored as FUZZY_NONE.
                val next = if (rule in on) on - rule else on + rule
                write(TextPrefs.FUZZY_PINYIN,
                    if (next.isEmpty()) TextPrefs.FUZZY_NONE else next.joinToString(",") { it.name })
            }
        }
        // Marked only for the sentinel, not when nothing is stored, since that means the defaults.
        button(root, getString(R.string.setup_fuzzy_none), raw == TextPrefs.FUZZY_NONE) {
            write(TextPrefs.FUZZY_PINYIN, TextPrefs.FUZZY_NONE)
        }
    }

    private fun offline(root: LinearLayout) {
        section(root, R.string.setup_offline)
        val installed = OfflinePack.installed(this)
        root.addView(label(18f, Tokens.INK_SECONDARY).apply {
            text = when {
                installed -> getString(R.string.setup_offline_installed)
                // Multiplying before dividing keeps the whole-number share: 150 MB of 300 MB gives
                // 50, where dividing first would give 0.
                downloading -> getString(R.string.setup_offline_progress,
                    (OfflinePack.bytesPresent(this@SetupActivity) * 100 / OfflinePack.totalBytes).toInt())
                failed -> getString(R.string.setup_offline_failed)
                else -> getString(R.string.setup_offline_missing)
            }
        })
        // While the download runs, the share on disk is shown once a second.
        ticks.removeCallbacksAndMessages(null)
        // Every build, tap-driven ones included, clears the pending tick before posting, so at
        // most one rebuild is ever waiting.
        if (downloading) ticks.postDelayed({ build() }, 1_000L)
        if (installed) {
            button(root, getString(R.string.setup_offline_delete), false) { OfflinePack.delete(this); build() }
        } else if (!downloading) {
            button(root, getString(R.string.setup_offline_download), false) { download() }
        }
    }

    /** The user asked for the pack, so an earlier "no" is forgotten. */
    private fun download() {
        OfflinePack.clearDeclined(this)
        // Set before the thread starts so the build at the end already shows progress and starts
        // the ticks.
        downloading = true
        thread(name = "elder-ime-pack") {
            PackDownload.auto(this)
            // auto() also declines quietly: a phone short of memory, a pack not offered.
            failed = !OfflinePack.installed(this)
            downloading = false
            // The thread may outlive the activity; a destroyed one is not rebuilt.
            runOnUiThread { if (!isDestroyed) build() }
        }
        build()
    }

    private fun debug(root: LinearLayout) {
        section(root, R.string.setup_debug)
        val flags = DebugFlags.prefs(this)
        for ((name, title) in DEBUG_SWITCHES) {
            val on = DebugFlags.get(this, name)
            // Writes the opposite of what is shown, then rebuilds to show the new state.
            switch(root, getString(title), on) { flags.edit().putBoolean(name, !on).apply(); build() }
        }
        for ((name, title) in listOf(DebugFlags.PROXY_BASE to R.string.setup_proxy_base,
            DebugFlags.PROXY_KEY to R.string.setup_proxy_key)) {
            // Trimmed on save; Backend.proxy treats a blank value as unset and falls back to the
            // build's proxy.
            field(root, title, flags.getString(name, "").orEmpty(), multiLine = false) {
                flags.edit().putString(name, it.trim()).apply()
            }
        }
    }

    // ── pieces ───────────────────────────────────────────────────────────

    private fun section(root: LinearLayout, title: Int) {
        root.addView(label(20f, Tokens.ACCENT_DEEP).apply {
            text = getString(title)
            setPadding(0, dp(24), 0, dp(4))
        })
    }

    private fun step(root: LinearLayout, title: Int, done: Boolean, go: () -> Unit) {
        // A finished step keeps its button, so the user can open the system screen again.
        val shown = getString(title) + if (done) getString(R.string.setup_done) else ""
        button(root, shown, done, if (done) R.drawable.ic_check else null, go)
    }

    private fun permission(root: LinearLayout, title: Int, name: String) {
        // The answer arrives in onRequestPermissionsResult, which rebuilds to show it.
        step(root, title, checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(name), REQ_PERMISSION)
        }
    }

    /** The stored choice is marked; a tap stores another. */
    private fun choice(root: LinearLayout, title: Int, key: String, current: String, options: List<Pair<String, String>>) {
        root.addView(label(18f).apply { text = getString(title) })
        for ((value, shown) in options) button(root, shown, value == current) { write(key, value) }
    }

    private fun toggle(root: LinearLayout, title: Int, key: String, fallback: Boolean) {
        // A stored value wins; without one the remote default for the key applies, then the given
        // fallback.
        val on = prefs.getBoolean(key, RemoteProps.defaultBool(this, key, fallback))
        switch(root, getString(title), on) { prefs.edit().putBoolean(key, !on).apply(); build() }
    }

    private fun switch(root: LinearLayout, title: String, on: Boolean, flip: () -> Unit) {
        button(root, "$title：${getString(if (on) R.string.on else R.string.off)}", on, null, flip)
    }

    private fun write(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
        build()
    }

    /**
     * Marked rows get the selection fill, an accent border and a check mark unless another icon is
     * passed.
     */
    private fun button(root: LinearLayout, shown: String, marked: Boolean, icon: Int? = null, onTap: () -> Unit) {
        root.addView(elderButton(this, profile, shown,
            fill = if (marked) Tokens.SELECT_FILL else Tokens.SURFACE,
            textColor = Tokens.INK, border = if (marked) Tokens.ACCENT_DEEP else Tokens.BORDER,
            icon = icon ?: if (marked) R.drawable.ic_check else null, onTap = onTap),
            LinearLayout.LayoutParams(MATCH, dp(profile.targetDp())).apply { topMargin = dp(8) })
    }

    /** Text written as it is typed. */
    private fun field(root: LinearLayout, title: Int, value: String, multiLine: Boolean, save: (String) -> Unit) {
        root.addView(label(18f).apply { text = getString(title) })
        root.addView(EditText(this).apply {
            setText(value)
            textSize = Tokens.sp(20f)
            inputType = InputType.TYPE_CLASS_TEXT or (if (multiLine) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
            minHeight = dp(profile.targetDp())
            doAfterTextChanged { save(it?.toString().orEmpty()) }
        }, LinearLayout.LayoutParams(MATCH, WRAP))
    }

    /**
     * Rebuilds whatever was answered, since the steps read the permission state afresh.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        build()
    }

    private companion object {
        /**
         * Both permission requests share this code; the result is not told apart by it.
         */
        const val REQ_PERMISSION = 1

        /** The switches the service reads through [DebugFlags.get]. */
        val DEBUG_SWITCHES = listOf(
            "simulate_offline" to R.string.debug_simulate_offline,
            "force_offline_asr" to R.string.debug_force_offline_asr,
            "show_asr_source" to R.string.debug_show_asr_source,
            "force_phone_arm" to R.string.debug_force_phone_arm,
            "no_streaming" to R.string.debug_no_streaming,
        )
    }
}
