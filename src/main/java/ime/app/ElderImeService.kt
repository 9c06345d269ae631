package ime.app

import android.content.Intent
import android.icu.text.BreakIterator
import android.util.Log
import android.view.View
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import ime.app.offline.OfflineLiveAsr
import ime.app.offline.OfflinePack
import ime.app.offline.PackDownload
import ime.app.offline.SenseVoiceAsr
import ime.asr.BiasContext
import ime.asr.CorpusTag
import ime.asr.Http
import ime.asr.Json
import ime.asr.Pacing
import ime.buffer.TranscriptBuffer
import ime.context.AdoptedText
import ime.context.AppQuirks
import ime.context.InputTypeRouter
import ime.context.VoiceGuard
import ime.correct.FuzzyPinyin
import ime.correct.Lexicon
import ime.correct.Reader
import ime.correct.SpokenEdit
import ime.correct.Suggestions
import ime.correct.TablePhonetics
import ime.correct.Tidy
import ime.correct.WordRanker
import ime.elder.BuildConfig
import ime.elder.R
import ime.intent.FieldPurposeDetector
import ime.telemetry.AbArm
import ime.telemetry.CorrectionLog
import ime.telemetry.Event
import ime.telemetry.EventLog
import ime.telemetry.Metrics
import ime.telemetry.Telemetry
import ime.text.FieldMemory
import ime.text.MarkMode
import ime.ui.KeyboardView
import ime.ui.Palette
import ime.ui.Profile
import ime.ui.TalkMode
import ime.ui.Tokens
import ime.ui.TypeScale
import ime.vocab.CorrectionMemory
import ime.vocab.PersonalDictionary
import java.util.Locale
import kotlin.reflect.KProperty

/**
 * The input method service: wires the keyboard view to the recognisers,
 * the learned vocabulary and the user's settings.
 */
class ElderImeService : LifecycleInputMethodService() {

    /** Gates the microphone and learning for the current field. */
    private val guard = VoiceGuard()

    /** The clients below, built for the proxy of their first use and dropped when it changes. */
    private val proxyBound = ArrayList<ProxyBound<*>>()
    private fun <T> proxyBound(build: () -> T) = ProxyBound(build).also { proxyBound += it }

    /**
     * Request/response recogniser behind the backend. Signs with the stored
     * header, or with a freshly ensured token when there is none yet.
     */
    private val asr by proxyBound {
        Backend.asr(UserId.of(this), UserId.kind(this)) {
            // Without a stored header, a token is ensured. If that also fails, the lambda yields
            // null instead of a header.
            Auth.header(this) ?: "Bearer ${Auth.ensure(this) ?: return@asr null}"
        }
    }
    /** Streaming recogniser, if the backend provides one. */
    private val streaming: LiveAsr? by proxyBound {
        Backend.streaming(UserId.of(this)) { Auth.header(this) }
    }
    /** Null when no model endpoint is configured. */
    private val reader: Reader? by proxyBound {
        agentBase()?.let { (base, key) -> Reader(base, key) }
    }
    /** Null when no model endpoint is configured. */
    private val suggest: Suggestions? by proxyBound {
        agentBase()?.let { (base, key) -> Suggestions(base, key, phonetics = TablePhonetics) }
    }
    /** Null when no model endpoint is configured. */
    private val edits: SpokenEdit? by proxyBound {
        agentBase()?.let { (base, key) -> SpokenEdit(base, key) }
    }
    /** Kept on the service so a transcript survives the view being rebuilt around it. */
    private val buffer = TranscriptBuffer()
    /** Null when no model endpoint is configured. */
    private val tidy: Tidy? by proxyBound {
        agentBase()?.let { (base, key) -> Tidy(base, key) }
    }

    /** The user's learned terms, seeded from the seed list in settings. */
    private val dictionary by lazy {
        PersonalDictionary(PrefsTermStore(this), { seedTerms() })
    }

    /** Wrong-to-right pairs the user taught by hand. */
    private val corrections by lazy {
        CorrectionMemory(PrefsPairStore(this))
    }

    /** Observes the editor's text state. */
    private val probe = TextAccessProbe(
        { currentInputConnection },
        { currentInputEditorInfo },
    )

    /** Terms fed to the recognisers as context. */
    private var bias = BiasContext(emptyList())

