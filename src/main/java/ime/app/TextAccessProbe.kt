package ime.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.SurroundingText

/**
 * A test harness, not a feature.
 *
 * What it's for: TEXT ACCESS. This probe measures, on this hardware, which
 * `InputConnection` operations actually work:
 *
 *   read    — getTextBeforeCursor and friends; lengths; the extracted text.
 *   select  — a selection you can then act on.
 *   replace — take back the last committed text and put different text in
 *             its place.
 *
 * It makes no network call and stores nothing. Everything goes to logcat.
 */
class TextAccessProbe(
    private val connection: () -> InputConnection?,
    private val editor: () -> EditorInfo?,
) {

    /**
     * Held so detach can unregister the same instance; null while not attached.
     */
    private var receiver: BroadcastReceiver? = null

    // How often each editor callback has fired since the last input start.
    private var selectionEvents = 0
    private var anchorEvents = 0
    private var extractedEvents = 0
    /**
     * -1 means no mark. remark refuses to act until commit has set both ends.
     */
    private var markStart = -1

    fun attach(ctx: Context) {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent?) {
                // A null intent is dropped and never reaches run.
                if (i != null) this@TextAccessProbe.run(i)
            }
        }
        val filter = IntentFilter(ACTION)
        // The overload that takes an export flag exists only from API 33; older releases have only
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(r, filter)
        }
        receiver = r
    }

    fun detach(ctx: Context) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second detach is swallowed.
        receiver?.let { r -> runCatching { ctx.unregisterReceiver(r) } }
        receiver = null
    }

    /**
     * One step on demand, named by the broadcast's `op` extra; `text` goes to commit and remark.
     * For example: adb shell am broadcast -a ime.elder.PROBE --es op commit --es text 你好
     */
    internal fun run(i: Intent) {
        val ic = connection()
        if (ic == null) {
            Log.i(TAG, "no input connection")
            return
        }
        val text = i.getStringExtra("text").orEmpty()
        when (val op = i.getStringExtra("op")) {
            "read" -> read(ic)
            "limits" -> limits(ic)
            "commit" -> commit(ic, text)
            "remark" -> remark(ic, text)
            "select" -> selectAll(ic)
            "clear" -> clear(ic)
            else -> Log.i(TAG, "unknown op '$op'; use read, limits, commit, remark, select or clear")
        }
    }

    fun onStartInput(info: EditorInfo?, restarting: Boolean) {
        // Counters reset before the null check, so a start with no connection still clears them.
        selectionEvents = 0; anchorEvents = 0; extractedEvents = 0
        val ic = connection() ?: return
        read(ic)
    }

    fun onUpdateCursorAnchorInfo(info: CursorAnchorInfo?) {
        anchorEvents++
    }

    fun onUpdateExtractedText(token: Int, text: ExtractedText?) {
        extractedEvents++
    }

    fun onUpdateSelection(oldS: Int, oldE: Int, newS: Int, newE: Int, candS: Int, candE: Int) {
        selectionEvents++
    }

    // ── single observations ──────────────────────────────────────────────

    private fun read(ic: InputConnection) {
        val ei = editor()
        Log.i(TAG, describe(ei))
        
        // A: SELECTION PRIMITIVES
        Log.i(TAG, "getSelectedText(0)          = ${quote(ic.getSelectedText(0))}")
        // Flag 1 is InputConnection.GET_TEXT_WITH_STYLES, so spans are kept if the editor supplies
        // them.
        Log.i(TAG, "getSelectedText(WITH_STYLES)= ${quote(ic.getSelectedText(1))}")

        // B: EXTRACTED TEXT
        val flags = 0
        // Flags 0 leaves out GET_EXTRACTED_TEXT_MONITOR, so this is a single reading that asks for
        // no later updates.
        val et = ic.getExtractedText(request(), flags)
        Log.i(TAG, "getExtractedText(no flags)  = ${describe(et)}")

        // C: TEXT BEFORE/AFTER
        Log.i(TAG, "getTextBeforeCursor(2000)   = ${quote(ic.getTextBeforeCursor(2000, 0))}")
        Log.i(TAG, "getTextAfterCursor(2000)    = ${quote(ic.getTextAfterCursor(2000, 0))}")

        // D: CAPS MODE
        Log.i(TAG, "getCursorCapsMode           = ${ic.getCursorCapsMode(1)}")
        
        // E: SURROUNDING TEXT (API 31+)
        if (Build.VERSION.SDK_INT >= 31) {
            // getSurroundingText was added in API 31. The selection it reports is relative to
            // st.offset, the position of st.text in the field.
            val st = ic.getSurroundingText(2000, 2000, 0)
            Log.i(TAG, "getSurroundingText(31+)     = ${if (st == null) "NULL" else "sel=${st.selectionStart}..${st.selectionEnd} offset=${st.offset} text=${quote(st.text)}"}")
        }
    }

    /** Where the limits are is a fact about this device, not a constant. */
    private fun limits(ic: InputConnection) {
        // Sizes grow roughly tenfold so each log line shows where the editor starts truncating,
        // returning null or throwing, and how long each call took.
        for (n in intArrayOf(1, 10, 100, 1000, 5_000, 20_000, 100_000, 1_000_000)) {
            val t0 = System.nanoTime()
            // A throw is recorded and the loop goes on to the larger sizes.
            val got = runCatching { ic.getTextBeforeCursor(n, 0) }
            // Nanoseconds to milliseconds; 2,500,000 ns logs as 2.5ms.
            val ms = (System.nanoTime() - t0) / 1_000_000.0
            // len=-1 means the call returned null, which stays distinct from an empty result
            // (len=0).
            val outcome = got.fold({ "len=${it?.length ?: -1}" }, { "THREW ${it.javaClass.simpleName}" })
            Log.i(TAG, "getTextBeforeCursor($n) -> $outcome in ${"%.1f".format(ms)}ms")
        }
    }

    private fun commit(ic: InputConnection, text: String) {
        // The cursor is read before the edit; -1 when the editor gives no extracted text.
        val before = ic.getExtractedText(request(), 0)
        val cursor = before?.selectionEnd ?: -1
        // The batch makes finishing the composition and the commit reach the editor as one update.
        ic.beginBatchEdit()
        ic.finishComposingText()
        // newCursorPosition 1 leaves the cursor after the inserted text. With the cursor at 5,
        // committing "abc" gives mark 5..8.
        val ok = ic.commitText(text, 1)
        ic.endBatchEdit()
        val after = ic.getExtractedText(request(), 0)

        // Record the text's position, because this probe will want to act on it.
        markEnd = after?.selectionEnd ?: -1
        markStart = cursor

        Log.i(TAG, "commitText -> $ok; cursor $cursor -> $markEnd; mark=$markStart..$markEnd")
    }

    private var markEnd = -1

    /**
     * Turn the last committed text back into a composing region and, if [text]
     * is not empty, replace it with [text].
     */
    private fun remark(ic: InputConnection, text: String) {
        // Rejects both "never committed" (markStart -1) and a commit whose after-read failed
        // (markEnd -1 while markStart >= 0).
        if (markStart < 0 || markEnd < markStart) {
            Log.i(TAG, "no mark; run op=commit first")
            return
        }
        // This turns the existing span into composing text without changing it. The next step
        // tests whether it can also be replaced.
        Log.i(TAG, "setComposingRegion($markStart,$markEnd) -> ${ic.setComposingRegion(markStart, markEnd)}")
        Log.i(TAG, "  after region, getExtractedText = ${describe(ic.getExtractedText(request(), 0))}")
        // Does the field allow the region to be REPLACED, not merely seen?
        if (text.isNotEmpty()) {
            // setComposingText replaces the whole composing region; 1 leaves the cursor after the
            // new text.
            Log.i(TAG, "  setComposingText('$text') -> ${ic.setComposingText(text, 1)}")
            Log.i(TAG, "  after replace,  getExtractedText = ${describe(ic.getExtractedText(request(), 0))}")
        }
    }

    private fun selectAll(ic: InputConnection) {
        val et = ic.getExtractedText(request(), 0)
        // -1 when there is no extracted text; no selection is attempted then.
        val len = et?.text?.length ?: -1
        val ok = if (len >= 0) ic.setSelection(0, len) else false
        Log.i(TAG, "setSelection(0,$len) -> $ok")
        Log.i(TAG, "  then getSelectedText(0) = ${quote(ic.getSelectedText(0))}")
    }

    /** Clear the text around the cursor in one batch edit. */
    private fun clear(ic: InputConnection) {
        ic.beginBatchEdit()
        ic.finishComposingText()
        // 100,000 code units on each side is meant to reach both ends of the field. Text beyond
        // that span stays.
        ic.deleteSurroundingText(100_000, 100_000)
        ic.endBatchEdit()
        Log.i(TAG, "cleared -> ${describe(ic.getExtractedText(request(), 0))}")
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private fun request() = ExtractedTextRequest().apply {
        // token 1 tags this request. hintMaxChars and hintMaxLines are hints the editor may
        // ignore, so the returned text can be shorter than the field.
        token = 1
        hintMaxChars = 10_000
        hintMaxLines = 500
        flags = 0
    }

    private fun describe(info: EditorInfo?): String = if (info == null) "EditorInfo=NULL" else buildString {
        append("pkg=").append(info.packageName)
        append(" fieldId=").append(info.fieldId)
        append(" inputType=0x").append(Integer.toHexString(info.inputType))
        // The class is the masked low bits of inputType. TYPE_NULL is true when inputType is 0.
        append(" class=0x").append(Integer.toHexString(info.inputType and android.text.InputType.TYPE_MASK_CLASS))
        append(" TYPE_NULL=").append(info.inputType == 0)
        append(" imeOptions=0x").append(Integer.toHexString(info.imeOptions))
        append(" initialSelStart=").append(info.initialSelStart)
        append(" initialSelEnd=").append(info.initialSelEnd)
        append(" hint='").append(info.hintText).append("'")
    }

    private fun describe(et: ExtractedText?): String = if (et == null) "NULL" else buildString {
        append("len=").append(et.text?.length)
        append(" sel=").append(et.selectionStart).append("..").append(et.selectionEnd)
        append(" startOffset=").append(et.startOffset)
        append(" partial=").append(et.partialStartOffset).append("..").append(et.partialEndOffset)
        append(" flags=").append(et.flags)
        append(" text=").append(quote(et.text))
    }

    /**
     * Shows at most QUOTE chars and escapes newlines, so each reading stays on one logcat line.
     * The length shown is the full length, and a trailing … marks a cut.
     */
    private fun quote(cs: CharSequence?): String =
        if (cs == null) "NULL" else "len=${cs.length} '${cs.take(QUOTE).toString().replace("\n", "\\n")}${if (cs.length > QUOTE) "…'" else "'"}"

    companion object {
        const val TAG = "ElderProbe"
        const val ACTION = "ime.elder.PROBE"
        private const val QUOTE = 240
    }
}
