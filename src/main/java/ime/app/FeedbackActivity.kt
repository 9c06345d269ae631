/*
 * Lets the user dictate feedback by voice, shows the recognized text for checking, and posts it as
 * JSON to the proxy's feedback endpoint. A first tap on the talk button checks consent and
 * microphone permission, then starts AudioCapture and, if VoiceGuard grants a permit, a streaming
 * channel whose partial text fills the words view. A second tap stops capture, onCaptured hands
 * the PCM to transcribe, and a background ASR call produces the final text, falling back to the
 * last partial. The text and its timestamp survive recreation through saved state. onResume and
 * onPause swap out the global onControlTap handler and release the microphone and stream.
 */
package ime.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import ime.asr.AsrResult
import ime.context.VoiceGuard
import ime.elder.R
import ime.ui.Profile
import ime.ui.Tokens
import ime.ui.elderButton
import ime.ui.onControlTap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Дать обратную связь голосом: надиктовать текст и отправить нам.
 *
 * Распознанный текст показываем пользователю до отправки.
 */
class FeedbackActivity : AppCompatActivity() {

    /**
     * Built lazily from the application context, so the recorder is not tied to this activity
     * instance.
     */
    private val capture by lazy { AudioCapture(applicationContext) }
    private lateinit var status: TextView
    private lateinit var words: TextView
    private lateinit var talk: TextView
    private lateinit var again: TextView
    private lateinit var send: TextView

    /**
     * Recognized text waiting to be sent. When it is blank, showIdle shows only the talk button,
     * and onSend refuses to send.
     */
    private var text: String = ""
    /**
     * Time in milliseconds when the text was recognized. 0 means unset, and onSend then stamps the
     * current time.
     */
    private var composedAt: Long = 0L
    /**
     * True from the start of capture in onTalk until onCaptured runs. While it is set, showIdle
     * does nothing and onPartial accepts text.
     */
    private var recording = false

    /**
     * Rounds dp to pixels. At density 2.75, dp(16) is round(44.0) = 44 px.
     */
    private fun dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