    /** Install id and the ids of the server-side tables. */
    private val tablePrefs by lazy { getSharedPreferences("elder_tables", MODE_PRIVATE) }
    private val installId by lazy { TelemetryUploader.installIdOf(this) }
    private val tables by proxyBound {
        // Without a proxy there is no key, so the client is built with an empty one.
        proxy()
            ?.let { VolcTables(it.key, installId, it.base + "/v1/volc/tables?action=") }
            ?: VolcTables("", installId)
    }

    /** Local counters. */
    private val metrics: Metrics by lazy { Metrics(PrefsMetricsStore(this)) }

    private val eventLog by lazy {
        EventLog(PrefsEventStore(this), { System.currentTimeMillis() })
    }
    private val telemetry by lazy {
        Telemetry(eventLog, guard, { DisclosureActivity.accepted(this) })
    }
    private val uploader by lazy { TelemetryUploader(this, eventLog) }
    /** Every taught correction, with the rung that learnt it. */
    private val correctionLog by lazy { CorrectionLog(PrefsCorrectionLogStore(this)) }

    /** Learns the user's pauses to tune the streaming end window. */
    private val pacing by lazy {
        Pacing(object : Pacing.Store {
            private val prefs = getSharedPreferences("elder_pacing", MODE_PRIVATE)
            // An empty or malformed entry is dropped, so a missing value loads as an empty list.
            override fun load(): List<Int> =
                (prefs.getString("pauses", "") ?: "").split(',')
                    .mapNotNull { it.trim().toIntOrNull() }
            override fun save(pausesMs: List<Int>) =
                prefs.edit().putString("pauses", pausesMs.joinToString(",")).apply()
        })
    }
    /** Only the first utterance of the service's lifetime is measured. */
    private var firstUtterancePending = true

