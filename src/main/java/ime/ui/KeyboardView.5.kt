package ime.ui

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ime.buffer.TranscriptBuffer
import ime.context.InputTypeRouter
import ime.correct.CharacterPicker
import ime.correct.CorrectionLoop
import ime.correct.FuzzyPinyin
import ime.correct.WordRanker
import ime.elder.R
import ime.telemetry.Metrics
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class KeyboardView(context: Context) : FrameLayout(context) {

    private enum class Mode { IDLE, LISTENING, RECOGNISING }

    private val profile = Profile(context)
    private val column = LinearLayout(context)
    private val buffer = TranscriptBuffer(profile)
    private var currentSurface: InputTypeRouter.Surface = InputTypeRouter.Surface.entries.first()
    private val actions = ActionZone()
    private val transcript: Transcript = Transcript(
        context,
        Tokens.sp(Tokens.photoPx(context)),
        Motion.enabled(context),
    )
    private val band = LinearLayout(context)
    private val sideScroll = ScrollView(context)
    private val sidebar = LinearLayout(context)
    private val sideSlotBox = LinearLayout(context)
    private val sideSoundBox = LinearLayout(context)
    private val sideActions = LinearLayout(context)
    private val attempts = CorrectionLoop.Tracker()

    private var mode = Mode.IDLE
    private var listening = false
    private var fuzzy: FuzzyPinyin = FuzzyPinyin(emptySet())

    var wordRanker: WordRanker? = null
    var onFuzzyRule: ((FuzzyPinyin.Rule) -> Unit)? = null

    private var insertAt: Int? = null
    private var struck: IntRange? = null
    private var pendingSuggestions: List<String> = emptyList()
    private var transientMessage: String? = null
    private var symbolPadOpen = false
    private var lastBandKey: String? = null

    /** Run of corrections on the current target. */
    private var correctingAt: Int? = null
    private var correctionTries = 0

    private var picksFor: Pair<String, CharacterPicker.Picks>? = null
    private var pickerDismissed: IntRange? = null
    private var pickerForced: IntRange? = null
    private var pickerRank = 0
    private var pickerSlot = -1
    private var pickerSound = 0
    private var pickerSoundChosen = false

    /** Height kept for the current [layoutShape]; it only grows until the shape changes. */
    private var heldShape = -1
    private var heldHeight = 0

    /** The height on screen now, and the ease running from [heightFrom] to [heightTo] since [heightAt]. */
    private var shownHeight = 0
    private var heightAt = 0L
    private var heightFrom = 0
    private var heightTo = 0

    private fun pickerIsOpen(): Boolean {
        val target = pickerTarget() ?: return false
        return !picksOf(target).isEmpty()
    }

    private fun buildPicker(): PickerPad? {
        val struck = struck ?: return null
        val target = pickerTarget() ?: return null
        val picks = picksOf(target)
        if (picks.isEmpty()) return null
        val pad = PickerPad(
            context,
            profile,
            picks,
            { word ->
                endCorrectionRun(target)
                // The rank is set only for the duration of replaceStruck and then reset to -1.
                // indexOf gives -1 for a word not in the list.
                pickerRank = picks.words.indexOf(word)
                replaceStruck(struck, word, Metrics.Rung.PICKER)
                pickerRank = -1
            },
            { index, letter ->
                endCorrectionRun(target)
                pickerRank = -1
                // Move on to the next slot that still has offers, if any.
                val next = picks.slots.drop(index + 1).firstOrNull { it.offers }?.index
                pickerSlot = next ?: -1
                replaceStruck(struck, CharacterPicker.replaced(target, index, letter), Metrics.Rung.PICKER, next != null)
            },
            {
                pickerDismissed = struck
                pickerForced = null
                pickerSlot = -1
                redraw()
            },
            { rule ->
                setFuzzy(FuzzyPinyin(fuzzy.enabled + rule))
                onFuzzyRule?.invoke(rule)
            },
            pickerSlot,
            pickerSound,
            pickerSoundChosen,
        )
        rankWords(pad, target, struck, picks)
        return pad
    }

    /** Reorders the picker's words off the main thread; the result only applies if the same strike is still open. */
    private fun rankWords(pad: PickerPad, target: String, sel: IntRange, picks: CharacterPicker.Picks) {
        val ranker = wordRanker ?: return
        // Nothing to reorder with fewer than two words, and a list already ranked is not ranked
        // again.
        if (picks.words.size < 2 || picks.wordsRanked) return
        // The text is read on the UI thread before the worker starts.
        val text = buffer.text()
        thread(name = "elder-ime-rank") {
            val ranked = ranker.rank(text, sel, picks.words)
            post {
                // Drops the result if the strike or target changed while ranking ran. Otherwise an
                // old list would reorder a newer picker.
                if (struck != sel || pickerTarget() != target) return@post
                val current = picksFor?.takeIf { it.first == target }?.second ?: return@post
                picksFor = target to current.copy(
                    words = if (ranked.isEmpty()) current.words else ranked,
                    wordsRanked = true,
                )
                if (ranked.isNotEmpty()) pad.updateWords(ranked)
            }
        }
    }

    private fun stackedPickerFits(): Boolean {
        // Uses the same 55% screen cap as onMeasure.
        val room = (resources.displayMetrics.heightPixels * 0.55f).toInt() - fixedHeight()
        return dp(profile.targetDp()) + dp(4) + PickerPad.floorPx(resources, profile) <= room
    }

    private fun endCorrectionRun(target: String) {
        attempts.clear(target)
        correctingAt = null
        correctionTries = 0
    }

    private fun dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

    /** Packs everything that changes the keyboard's natural height into one key. */
    private fun layoutShape(): Int {
        val flags = (if (transcript.visibility == GONE) 1 else 0) or
            (if (symbolPadOpen) 2 else 0) or
            (if (pickerIsOpen()) 4 else 0) or
            (currentSurface.ordinal shl 3) or
            (profile.targetDp() shl 6) or
            ((resources.configuration.fontScale * Tokens.typeScale * 10f).toInt().coerceIn(0, 63) shl 8)
        // Packs the shape into one int that is only compared for equality, never decoded. Width
        // goes in 32 px buckets from bit 14, so 1080 px gives 33 shl 14, and a small width change
        // inside one bucket keeps the held height.
        return (measuredWidth / 32 shl 14) or flags
    }

    internal fun snapHeight() {
        // A shown height of zero makes the next measure skip the ease.
        shownHeight = 0
        requestLayout()
    }

    /** Eases toward [target] over 200 ms when motion is on and the jump is large enough to notice. */
    private fun easedHeight(target: Int): Int {
        if (target <= 0) return target
        if (shownHeight != 0 && Motion.enabled(context) && abs(target - shownHeight) >= dp(8)) {
            val from = shownHeight
            // A new target restarts the ease from the height shown now. The same target lets the
            // running ease continue.
            if (target != heightTo && target != from) {
                heightFrom = from
                heightTo = target
                heightAt = SystemClock.uptimeMillis()
            }
            // If no ease is running, the view jumps straight to the target.
            if (heightAt == 0L) { shownHeight = target; return target }
            val progress = (SystemClock.uptimeMillis() - heightAt) / 200f
            if (progress >= 1f) {
                heightAt = 0L
                shownHeight = heightTo
                // Asks for one more layout so the final height is measured without easing.
                postOnAnimation { requestLayout() }
                return heightTo
            }
            val e = Tokens.EASE_STANDARD.getInterpolation(progress.coerceAtLeast(0f))
            shownHeight = (heightFrom + (heightTo - heightFrom) * e).toInt()
            postOnAnimation { requestLayout() }
            return shownHeight
        }
        // Small jumps, the first measure after a snap, and motion being off all land at once.
        shownHeight = target
        heightTo = target
        heightAt = 0L
        return target
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The action zone gets no budget while the natural height is measured. Its real budget is
        // set below, once the rung height is known.
        actions.setBudget(0)
        val maxH = (resources.displayMetrics.heightPixels * 0.55f).toInt()

        val sideW = if (sideScroll.visibility != GONE) dp(sidebarWidthDp()) else 0
        column.measure(
            MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight - sideW).coerceAtLeast(1), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((maxH - paddingTop - paddingBottom).coerceAtLeast(1), MeasureSpec.AT_MOST),
        )
        val main = column.measuredHeight + paddingTop + paddingBottom
        val minimum = minimumUsableHeight()

        val sideParams = sideScroll.layoutParams as? ViewGroup.MarginLayoutParams
        // Fixed-height sidebar rows with their margins; the action, slot and sound boxes are not counted.
        val sideRows = (0 until sidebar.childCount).sumOf { i ->
            val child = sidebar.getChildAt(i)
            if (child === sideActions || child === sideSlotBox || child === sideSoundBox) {
                0
            } else {
                val params = child.layoutParams as? ViewGroup.MarginLayoutParams
                (params?.height?.takeIf { it > 0 } ?: 0) + (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0)
            }
        }
        val sideHeight = if (sideScroll.visibility == VISIBLE) {
            sideRows + sidebar.paddingTop + sidebar.paddingBottom + (sideParams?.topMargin ?: 0) + (sideParams?.bottomMargin ?: 0) +
                paddingTop + paddingBottom
        } else {
            0
        }
        // Main content and the sidebar rows are each capped at 55% of the screen, and the minimum
        // usable height is the floor. For example, with maxH 1100, main 700, minimum 500 and
        // sidebar 900, the result is 900.
        val wanted = max(min(main, maxH), max(minimum, min(sideHeight, maxH)))

        // Within one shape the height only grows, so the keyboard does not shrink under the user's hand.
        val shape = layoutShape()
        // A new shape resets the held height to what is wanted now. Within the same shape the
        // larger of held and wanted wins: wanted 900 then 850 keeps 900.
        val rung = if (shape != heldShape) {
            heldShape = shape; heldHeight = wanted
            wanted
        } else if (wanted > heldHeight) {
            heldHeight = wanted; wanted
        } else {
            heldHeight
        }

        if (sideScroll.visibility == VISIBLE) {
            val params = sideScroll.layoutParams as? ViewGroup.MarginLayoutParams
            val topMargin = params?.topMargin ?: 0
            val bottomMargin = params?.bottomMargin ?: 0
            val available = rung - paddingTop - paddingBottom - topMargin - bottomMargin
            if (available > 0) {
                sideScroll.measure(
                    MeasureSpec.makeMeasureSpec(sideScroll.measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY))
            }
        }
        // The action zone gets whatever is left after the fixed parts, never less than zero.
        actions.setBudget((rung - fixedHeight()).coerceAtLeast(0))

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rung, MeasureSpec.EXACTLY))
        setMeasuredDimension(measuredWidth, rung)
        // Children are measured at the full rung height, while the view reports the eased height,
        // so content does not reflow during the ease.
        setMeasuredDimension(measuredWidth, easedHeight(rung))
    }

    internal fun minimumUsableHeight(): Int {
        return fixedHeight() + if (pickerIsOpen()) PickerPad.floorPx(resources, profile) else dp(profile.targetDp())
    }

    /** Height of everything but the action zone: paddings, spacing, transcript floor and band. */
    private fun fixedHeight(): Int {
        val sidePadding = column.paddingTop + column.paddingBottom
        val transcriptHeight = if (transcript.visibility == GONE) 0 else transcript.floorHeight()
        return paddingTop + paddingBottom + sidePadding + dp(12) * 2 + transcriptHeight + band.measuredHeight
    }

    /** Keeps the bottom row above the navigation bar by padding [v] with its inset. */
    private fun applyBottomInset(v: View, insets: WindowInsets): WindowInsets {
        // API 30 and later read the navigation bar inset. Older versions fall back to the system
        // window inset.
        val bottom = if (Build.VERSION.SDK_INT >= 30) {
            insets
                .getInsets(WindowInsets.Type.navigationBars())
                .bottom
        } else {
            @Suppress("DEPRECATION")
            insets.systemWindowInsetBottom
        }
        // Padding is set only when it differs, because setting it again would request another
        // layout.
        if (v.paddingBottom != bottom) {
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
        }
        return insets
    }

    /** Caret placed next to the letter at [index]; announced only while idle and in range. */
    private fun placeCaret(index: Int, before: Boolean) {
        if (!listening && mode == Mode.IDLE && index >= 0 && index <= buffer.text().length) {
            struck = null
            pendingSuggestions = emptyList()
            insertAt = index
            val text = buffer.text()
            transientMessage = if (before) {
                // Offsets are counted in code points, so a surrogate pair is quoted whole rather
                // than split.
                context.getString(R.string.caret_before_letter, text.substring(index, text.offsetByCodePoints(index, 1)))
            } else {
                context.getString(R.string.caret_after_letter, text.substring(text.offsetByCodePoints(index, -1), index))
            }
        }
        redraw()
    }

    private fun clearStrike() {
        struck = null
        pendingSuggestions = emptyList()
        // The insertion point is kept while listening or recognising, so dictation still lands
        // there.
        if (!listening && mode == Mode.IDLE) {
            insertAt = null
        }
        redraw()
    }

    private fun speak(message: String?, note: Boolean = false) {
        val text = message ?: ""
        // Only the length is logged, not the text.
        Log.i("ElderKeyboard", "band: len=${text.length} note=$note")
        if (transcript.narrationForTest() != text) {
            val continues = continues(transcript.narrationForTest(), text)
            transcript.setNarration(text, note)
            if (text.isNotBlank() && !continues) {
                Motion.appear(transcript)
            }
        }
    }

    internal fun narrationForTest(): String = transcript.narrationForTest()

    /** True when [next] is [previous] with only its numbers changed, so it needs no fresh entrance. */
    private fun continues(previous: String, next: String): Boolean {
        if (previous.isBlank() || next.isBlank()) return false
        val digits = Regex("[0-9]+")
        // Digit runs are collapsed before comparing: "3 of 12" and "4 of 12" both become "# of #"
        // and so count as a continuation.
        return digits.replace(previous, "#") == digits.replace(next, "#")
    }

    /** Shows or hides the band and animates it in only when its visible content changed. */
    private fun fadeBandIfChanged() {
        // The band is hidden when it has no children or on the number pad surface.
        band.visibility = if (band.childCount != 0 && currentSurface != InputTypeRouter.Surface.NUMBER_PAD) VISIBLE else GONE
        val key = StringBuilder()
        ViewTree.walk(band) { v ->
            if (v is TextView) key.append(v.text).append('\u001f')
            key.append(v.visibility).append('|')
        }
        val s = key.toString()
        if (s != lastBandKey) {
            lastBandKey = s
            Motion.appear(band)
        }
    }
}
