package ime.app

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import ime.elder.R
import ime.ui.Profile
import ime.ui.Tokens
import ime.ui.elderButton

/**
 * Says what leaves the phone once the user agrees, and records the answer. Until the user
 * agrees nothing is sent, and speech is recognised on the phone alone.
 */
class DisclosureActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Appearance.apply(this)
        val profile = Profile.of(prefs(this).getString(TextPrefs.PROFILE, null))
        val root = screen()
        root.addView(label(22f).apply { text = getString(R.string.disclosure_title) })
        for (id in intArrayOf(R.string.disclosure_intro, R.string.disclosure_uses, R.string.disclosure_decline_note)) {
            root.addView(label(18f, Tokens.INK_SECONDARY).apply {
                text = getString(id)
                setPadding(0, dp(8), 0, dp(8))
            })
        }
        val height = dp(profile.targetDp())
        root.addView(elderButton(this, profile, getString(R.string.disclosure_accept),
            fill = Tokens.ACCENT, fillDeep = Tokens.ACCENT_DEEP, textColor = WHITE, sizeSp = 20f,
            icon = R.drawable.ic_check) { answer(true) },
            LinearLayout.LayoutParams(MATCH, height).apply { topMargin = dp(8) })
        root.addView(elderButton(this, profile, getString(R.string.disclosure_decline),
            fill = Tokens.SURFACE_SUNKEN, textColor = Tokens.INK_SECONDARY, border = Tokens.BORDER,
            icon = R.drawable.ic_close) { answer(false) },
            LinearLayout.LayoutParams(MATCH, height).apply { topMargin = dp(8) })
    }

    private fun answer(yes: Boolean) {
        prefs(this).edit()
            .putBoolean(TextPrefs.DISCLOSURE_ACCEPTED, yes)
            .putBoolean(TextPrefs.DISCLOSURE_ANSWERED, true)
            .apply()
        if (!yes) {
            // Withdrawn consent: the periodic upload stops and the server credential is dropped.
            UploadJob.cancel(this)
            Auth.invalidate(this)
        }
        finish()
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences(TextPrefs.FILE, Context.MODE_PRIVATE)

        /** True once the user agreed to what the screen lists; false before any answer. */
        fun accepted(context: Context): Boolean = prefs(context).getBoolean(TextPrefs.DISCLOSURE_ACCEPTED, false)
    }
}