    /**
     * NEW_TASK is required to start an activity from a service context.
     */
    private val openFeedback: () -> Unit = {
        startActivity(Intent(this, FeedbackActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun rebuildClientsIfProxyChanged() {
        val now = proxy()
        // The first call only records the proxy. Later calls rebuild only when the proxy differs
        // by ==.
        if (clientsBuilt && now == clientsBuiltFor) return
        if (clientsBuilt) {
            // Drop the recognisers built for the old proxy before rebuilding the view.
            runCatching { streaming?.release() }
            keyboard?.releaseRecogniser()
            proxyBound.forEach { it.drop() }
            Log.i("ElderIme", "proxy setting changed — rebuilding the recogniser")
            val old = keyboard
            setInputView(onCreateInputView())
            // As on the other rebuild path, the old view is released once the new one is in.
            old?.release()
        }
        clientsBuiltFor = now
        clientsBuilt = true
    }

    private var clientsBuiltFor: Proxy? = null
    private var clientsBuilt = false

    private fun proxy(): Proxy? = Backend.proxy()

    /** Base URL and key of the model endpoint, or null when there is none. */
    private fun agentBase(): Pair<String, String>? {
        // A configured proxy takes precedence over the built-in endpoint.
        proxy()?.let { return "${it.base}/v1/llm/compatible-mode/v1" to it.key }
        if (BuildConfig.DASHSCOPE_API_KEY.isNotBlank() && BuildConfig.DASHSCOPE_BASE.isNotBlank())
            return "https://${BuildConfig.DASHSCOPE_BASE}/compatible-mode/v1" to BuildConfig.DASHSCOPE_API_KEY
        return null
    }

    /** Seed terms from settings: split on separators, trimmed, blank-filtered, deduped, capped. */
    private fun seedTerms(): List<String> =
        getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).getString(TextPrefs.SEED_TERMS, "").orEmpty()
            .split(*SEED_SEPARATORS).map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(MAX_SEEDS)

    /** Feeds the streaming client's timing events into the pacing model. */
    private fun watchPacing(client: VolcStreamingAsr) {
        client.endWindowMs = pacing.endWindowMs()
        client.onFirstUtterance { outcome, ms ->
            if (firstUtterancePending) {
                firstUtterancePending = false
                // An outcome name that matches no entry is recorded as SOCKET_FAILED.
                val o = Metrics.FirstUtterance.entries.find { it.name == outcome }
                    ?: Metrics.FirstUtterance.SOCKET_FAILED
                metrics.firstUtterance(o, ms)
                telemetry.recordForUtterance(
                    Event.Kind.ASR,
                    nums = mapOf("msToFirstText" to (ms ?: -1).toLong(),
                          "socketState" to client.socketState().toLong(),
                          "closeCode" to client.lastCloseCode().toLong(),
                          "endWindow" to client.endWindowMs.toLong(),
                          "outcome" to o.ordinal.toLong()),
                )
            }
        }
        client.onSentence { startMs, endMs ->
            synchronized(pacing) {
                // The gap between the previous sentence's end and this one's start is a pause.
                if (lastSentenceEndMs in 1 until startMs) {
                    pacing.observe(startMs - lastSentenceEndMs)
                }
                lastSentenceEndMs = endMs
                client.endWindowMs = pacing.endWindowMs()
            }
        }
        client.onPause { gapMs ->
            synchronized(pacing) {
                pacing.observe(gapMs)
                client.endWindowMs = pacing.endWindowMs()
            }
        }
    }
    private var lastSentenceEndMs = 0


    private fun refreshBias() {
        bias = BiasContext.of(dictionary.terms(), emptyList())
        keyboard?.updateBias(bias)
        syncTables()
    }

    /**
     * Pushes the vocabulary and the learned corrections to the server-side
     * tables, and points the streaming client at them.
     */
    private fun syncTables() {
        // Until disclosure is accepted nothing is pushed, and the streaming client gets neither
        // table ids, pacing nor city.
        if (!DisclosureActivity.accepted(this)) return
        // The terms and pairs are read on the calling thread, before the background thread starts.
        val vocab = dictionary.terms()
        val pairs = corrections.pairs().map { it.wrong to it.right }
        Thread({
            // The previous table id is passed in. A non-null result is persisted and given to the
            // streaming client, and a null result leaves the stored id untouched.
            tables.syncVocabulary(vocab, tablePrefs.getString(KEY_VOCAB, null))
                ?.let { tablePrefs.edit().putString(KEY_VOCAB, it.id).apply()
                        (streaming as? VolcStreamingAsr)?.boostingTableId = it.id }
            tables.syncCorrections(pairs, tablePrefs.getString(KEY_CORRECT, null))
                ?.let { tablePrefs.edit().putString(KEY_CORRECT, it.id).apply()
                        (streaming as? VolcStreamingAsr)?.correctTableId = it.id }
        }, "elder-ime-tables").start()
        (streaming as? VolcStreamingAsr)?.let {
            // These are the ids stored from earlier syncs. The background thread above overwrites
            // them once its own sync returns.
            it.boostingTableId = tablePrefs.getString(KEY_VOCAB, null)
            it.correctTableId = tablePrefs.getString(KEY_CORRECT, null)
            watchPacing(it)
            it.city = citySetting()
        }
    }

    override fun onCreate() {
        super.onCreate()
        Appearance.apply(this)
        probe.attach(this)
        uploader.configure()
    }

    // Forwarded to the probe, which only observes.
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        probe.onStartInput(attribute, restarting)
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int,
        newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        probe.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
    }

    override fun onUpdateExtractedText(token: Int, text: ExtractedText?) {
        super.onUpdateExtractedText(token, text)
        probe.onUpdateExtractedText(token, text)
    }

    override fun onUpdateCursorAnchorInfo(cursorAnchorInfo: CursorAnchorInfo?) {
        super.onUpdateCursorAnchorInfo(cursorAnchorInfo)
        probe.onUpdateCursorAnchorInfo(cursorAnchorInfo)
    }

    override fun onCreateInputView(): View {
        refreshBias()
        viewProfile = profileSetting()
        viewPalette = Tokens.palette.key
        viewTypeScale = Tokens.typeScale
        keyboard = KeyboardView(
            context = this,
            profile = viewProfile,
            asr = asr,
            streaming = streaming,
            suggest = suggest,
            edits = edits,
            tidy = tidy,
            bias = bias,
            buffer = buffer,
            guard = guard,
        ).apply {
            onCommit = ::commitSafely
            phonetics = TablePhonetics
            metrics = this@ElderImeService.metrics
            events = telemetry
            autoPunctuation = autoPunctuationSetting()
            talkMode = talkModeSetting()
            onAutoPunctuation = { on ->
                getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).edit().putBoolean(TextPrefs.AUTO_PUNCTUATION, on).apply()
            }
            onMarksAsSpaces = { on ->
                getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).edit().putBoolean(TextPrefs.MARKS_AS_SPACES, on).apply()
            }
            // First-run progress, kept across views.
            val prefs = getSharedPreferences("elder_first_run", MODE_PRIVATE)
            // When nothing is stored, the progress starts as the string "000".
            firstRunState = prefs.getString("done", "000") ?: "000"
            onFirstRunProgress = { prefs.edit().putString("done", it).apply() }
            onEditorAction = { action ->
                // The field's own action id first, the key's action otherwise.
                val fieldAction = currentInputEditorInfo?.actionId ?: 0
                currentInputConnection?.performEditorAction(
                    if (fieldAction != 0) fieldAction else action,
                )
            }
            fieldEmpty = {
                val ic = currentInputConnection
                ic != null && ic.getTextBeforeCursor(1, 0).isNullOrEmpty() &&
                    ic.getTextAfterCursor(1, 0).isNullOrEmpty()
            }
            reader = { onScreen, spoken, _ ->
                this@ElderImeService.reader?.read(
                    onScreen, spoken,
                    this@ElderImeService.bias.terms,
                    dictionary.terms() + this@ElderImeService.corrections.pairs().map { it.right },
                    TablePhonetics,
                )
            }
            correctedBefore = {
                // Most recent first.
                correctionLog.entries().asReversed().asSequence().map { it.wrong }.filter { it.isNotBlank() }
                    .distinct().take(40).toList()
            }
            // Logs each taught correction, and counts corrections of a word the user had already taught.
            recordCorrection = { wrong, right, pre, rung ->
                correctionLog.record(
                    CorrectionLog.Entry(wrong, right, pre, rung),
                    this@ElderImeService.guard.learningPermit(),
                )
                if (this@ElderImeService.corrections.pairs().any { it.right == wrong })
                    this@ElderImeService.metrics.correctedAgainAfterLearning()
            }
            fieldBefore = { currentInputConnection?.getTextBeforeCursor(2, 0)?.toString() ?: "" }
            onDeleteBefore = { currentInputConnection?.let { ic ->
                ic.beginBatchEdit(); try { ic.finishComposingText(); ic.deleteSurroundingText(1, 0) } finally { ic.endBatchEdit() } } }
            onFeedback = openFeedback
            onOpenSettings = { openSetup() }
            // Deletes everything around the cursor in one batch edit.
            onClearField = {
                currentInputConnection?.let { ic ->
                    ic.beginBatchEdit()
                    try {
                        ic.finishComposingText()
                        // At most 100000 characters on each side of the cursor are measured and
                        // deleted.
                        val before = ic.getTextBeforeCursor(100000, 0)?.length ?: 0
                        val after = ic.getTextAfterCursor(100000, 0)?.length ?: 0
                        ic.deleteSurroundingText(before, after)
                    } finally { ic.endBatchEdit() }
                }
            }
            // Hooked once: when the guard revokes, the current view drops its recogniser.
            if (!revokeHooked) { revokeHooked = true; this@ElderImeService.guard.onRevoke { keyboard?.releaseRecogniser() } }
            // Nothing is learned without a permit. The tables sync only when the memory reports a
            // change.
            onRemember = { wrong, right -> this@ElderImeService.guard.learningPermit()?.let { ok -> if (this@ElderImeService.corrections.remember(wrong, right, ok)) syncTables() } }
            onForgetCorrection = { wrong -> this@ElderImeService.corrections.forget(wrong); syncTables() }
            corrections = { raw ->
                val fix = this@ElderImeService.corrections.apply(raw)
                if (fix.changed) this@ElderImeService.metrics.learnedPairFired()
                fix.text to fix.used.map { it.right }
            }
            rememberedPairs = { this@ElderImeService.corrections.pairs() }
            // The same permit rule applies to terms, and the bias is refreshed only when a term
            // was really learned.
            onLearn = { term -> this@ElderImeService.guard.learningPermit()?.let { ok -> if (dictionary.learn(term, ok)) refreshBias() } }
            onUnlearn = { term -> dictionary.forget(term); refreshBias() }
            wordRanker = agentBase()?.let { (base, key) -> WordRanker(base, key) }
            onFuzzyRule = { rule ->
                val next = fuzzySetting().enabled + rule
                getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).edit()
                    .putString(TextPrefs.FUZZY_PINYIN, next.joinToString(",") { it.name }).apply()
                Thread({ Lexicon.warm(FuzzyPinyin(next)) }, "elder-ime-lexicon").start()
            }
        }
        // The view was assigned just above, so it is never null here.
        return keyboard!!
    }

    /** Logs how ICU splits a fixed sentence into words. */
    private fun probeSegmenter() {
        val out = StringBuilder()
        try {
            val it = BreakIterator.getWordInstance(Locale.SIMPLIFIED_CHINESE)
            it.setText(PROBE_FIXTURE); var s = it.first(); var e = it.next()
            while (e != BreakIterator.DONE) { out.append('[').append(PROBE_FIXTURE, s, e).append(']'); s = e; e = it.next() }
        } catch (t: Exception) { out.append("FAILED ").append(t.message) }
        Log.i("ElderSeg", "icu: $out")
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val type = info?.inputType ?: 0
        val pkg = info?.packageName
        // 0xF, 0xFF0 and 0xFF are the Android masks for the input class, the variation and the IME
        // action.
        Log.i("ElderField", "inputType=0x${Integer.toHexString(type)} class=0x${Integer.toHexString(type and 0xF)} variation=0x${Integer.toHexString(type and 0xFF0)} action=${info?.let { it.imeOptions and 0xff }}")
        Appearance.apply(this)
        // A changed profile, palette or type scale only shows after the view is rebuilt.
        if (profileSetting() != viewProfile ||
            Tokens.palette.key != viewPalette || Tokens.typeScale != viewTypeScale
        ) {
            val old = keyboard
            setInputView(onCreateInputView())
            // The old view is released only after the new one is installed.
            old?.release()
        }
        // This can replace the keyboard with a new view when the proxy changed, so the keyboard
        // assignments after this line go to whichever view is current by then.
        rebuildClientsIfProxyChanged()

        val surface = InputTypeRouter.route(type)
        val disclosed = DisclosureActivity.accepted(this)
        // Without disclosure the keyboard still works when the offline model can run.
        val offlineOnly = !disclosed && offlineUsable()
        // The setup prompt shows only when neither disclosure nor the offline model lets the
        // keyboard work.
        keyboard?.setupNeeded = !disclosed && !offlineOnly
        // This runs once per service lifetime after acceptance. The refreshed bias also runs the
        // table sync that was skipped before.
        if (disclosed && !acceptedSeen) {
            Push.init(this)
            acceptedSeen = true
            uploader.configure()
            refreshBias()
        }
        // The microphone needs disclosure or a usable offline model, a non-null EditorInfo, and
        // the app's own allowance for this input type.
        val micAllowed = (disclosed || offlineOnly) && info != null && AppQuirks.micAllowed(type, pkg)

        // The low byte of imeOptions is the editor action.
        val purpose = FieldPurposeDetector.detect(type, pkg, (info?.imeOptions ?: 0) and 0xff)
        val fieldKey = FieldMemory.key(pkg, info?.fieldId ?: 0, type, FieldPurposeDetector.isBrowser(pkg), purpose)
        val textPrefs = getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE)
        // The punctuation mode remembered for this field, if any.
        val mode = fieldKey?.let {
            // A stored value of any type is read through toString, and a failing read counts as
            // none.
            val stored = try { textPrefs.all[it]?.toString() } catch (e: Exception) { null }
            MarkMode.of(stored, marksAsSpacesSetting())
        }
        // 0x20000 is InputType.TYPE_TEXT_FLAG_MULTI_LINE.
        keyboard?.multiLineField = (type and 0x20000) != 0
        keyboard?.beginField(purpose, restarting, mode, fieldKey != null)
        keyboard?.onFieldPunctuation = { mark ->
            if (fieldKey != null) textPrefs.edit().putString(fieldKey, mark.stored).apply()
        }
        keyboard?.imeOptions = info?.imeOptions ?: 0
        guard.enter(micAllowed, info?.imeOptions ?: 0)
        telemetry.surface = surface
        telemetry.newSession()
        refreshCityFromServer()
        keyboard?.autoPunctuation = autoPunctuationSetting()
        keyboard?.talkMode = talkModeSetting()
        keyboard?.fuzzy = fuzzySetting()

        if (disclosed) {
            Thread({ PackDownload.auto(this) }, "elder-ime-pack-auto").start()
        }

        val offlineUsable = offlineUsable()
        // The offline recognisers are lazy, so the model is first built here when the offline pack
        // is usable.
        keyboard?.offline = if (offlineUsable) senseVoice else null
        keyboard?.offlineLive = if (offlineUsable) offlineLive else null
        keyboard?.simulateOffline = DebugFlags.get(this, "simulate_offline")
        // Without accepted disclosure, recognition is forced onto the device whatever the debug
        // flag says.
        keyboard?.forceOfflineAsr = DebugFlags.get(this, "force_offline_asr") || !DisclosureActivity.accepted(this)
        keyboard?.showAsrSource = DebugFlags.get(this, "show_asr_source")

        // Fetch a token off the main thread, then open the socket ahead of the first word.
        if (disclosed && Auth.token(this) == null) Thread({
            // The socket is opened early only once a token was obtained.
            if (Auth.ensure(this) != null) streaming?.preconnect()
        }, "elder-ime-auth").start()

        RemoteProps.refresh(this, uploader.envelopeContext(), TelemetryUploader.installIdOf(this))
        // The cloud arm is used unless the debug flag forces the phone or the remote property is
        // exactly true.
        keyboard?.abArm =
            if (!DebugFlags.get(this, "force_phone_arm") &&
                RemoteProps.bool(this, RemoteProps.USE_OFFLINE_FIRST) != true
            ) AbArm.CLOUD else AbArm.PHONE
        keyboard?.noStreaming = DebugFlags.get(this, "no_streaming") || RemoteProps.bool(this, RemoteProps.NO_STREAMING) == true
        // The feedback button can be switched off remotely.
        keyboard?.onFeedback = if (RemoteProps.bool(this, RemoteProps.FEEDBACK_BUTTON) == false) null else openFeedback

        // Warm the lexicon on a background thread so activation never waits on it.
        val fuzzy = fuzzySetting()
        Thread({ Lexicon.warm(fuzzy) }, "elder-ime-lexicon").start()
        keyboard?.dropFinalMark = getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).getBoolean(TextPrefs.DROP_FINAL_MARK, false)
        keyboard?.marksAsSpaces = marksAsSpacesSetting()
        // A value the user set wins, and the remote default applies only when none is stored.
        keyboard?.directOutput = getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE)
            .getBoolean(TextPrefs.DIRECT_OUTPUT, RemoteProps.defaultBool(this, TextPrefs.DIRECT_OUTPUT, false))
        keyboard?.readBack = getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE)
            .getBoolean(TextPrefs.READ_BACK, RemoteProps.defaultBool(this, TextPrefs.READ_BACK, false))
        // The learned terms may have changed since the view was built.
        if (dictionary.terms() != bias.terms) refreshBias()
        (streaming as? VolcStreamingAsr)?.city = citySetting()
        (streaming as? VolcStreamingAsr)?.focusMode = focusModeSetting()
        (streaming as? VolcStreamingAsr)?.focusShadow =
            RemoteProps.bool(this, RemoteProps.FOCUS_SHADOW) ?: false
        (streaming as? VolcStreamingAsr)?.speakerInfo = RemoteProps.bool(this, RemoteProps.SPEAKER_INFO) ?: true
        (streaming as? VolcStreamingAsr)?.corpusTag = {
            // Audio is tagged for collection only when collection is on.
            if (getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).getBoolean(
                    TextPrefs.COLLECT_AUDIO,
                    RemoteProps.bool(this, TextPrefs.COLLECT_AUDIO) == true)
            ) CorpusTag(
                TelemetryUploader.installIdOf(this),
                telemetry.session, telemetry.utterance,
                (keyboard?.abArm ?: AbArm.CLOUD).name,
                profileSetting().name,
            ) else null
        }
        keyboard?.showSurface(surface, micAllowed)
        offerAdoption(surface, micAllowed, restarting)
    }

    /** Selected text the user may replace by dictation, and where it started in the field. */
    private data class Adopted(val original: String, val start: Int)
    private var adopted: Adopted? = null
    private var revokeHooked = false

    private fun offerAdoption(surface: InputTypeRouter.Surface, micAllowed: Boolean, restarting: Boolean) {
        // A restart keeps the adopted text only while the view still holds it.
        if (!restarting || keyboard?.holdsAdoptedText != true) adopted = null
        keyboard?.withdrawAdoption()
        if (surface != InputTypeRouter.Surface.VOICE) return
        val ic = currentInputConnection ?: return
        // A failing query counts as no selection.
        val selection = try { ic.getSelectedText(0) } catch (e: Exception) { null }
        if (!AdoptedText.worthAdopting(selection, true, !micAllowed)) return

        val original = selection.toString()
        // The selection's absolute offset, used later to find the words again.
        val extracted = try { ic.getExtractedText(ExtractedTextRequest(), 0) } catch (e: Exception) { null }
        // The absolute offset is the extract's start plus the selection start within it, so 200
        // plus 15 gives 215. With no extracted text the adoption is not offered at all.
        val start = extracted?.let { it.startOffset + it.selectionStart } ?: return
        // The adoption is recorded only when the user accepts the offer.
        keyboard?.offerAdoption(original) { adopted = Adopted(original, start) }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        keyboard?.noteSessionEnded()
        // Stop the microphone as soon as the keyboard is hidden.
        keyboard?.stopCapture()
        uploader.maybeUpload()
        guard.leave()
        super.onFinishInputView(finishingInput)
    }

    /** Built on first use. */
    private val senseVoice by lazy { SenseVoiceAsr(this) }

    private val offlineLive by lazy { OfflineLiveAsr(senseVoice) }

    /**
     * The remote switch disables offline use only when it is explicitly false, so an unset value
     * allows it.
     */
    private fun offlineUsable(): Boolean =
        OfflinePack.installed(this) &&
            DeviceMemory.canRunOfflineAsr(this) &&
            RemoteProps.bool(this, RemoteProps.OFFLINE_PACK_OFFERED) != false

    private var viewProfile: Profile = Profile.DEFAULT
    private var viewPalette: String = Palette.DEFAULT.key
    private var viewTypeScale: Float = TypeScale.DEFAULT.factor
    private var acceptedSeen = false

    private fun talkModeSetting(): TalkMode {
        val prefs = getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE)
        // The user's choice first; a remote value of "auto" counts as unset.
        val fromRemote = prefs.getString(TextPrefs.TALK_MODE, null)
            ?: RemoteProps.string(this, RemoteProps.TALK_MODE).takeIf { it != "auto" }
        return TalkMode.of(fromRemote, profileSetting() == Profile.TREMOR)
    }

    private fun profileSetting(): Profile =
        Profile.of(getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).getString(TextPrefs.PROFILE, null))

    /** The city the user entered, else the one the server reported. */
    private fun citySetting(): String? {
        val place = getSharedPreferences("elder_place", MODE_PRIVATE)
        val mine = place.getString("city", null)?.trim()
        if (!mine.isNullOrBlank()) return mine
        return place.getString(CITY_FROM_SERVER, null)?.trim()?.takeIf { it.isNotBlank() }
    }

    /** Asks the server for the city at most once per [CITY_TTL_MS], unless the user set one. */
    private fun refreshCityFromServer() {
        if (!DisclosureActivity.accepted(this)) return
        val proxy = proxy() ?: return
        val place = getSharedPreferences("elder_place", MODE_PRIVATE)
        val mine = place.getString("city", null)?.trim()
        if (!mine.isNullOrBlank()) return
        val now = System.currentTimeMillis()
        if (now - place.getLong(CITY_ASKED_AT, 0L) < CITY_TTL_MS) return
        // The timestamp is written before the request, so a failed or empty answer is not retried
        // until the 24-hour window (86,400,000 ms) has passed.
        place.edit().putLong(CITY_ASKED_AT, now).apply()
        Thread({
            try {
                val res = Http.get(
                    "${proxy.base}/v1/where",
                    mapOf("X-Api-Key" to proxy.key),
                )
                // Only a 2xx answer with a non-blank city is stored. Every failure is swallowed
                // and leaves the previous value.
                if (res.code in 200..299) {
                    val city = Json.stringValue(res.body, "city")?.trim().orEmpty()
                    if (city.isNotBlank()) place.edit().putString(CITY_FROM_SERVER, city).apply()
                }
            } catch (e: Exception) {
            }
        }, "elder-ime-where").start()
    }

    private fun focusModeSetting(): Boolean =
        getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE)
            .getBoolean(TextPrefs.FOCUS_MODE, RemoteProps.defaultBool(this, TextPrefs.FOCUS_MODE, true))

    private fun fuzzySetting(): FuzzyPinyin {
        val raw = getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE).getString(TextPrefs.FUZZY_PINYIN, null)
            ?: return FuzzyPinyin()
        // An explicit marker, so that every rule switched off differs from never having chosen.
        if (raw == TextPrefs.FUZZY_NONE) return FuzzyPinyin(emptySet())
        return FuzzyPinyin.parse(raw.split(',').map { it.trim() }.filter { it.isNotEmpty() })
    }

    private fun markModeSetting(): MarkMode {
        val prefs = getSharedPreferences(TextPrefs.FILE, MODE_PRIVATE)
        // Until the user touches either switch, the remote default applies.
        if (!prefs.contains(TextPrefs.AUTO_PUNCTUATION) && !prefs.contains(TextPrefs.MARKS_AS_SPACES)) {
            // With neither switch touched, the remote mode applies, falling back to MARKS when it
            // gives none.
            return MarkMode.of(RemoteProps.string(this, RemoteProps.MARK_MODE)) ?: MarkMode.MARKS
        }
        // Once one switch is set, the other takes its default of true or false.
        return MarkMode.ofSettings(
            prefs.getBoolean(TextPrefs.AUTO_PUNCTUATION, true),
            prefs.getBoolean(TextPrefs.MARKS_AS_SPACES, false),
        )
    }

    private fun autoPunctuationSetting(): Boolean = markModeSetting().marks
    private fun marksAsSpacesSetting(): Boolean =
        markModeSetting() == MarkMode.SPACES

    /** Commits text, replacing the adopted selection instead when one is still held. */
    private fun commitSafely(text: String) {
        // Empty text is ignored and never clears a held adoption.
        if (text.isEmpty()) return
        val ic = currentInputConnection ?: return
        // The held adoption is cleared on every commit. It is used only while the view still holds
        // it, otherwise the text is committed normally.
        val take = adopted?.takeIf { keyboard?.holdsAdoptedText == true }
        adopted = null
        if (take != null) {
            replaceAdopted(ic, take, text)
            return
        }
        ic.beginBatchEdit()
        try {
            ic.finishComposingText()
            ic.commitText(text, 1)
        } finally {
            ic.endBatchEdit()
        }
    }

    private fun replaceAdopted(ic: InputConnection, take: Adopted, text: String) {
        val extracted = try { ic.getExtractedText(ExtractedTextRequest(), 0) } catch (e: Exception) { null }
        // The user may have edited the field since the offer, so the original words are looked up
        // again from their recorded start.
        val range = AdoptedText.locate(extracted?.text, take.original, take.start)
        if (range == null) {
            // When the words can no longer be found, the user is told and this dictation is not
            // committed.
            keyboard?.say(getString(R.string.adopt_lost))
            return
        }
        val offset = extracted?.startOffset ?: 0
        ic.beginBatchEdit()
        try {
            ic.finishComposingText()
            // The located range is inclusive and relative to the extracted text, so the end adds
            // one and both ends add the extract's offset. For example, a range of 10..13 with
            // offset 200 selects 210 to 214.
            ic.setSelection(range.first + offset, offset + range.last + 1)
            ic.commitText(text, 1)
        } finally {
            ic.endBatchEdit()
        }
    }

    private var keyboard: KeyboardView? = null

    /** Like lazy, but [drop] makes the next read build the value anew. */
    private class ProxyBound<T>(private val build: () -> T) {
        @Volatile private var held = lazy(build)
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = held.value
        fun drop() { held = lazy(build) }
    }

    private companion object {
        /** Upper bound on seed terms taken from settings. */
        const val MAX_SEEDS = 30

        /** How long to wait before asking the server for the city again. */
        const val CITY_TTL_MS = 24L * 60 * 60 * 1000

        const val PROBE_FIXTURE = "我要去十里河的协和医院看病"

        const val KEY_VOCAB = "boosting_table_id"
        const val KEY_CORRECT = "correct_table_id"

        const val CITY_FROM_SERVER = "city_from_server"
        const val CITY_ASKED_AT = "city_asked_at"

        val SEED_SEPARATORS = arrayOf("\n", ",", "，", "、", " ", "　", ";", "；")
    }

    fun openSetup() {
        startActivity(Intent(this, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The keyboard never switches to fullscreen extract mode.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onDestroy() { probe.detach(this); keyboard?.releaseShared(); keyboard = null; senseVoice.release(); super.onDestroy() }
}
