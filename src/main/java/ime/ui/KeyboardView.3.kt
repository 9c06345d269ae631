package ime.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ime.app.LiveAsr
import ime.app.TtsReader
import ime.asr.AsrClient
import ime.asr.AsrResult
import ime.asr.Upgrade
import ime.buffer.TranscriptBuffer
import ime.correct.Complaint
import ime.correct.Understanding
import ime.elder.R
import ime.intent.SendPhrase
import ime.telemetry.AbArm
import ime.text.ChangeSummary
import java.util.WeakHashMap

class KeyboardView(
    context: Context,
    private val profile: Profile,
    private val buffer: TranscriptBuffer,
    private val tts: TtsReader,
) : FrameLayout(context) {

    private var mode = Mode.IDLE

    private var listening = false
    private var directOutput = false
    var offline: AsrClient? = null
    // Watches for the network to come back while an offline recording waits for a retry.
    private var offlineWatch: ConnectivityManager.NetworkCallback? = null
    // The recognition generation the watch was started for.
    private var offlineFor = 0
    private var lastAudio: ByteArray? = null
    private var retryMessage: String? = null
    private var confirmedChars = 0
    private var utteranceStart = 0 // where the utterance being dictated now began
    private var sentenceStart = 0  // where the current sentence began; judgement never reaches before it
    // Repairs applied from held-back complaints, wrong form to repair.
    private val pendingPairs = linkedMapOf<String, String>()
    // The colour each side button returns to when it is not pressed.
    private val sideResting = WeakHashMap<View, Int>()

    var noStreaming = false
    var simulateOffline = false

    var showAsrSource = false
        set(value) {
            field = value
            refreshFeedback()
        }

    var onOpenSettings: (() -> Unit)? = null
        set(value) {
            field = value
            refreshFeedback()
        }

    var onFeedback: (() -> Unit)? = null
        set(value) {
            field = value
            refreshFeedback()
        }

    private var readBackPending = false
    var readBack = false
    private var readButton: TextView? = null
    private var asrGeneration = 0
    private var struck: IntRange? = null
    var offlineLive: LiveAsr? = null
    var forceOfflineAsr = false

    private var lastUncorrected = ""
    private var lastAutoCorrections: List<String> = emptyList()
    private var hypothesis = ""
    private var lastSettled = ""
    private val MAX_JUDGED_DISCARD = 48
    @Volatile
    lateinit var abArm: AbArm

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    /**
     * Applies the corrector's verdict to the tail of the current utterance, but only
     * while the buffer is still exactly what was judged and nothing is struck.
     */
    private fun applyUnderstanding(
        out: Understanding,
        before: String,
    ) {
        // Judgement is applied only while the buffer is exactly what was judged, no strike is
        // pending and Upgrade.mayReplace allows it for the confirmed characters; otherwise the
        // verdict is dropped.
        if (buffer.text() != before || struck != null || !Upgrade.mayReplace(confirmedChars)) return
        val now = buffer.text()
        // The later of the utterance and sentence starts, so a correction never reaches into an
        // earlier sentence; clamped in case the buffer shrank.
        val start = maxOf(utteranceStart, sentenceStart).coerceIn(0, now.length)
        val whole = now.substring(start)
        val cut = judgementFrom(whole).coerceIn(0, now.length)
        val anchored = now.substring(cut)
        if (anchored.isBlank()) return
        when (out) {
            is Understanding.Write -> {
                // Only a judged Write that differs from the text is a correction.
                if (out.judged && out.text != anchored) {
                    val was = getContext().getString(R.string.tidied_up)
                    // The undo is recorded from the unchanged text before the delete and insert,
                    // so it restores the text as it was before the correction.
                    rememberUndoTo(now, was)
                    if (cut < now.length) buffer.delete(cut until now.length)
                    buffer.insert(cut, out.text)
                    say(getContext().getString(R.string.tidied_up))
                    redraw()
                }
            }

            is Understanding.Discard -> {
                // A discard is refused when the judged tail is longer than 48 characters.
                if (anchored.length > MAX_JUDGED_DISCARD) return
                val spoken = out.spoken.trim()
                val at =
                    if (spoken.isBlank()) {
                        -1
                    } else {
                        // The last occurrence is taken, as the most recent words are the ones just
                        // spoken; a blank phrase gives -1 and fails the check below.
                        now.lastIndexOf(spoken, now.length)
                    }
                // Deletes only a match that starts inside the current utterance or sentence and
                // ends within the buffer.
                if (at < start || at + spoken.length > now.length) return
                val words = getContext().getString(R.string.dropped_complaint, spoken)
                rememberUndoTo(now, words)
                buffer.delete(at until at + spoken.length)
                say(getContext().getString(R.string.dropped_complaint, spoken))
                val suggested = out.repair
                // A suggested repair is only announced here, never inserted.
                if (suggested != null) say(getContext().getString(R.string.repair_not_applied, suggested))
                redraw()
            }

            else -> {}
        }
    }

    /** Offers an undo back to the uncorrected text; the message names what changed. */
    private fun offerUndoForAutoCorrections(committed: String) {
        if (lastAutoCorrections.isEmpty() || committed.isEmpty()) return
        val current = buffer.text()
        // The most recent occurrence is taken. For example, with the text "ab cd", committed "cd"
        // and the uncorrected text "see dee", the revision is "ab see dee".
        val at = current.lastIndexOf(committed)
        if (at < 0) return
        val revision = current.substring(0, at) + lastUncorrected + current.substring(at + committed.length)
        rememberUndoTo(
            revision,
            getContext().getString(
                R.string.rewrote_as,
                ChangeSummary.of(lastUncorrected, committed),
            ),
        )
        // Cleared so each set of corrections offers its undo once.
        lastAutoCorrections = emptyList()
    }

    /**
     * Surfaces a complaint the corrector held back: the repair is applied with an
     * undo when the wrong words are still in the buffer, otherwise the dropped
     * complaint is reported.
     */
    private fun noteHeldBack(
        kept: Complaint.Kept,
        appended: Boolean = true,
    ) {
        // An unchanged complaint produces no message and no undo.
        if (!kept.changed) return
        val from = kept.wrong
        val to = kept.repair
        if (from != null && to != null) {
            val before = buffer.text()
            val start = before.lastIndexOf(from)
            if (start < 0) {
                say(getContext().getString(R.string.repair_not_applied, to))
                return
            }
            // When the complaint was appended, the undo target carries the dropped words, so
            // undoing brings them back.
            val was = if (appended) before + kept.dropped else before
            rememberUndoTo(was, getContext().getString(R.string.changed_to, from, to))
            buffer.replace(start until start + from.length, to)
            pendingPairs[from] = to
            redraw()
            return
        }
        val msg =
            getContext().getString(
                R.string.dropped_complaint,
                Band.quote(kept.dropped),
            )
        val alt = kept.repair
        val why = alt?.let { getContext().getString(R.string.repair_not_applied, it) }
        if (appended) {
            // The undo re-appends the dropped complaint. The message is passed to the undo, and
            // only the repair reason, if any, is spoken.
            rememberUndoTo(buffer.text() + kept.dropped, msg, true)
            say(why)
        } else {
            say(why ?: msg)
        }
    }

    /** Lands the streamed text: what has settled, or the live hypothesis when nothing has. */
    private fun landStreamedSplice() {
        // Settled text takes precedence, and the hypothesis is used only when nothing has settled.
        onTranscribed(AsrResult.Text(lastSettled.ifBlank { hypothesis }), null)
    }

    // Read-back: tapping reads the whole buffer; tapping again stops.
    private fun readOrStop() {
        if (tts.speaking) {
            tts.stop()
            return
        }
        readAloud(buffer.text(), 0)
    }

    // Reads the text; without a position it is looked up in the buffer.
    private fun readAloud(
        said: String,
        at: Int = -1,
    ) {
        // A negative position means the text is searched for in the buffer; if it is not found, -1
        // reaches the reader.
        tts.read(said, at.takeIf { it >= 0 } ?: buffer.text().indexOf(said))
    }

    // A touch anywhere but the read button stops the reading.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked, so a gesture stops reading once. The read button is
        // excluded so its own tap toggles through readOrStop rather than being stopped here first.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && tts.speaking && !onReadButton(ev)) {
            tts.stop()
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun onReadButton(ev: MotionEvent): Boolean {
        val button = readButton ?: return false
        if (!button.isShown) return false
        val at = IntArray(2)
        button.getLocationOnScreen(at)
        val x = ev.rawX
        val y = ev.rawY
        // Raw coordinates are screen-relative, matching getLocationOnScreen; the edges count as
        // inside.
        return x >= at[0] && x <= at[0] + button.width && y >= at[1] && y <= at[1] + button.height
    }

    private fun readBackNow() {
        // Reads back only when requested, still pending, speech is available and nothing is
        // listening or recognising.
        if (!readBack || !readBackPending || !tts.available || mode != Mode.IDLE || listening) return
        val current = buffer.text()
        val from = utteranceStart.coerceIn(0, current.length)
        val sentence = current.substring(from)
        val said = sentence.trim()
        // With direct output the send phrase is stripped before reading.
        val spoken = (if (directOutput) SendPhrase.strip(said)?.text else null) ?: said
        if (spoken.isBlank()) return
        // Cleared only once there is something to say, so a blank utterance leaves the read-back
        // pending.
        readBackPending = false
        // Only unstripped text still sits at the utterance's position in the buffer.
        readAloud(spoken, from.takeIf { spoken == said } ?: -1)
    }

    // Retries the last offline recording once a network is available again.
    // It listens only until the network comes back.
    private fun watchForNetwork() {
        // Only one watch at a time.
        if (offlineWatch != null) return
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        // Ties the retry to this recognition; a newer recognition makes the check below drop it.
        offlineFor = asrGeneration
        val watched =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The callback arrives off the UI thread; the work is posted back to the view.
                    post {
                        // Unregistered first so the retry fires at most once.
                        stopWatchingNetwork()
                        val audio = lastAudio ?: return@post
                        if (retryMessage == null || offlineFor != asrGeneration || listening) return@post
                        // Cleared before transcribing, so a second availability callback finds
                        // nothing to retry.
                        retryMessage = null
                        say(getContext().getString(R.string.offline_recognised))
                        transcribe(audio)
                    }
                }
            }
        try {
            connectivity.registerNetworkCallback(
                NetworkRequest
                    .Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                watched,
            )
            // Set only after registration succeeds; on failure the watch stays null and a later
            // call can try again.
            offlineWatch = watched
        } catch (_: Exception) {
        }
    }

    private fun stopWatchingNetwork() {
        val watched = offlineWatch ?: return
        // Cleared before unregistering so a failure there still leaves no watch recorded.
        offlineWatch = null
        try {
            context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(watched)
        } catch (_: Exception) {
        }
    }

    // The colour a side button returns to when nothing is pressing it.
    private fun rest(
        v: TextView,
        fill: Int,
    ) {
        // Stored even mid-press so the release restores the new colour.
        sideResting[v] = fill
        // A rest that lands mid-press waits for the release instead
        if (!v.isPressed) (v.background as? GradientDrawable)?.setColor(fill)
    }

    // Wider sidebar for profiles with large touch targets.
    private fun sidebarWidthDp(): Int = if (profile.targetDp() > 90) 88 else 72

    private fun sideItem(
        label: String,
        icon: Int?,
        pressWash: Boolean = true,
        onTap: () -> Unit,
    ): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(18f))
            setTextColor(0xFF262626.toInt())
            letterSpacing = 0.04f
            if (icon != null) {
                // Mutated so the tint does not change other users of the same drawable.
                ContextCompat.getDrawable(context, icon)?.mutate()?.also {
                    it.setTint(0xFF262626.toInt())
                    val px = dp(Tokens.iconDp(17f))
                    it.setBounds(0, 0, px, px)
                }.also { setCompoundDrawables(null, it, null, null) }
                compoundDrawablePadding = dp(4)
            }
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(Tokens.ACCENT)
            val glass = 0xFFFFFFFF.toInt()
            val rim =
                GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(glass)
                    setStroke(dp(2), Tokens.ACCENT)
                }
            background = rim
            // White is the unlatched rest; a different resting colour is read as "on" when
            // pressed.
            sideResting[this] = glass
            elderTap(
                to = this,
                profile = profile,
                onPress = { latched ->
                    val resting = sideResting[this] ?: glass
                    val on = resting != glass
                    if (latched && pressWash) {
                        // The push: a latch sinks to its depth, a key lights solid.
                        rim.setColor(if (on) Tokens.ACCENT_DEEP else Tokens.ACCENT)
                        setTextColor(0xFFFFFFFF.toInt())
                        restingIcon(this)?.setTint(0xFFFFFFFF.toInt())
                    } else {
                        // Release, or a press without the wash, returns to the resting colour,
                        // with text and icon in white when latched.
                        rim.setColor(resting)
                        setTextColor(if (on) 0xFFFFFFFF.toInt() else Tokens.ACCENT)
                        restingIcon(this)?.setTint(if (on) 0xFFFFFFFF.toInt() else Tokens.ACCENT)
                    }
                },
                onFire = {
                    onControlTap?.let { tap ->
                        // The punctuation key reports its "on" label.
                        val spoken =
                            if (label == context.getString(R.string.punct_label)) {
                                // The punctuation key reports its "on" label instead of its button
                                // label.
                                context.getString(R.string.punct_on)
                            } else {
                                label
                            }
                        tap(spoken)
                    }
                    onTap()
                },
            )
        }
}