    /**
     * Read from preferences on every call. When no profile is stored, Profile.of receives null.
     */
    private fun profile(): Profile =
        Profile.of(getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).getString(TextPrefs.PROFILE, null))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Appearance.apply(this)

        // Restores the text after recreation. On a first launch the text is empty and composedAt
        // is 0.
        text = savedInstanceState?.getString(KEY_TEXT).orEmpty()
        composedAt = savedInstanceState?.getLong(KEY_AT) ?: 0L
        val profile = profile()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
            setBackgroundColor(Tokens.GROUND_TOP)
            val pad = dp(16)
            setPadding(pad, pad, pad, pad)
        }

        root.addView(label(22f).apply { this.text = getString(R.string.feedback_title) })

        status = label(18f, Tokens.INK_SECONDARY).apply {
            this.text = getString(R.string.feedback_hint)
            setPadding(0, dp(8), 0, dp(12))
        }
        root.addView(status)

        // Распознанный текст показываем до отправки.
        words = label(22f).apply {
            minHeight = dp(120)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                setColor(Tokens.SURFACE)
                setStroke(dp(2), Tokens.BORDER)
            }
        }
        root.addView(words, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(12) })

        // One height, the profile's target size, is shared by every action button in both layouts.
        val height = dp(profile.targetDp())
        talk = elderButton(this, profile, getString(R.string.feedback_talk),
            fill = Tokens.ACCENT, fillDeep = Tokens.ACCENT_DEEP, textColor = WHITE, border = null,
            sizeSp = 20f, icon = R.drawable.ic_mic) { onTalk() }.also {
            root.addView(it, LinearLayout.LayoutParams(MATCH, height)
                .apply { bottomMargin = dp(8) })
        }
        // The again and send buttons are created here but only added to the layout in the branch
        // below.
        again = elderButton(this, profile, getString(R.string.feedback_again),
            fill = Tokens.SURFACE_SUNKEN, textColor = Tokens.INK_SECONDARY, border = Tokens.BORDER,
            sizeSp = 18f, icon = R.drawable.ic_again) { reset() }
        send = elderButton(this, profile, getString(R.string.feedback_send),
            fill = Tokens.ACCENT, fillDeep = Tokens.ACCENT_DEEP, textColor = WHITE, border = null,
            sizeSp = 20f, icon = R.drawable.ic_send) { onSend() }
        val cancel = elderButton(this, profile, getString(R.string.feedback_cancel),
            fill = Tokens.SURFACE_SUNKEN, textColor = Tokens.INK_SECONDARY, border = Tokens.BORDER,
            sizeSp = 18f, icon = R.drawable.ic_close) { finish() }

        // На крупном профиле кнопки идут столбиком, главное действие — первым;
        // иначе в один ряд, главное действие — последним и шире остальных.
        if (profile.targetDp() >= 88) {
            listOf(send, again, cancel).forEach { root.addView(it, LinearLayout.LayoutParams(MATCH, height)
                .apply { topMargin = dp(8) }) }
        } else {
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(cancel, LinearLayout.LayoutParams(0, height, 1f))
                addView(again, LinearLayout.LayoutParams(0, height, 1f)
                    .apply { leftMargin = dp(8) })
                // Weights of 1, 1 and 1.4 give send 1.4 of 3.4 shares, about 41% of the row before
                // margins.
                addView(send, LinearLayout.LayoutParams(0, height, 1.4f)
                    .apply { leftMargin = dp(8) })
            })
        }

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Tokens.GROUND_TOP)
            addView(root)
        })
        // Runs after every view exists, so a restored text immediately shows send and again
        // instead of talk.
        showIdle()
    }

    /**
     * Builds a text view with the size scaled by Tokens.sp, 1.5× line spacing and slight letter
     * spacing.
     */
    private fun label(sp: Float, color: Int = Tokens.INK): TextView = TextView(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(sp))
        setTextColor(color)
        setLineSpacing(0f, 1.5f)
        letterSpacing = 0.04f
    }

    // Пока экран открыт, нажатия клавиатурных кнопок управления сюда не доходят;
    // прежний обработчик возвращаем в onPause.
    private var keyboardTaps: ((String) -> Unit)? = null

    override fun onResume() {
        super.onResume()
        // The handler is saved before it is cleared. If the two lines swapped, the handler would
        // be lost, and onPause would restore null.
        keyboardTaps = onControlTap
        onControlTap = null

        // Без согласия запись недоступна: кнопка ведёт в настройки.
        val ok = DisclosureActivity.accepted(this)
        // Checked on every resume, so returning from SetupActivity after accepting switches the
        // button back to recording.
        talk.text = getString(if (ok) R.string.feedback_talk else R.string.feedback_go_settings)
        status.text = getString(if (ok) R.string.feedback_hint else R.string.feedback_no_consent)
    }

    override fun onPause() {
        super.onPause()
        if (recording) capture.stop()
        // Уходя с экрана, освобождаем микрофон и потоковое соединение.
        streamingNow = false
        guard.leave()
        try { live?.release() } catch (_: Exception) {}
        // Puts back the handler taken in onResume. Each onResume/onPause pair restores exactly
        // what it removed.
        onControlTap = keyboardTaps
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TEXT, text)
        outState.putLong(KEY_AT, composedAt)
    }

    /**
     * Chooses between two states: talk only, or the text with send and again.
     */
    private fun showIdle() {
        // Во время записи экран отсюда не обновляем.
        if (recording) return
        val has = text.isNotBlank()
        send.isVisible = has
        again.isVisible = has
        talk.isVisible = !has
        words.text = if (has) text else ""
    }

    private fun reset() {
        text = ""
        composedAt = 0L
        // Clears the sent flag so that a new message can be sent after a successful one.
        sent = false
        status.text = getString(R.string.feedback_hint)
        showIdle()
    }

    private fun onTalk() {
        // Without consent, the tap opens setup instead of recording.
        if (!DisclosureActivity.accepted(this)) {
            startActivity(Intent(this, SetupActivity::class.java))
            return
        }
        if (!capture.hasPermission()) {
            // The result arrives in onRequestPermissionsResult, which calls onTalk again on a
            // grant.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
            return
        }
        // A second tap stops the capture. The result then arrives through onResult into onCaptured.
        if (recording) {
            capture.stop()
            return
        }
        recording = true
        // Drops the previous take's partial so that it cannot become the fallback text for this
        // one.
        streamed = ""
        talk.text = getString(R.string.feedback_stop)
        status.text = getString(R.string.feedback_listening)

        // Микрофон берём через VoiceGuard, как при диктовке; без его разрешения
        // потоковое распознавание не запускаем.
        guard.enter(true, 0)
        val ticket = guard.permit()
        // A channel is used only when both the permit and the lazily created live channel are
        // non-null.
        val channel = live.takeIf { ticket != null }
        streamingNow = false
        if (channel != null && ticket != null) try {
            // Промежуточный текст показываем, пока человек ещё говорит.
            channel.start(
                bias = null,
                permit = ticket,
                learning = null,
                onPartial = { partial, _ -> runOnUiThread { onPartial(partial) } },
                onError = { runOnUiThread { streamingNow = false } },
            )
            // Set only after start returns without throwing. Chunks are forwarded only while this
            // is true.
            streamingNow = true
        } catch (_: Exception) {
            // Не вышло — распознаем запись целиком после остановки.
            streamingNow = false
        }

        // Streaming failures never stop the recording itself. Exceptions from send are swallowed,
        // and the full audio is still transcribed at the end.
        capture.start(
            onChunk = { chunk ->
                if (streamingNow && channel != null) try { channel.send(chunk) } catch (_: Exception) {}
            },
            onLevel = null,
            onResult = { r -> runOnUiThread { onCaptured(r) } },
        )
    }

    // Последний промежуточный текст потокового распознавания.
    private var streamed = ""

    /**
     * True while the streaming channel is accepting audio. It is cleared on a stream error, in
     * onPause and when capture ends.
     */
    private var streamingNow = false

    /**
     * Ignores partials that arrive after recording has ended, so a late partial cannot overwrite
     * the final text.
     */
    private fun onPartial(partial: String) {
        if (!recording || partial.isBlank()) return
        streamed = partial.trim()
        words.text = streamed
        status.text = getString(R.string.feedback_listening)
    }

    // Потоковое распознавание; может отсутствовать.
    private val live by lazy { Backend.streaming(UserId.of(this)) { Auth.header(this) } }

    /**
     * The stream is stopped before the result is handled. Silence and Denied only change the
     * status and leave any earlier text in place.
     */
    private fun onCaptured(r: AudioCapture.Result) {
        recording = false
        talk.text = getString(R.string.feedback_talk)
        if (streamingNow) {
            try { live?.stop() } catch (_: Exception) {}
            streamingNow = false
        }
        when (r) {
            is AudioCapture.Result.Audio -> transcribe(r.pcm)
            AudioCapture.Result.Silence -> status.text = getString(R.string.try_again)
            is AudioCapture.Result.Denied -> {
                val msg = when (r.cause) {
                    AudioCapture.Result.Cause.NoPermission -> R.string.err_no_permission
                    AudioCapture.Result.Cause.Busy -> R.string.err_mic_busy
                    AudioCapture.Result.Cause.Unavailable -> R.string.err_mic_unavailable
                }
                status.text = getString(msg)
            }
        }
    }

    /**
     * The header lambda uses the stored header if there is one. Otherwise it obtains a token
     * through Auth.ensure and prefixes it with "Bearer ". A null token leaves the header null.
     */
    private fun transcribe(pcm: ByteArray) {
        val client = Backend.asr(UserId.of(this), UserId.kind(this))
            {
                // Без сохранённого заголовка пробуем получить токен заново.
                 Auth.header(this)
                    ?: Auth.ensure(this)?.let { "Bearer $it" }
            }
        if (client == null) {
            status.text = getString(R.string.feedback_failed)
            return
        }
        status.text = getString(R.string.feedback_transcribing)
        // Blocks a new capture while the request is running. It is re-enabled on the UI thread
        // whatever the outcome.
        talk.isEnabled = false
        thread(name = "elder-feedback-asr") {
            val result = try {
                client.transcribe(pcm, null)
            } catch (e: Exception) {
                // An exception becomes a recoverable Error. This gives an empty said below, so the
                // streamed text is used instead.
                AsrResult.Error(e.message ?: "error", recoverable = true)
            }
            runOnUiThread {
                talk.isEnabled = true
                val said = (result as? AsrResult.Text)?.text?.trim().orEmpty()
                // Если полное распознавание пустое, берём потоковый текст.
                val got = said.ifBlank { streamed }
                if (got.isBlank()) {
                    status.text = getString(R.string.try_again)
                    return@runOnUiThread
                }
                text = got
                composedAt = System.currentTimeMillis()
                sent = false
                status.text = getString(R.string.feedback_check)
                showIdle()
            }
        }
    }

    private fun onSend() {
        val proxy = Backend.proxy()
        // Set only after a successful post, so a tap during the 1.2 s before finish is ignored.
        if (sent) return // двойное нажатие не должно сделать двух сообщений
        if (proxy == null || text.isBlank()) {
            status.text = getString(R.string.feedback_failed)
            return
        }
        // Stays disabled for the whole request, so a second tap cannot start a parallel post. It
        // is re-enabled only on failure.
        send.isEnabled = false
        status.text = getString(R.string.feedback_sending)

        // Values are copied on the UI thread before the worker thread reads them, so a later reset
        // does not change what is sent.
        val body = text
        val profileId = profile().name
        val id = TelemetryUploader.installIdOf(this)
        if (composedAt <= 0L) composedAt = System.currentTimeMillis()
        val tM = composedAt

        thread(name = "elder-feedback-send") {
            val ok = try {
                val payload = JSONObject()
                    .put("install", id)
                    .put("user", UserId.of(this))
                    .put("user_kind", UserId.kind(this))
                    .put("t", tM)
                    .put("text", body)
                    .put("app", "1.0.0")
                    .put("ctx", JSONObject()
                        .put("profile", profileId)
                        .put("os", Build.VERSION.SDK_INT)
                        .put("model", Build.MODEL))
                    .put("log", AppLog.recent())

                // A new client is built for each send, with an 8 s connect timeout and 20 s read
                // and write timeouts.
                val client = OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build()
                val req = Request.Builder()
                    .url("${proxy.base}/v1/feedback")
                    .addHeader("X-Api-Key", proxy.key)
                    .addHeader(UserId.HEADER, UserId.of(this))
                    .let { Auth.apply(this, it) }
                    .addHeader(UserId.KIND_HEADER, UserId.kind(this))
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // Success means an HTTP 2xx status. use closes the response body either way.
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Exception) {
                false
            }
            runOnUiThread {
                if (ok) {
                    sent = true
                    status.text = getString(R.string.feedback_sent)
                    // Waits 1.2 s so that the sent status is visible before the screen closes.
                    words.postDelayed({ finish() }, 1_200L)
                } else {
                    send.isEnabled = true
                    status.text = getString(R.string.feedback_failed)
                }
            }
        }
    }

    private var sent = false

    /**
     * Entered in onTalk before permit is requested, and left in onPause.
     */
    private val guard = VoiceGuard()

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant retries recording. A denial or an empty result array does nothing.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            onTalk()
        }
    }

    companion object {
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        /**
         * Keys for the text and its timestamp in the saved instance state.
         */
        private const val KEY_TEXT = "feedback_text"
        private const val KEY_AT = "feedback_at"
        private const val REQ_AUDIO = 1
    }
}
