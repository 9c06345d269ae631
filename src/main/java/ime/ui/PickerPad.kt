/*
 * Builds a touch panel for choosing a replacement for one slot of a typed word: a horizontally
 * scrolling row of whole-word buttons on top, and below it a scrolling grid of candidate
 * characters, optionally beside a column of sound buttons. The init block assembles the views once
 * and then renders the sounds, chooser and grid. onMeasure later rebuilds the grid when the width
 * changes the column count, and resizes the body to the available height. Tapping a sound updates
 * sound, soundChosen and enabledHere, which candidates() reads before the grid is rebuilt, while
 * word and character taps are handed to the caller's callbacks.
 */
package ime.ui

import android.content.Context
import android.content.res.Resources
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ime.correct.CharacterPicker
import ime.correct.FuzzyPinyin
import ime.elder.R

/**
 * The hand-pick panel: a row of whole-word choices above a grid of candidate
 * characters for the active slot, with an optional column of sounds
 * (syllables) beside the grid.
 */
class PickerPad(
    context: Context,
    private val profile: Profile,
    private val picks: CharacterPicker.Picks,
    private val onPickWord: (String) -> Unit,
    private val onPickCharacter: (Int, Char) -> Unit,
    private val onCancel: () -> Unit,
    private val onEnableRule: (FuzzyPinyin.Rule) -> Unit = {},
    startSlot: Int = -1,
    startSound: Int = 0,
    startSoundChosen: Boolean = false
) : LinearLayout(context) {

    // Targets of at least ROOMY_TARGET_DP get one visible row and smaller ones get two, so a 72dp
    // target shows two rows.
    private val rows = if (profile.targetDp() >= ROOMY_TARGET_DP) 1 else 2
    // Starts at 5 and is replaced in onMeasure once a real width is known.
    private var cols = 5

    private val slots = picks.slots

    // startSlot is used only when it is in range and that slot offers choices; otherwise the first
    // offering slot is used, or 0 when none offers, because indexOfFirst returns -1.
    private var slot = (startSlot.takeIf { it in slots.indices && slots[it].offers }
        ?: slots.indexOfFirst { it.offers }.coerceAtLeast(0))
    // Negative starts become 0, but the value may still exceed the sound list, which candidates()
    // handles with getOrNull.
    private var sound = startSound.coerceAtLeast(0)
    // When true, the selected sound's own list replaces the slot's list in candidates().
    private var soundChosen = startSoundChosen
    // Rules turned on by sound taps in this panel; since add returns false for a repeat,
    // onEnableRule fires at most once per rule.
    private val enabledHere = HashSet<FuzzyPinyin.Rule>()

    private val chooser = LinearLayout(context).apply { orientation = HORIZONTAL }
    // Replaced only by updateWords, which allows a reordering of the same set.
    private var words: List<String> = picks.words

    private val sounds = LinearLayout(context).apply { orientation = VERTICAL }
    private val soundScroller = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }
    private val soundDivider = divider()
    // Count of sound buttons created so far; each page appends from this index.
    private var soundsBuilt = 0

    private val body = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val grid = GridLayout(context).apply { columnCount = cols }
    private val scroller = ScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    init {
        orientation = VERTICAL
        contentDescription = context.getString(R.string.pick_by_hand)

        // The chooser row is exactly one target cell tall, which is the cell() that onMeasure
        // subtracts from the available height.
        addView(chooser, LinearLayout.LayoutParams(MATCH_PARENT, cell()))
        scroller.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        soundScroller.addView(sounds, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        body.addView(soundScroller, LinearLayout.LayoutParams(sidebarWidth(), MATCH_PARENT))
        body.addView(soundDivider, LinearLayout.LayoutParams(dp(1), MATCH_PARENT).apply {
            leftMargin = dp(4); rightMargin = dp(4); topMargin = dp(8); bottomMargin = dp(8)
        })
        body.addView(scroller, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        // The body starts at the natural viewport height; onMeasure may later shrink it toward the
        // list floor.
        addView(body, LinearLayout.LayoutParams(MATCH_PARENT, viewportHeight()))

        // Sounds are rendered before the grid so that the sound state is settled when candidates()
        // runs.
        renderSounds()
        renderChooser()
        renderGrid()
    }

    // Rounds to the nearest pixel, so 4dp at density 2.75 gives 11px.
    private fun dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

    private fun cell(): Int = dp(profile.targetDp())

    private fun gap(): Int = dp(4)

    private fun sidebarWidth(): Int = cell() + gap() * 2

    private fun rowHeight(): Int = cell() + gap() * 2

    // Matches the divider's 1dp width plus its 4dp side margins.
    private fun dividerWidth(): Int = dp(1) + dp(4) * 2

    private fun showsColumn() = false

    // Zero while the sound column is hidden, so the full width goes to the grid.
    private fun columnWidth(): Int = if (showsColumn()) sidebarWidth() + dividerWidth() else 0

    /** A sound that is the character's own reading: no fuzzy rule, and enabled. */
    private fun isOwn(raw: CharacterPicker.Sound): Boolean = raw.rule == null && raw.enabled

    /** Rows of cells plus a peek strip that hints at more below. */
    private fun viewportHeight(): Int = rows * rowHeight() + dp(PEEK_DP)

    /** Width decides how many columns fit; the available height decides the
     *  viewport, never below the list floor. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        if (width > 0) {
            val floor = if (showsColumn()) 1 else 2
            // For example, width 1080px at density 3 with a 64dp target gives a 216px stride, and
            // 1080/216 = 5 columns, clamped to the floor and MAX_COLS.
            val cols = ((width - columnWidth()) / sidebarWidth()).coerceIn(floor, MAX_COLS)
            if (cols != this.cols) {
                this.cols = cols
                // Cells are positioned from cols in place(), so they must be rebuilt for the new
                // count.
                grid.removeAllViews()
                grid.columnCount = cols
                renderGrid()
            }
        }
        // With an UNSPECIFIED height there is no limit to fit, so the body keeps its current
        // height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // The height left for the body after the one-cell chooser row and the vertical
            // padding.
            val board = MeasureSpec.getSize(heightMeasureSpec) - cell() - paddingTop -
                paddingBottom
            val natural = viewportHeight()
            val floor = listFloorPx(resources, profile)
            // Uses the natural height when it fits, else what is left, but never less than the
            // floor; a tiny board therefore still gets one row plus the peek.
            val viewport = maxOf(floor, minOf(natural, board))
            // Requests layout only when the height actually changes, so a repeat measure does not
            // trigger a new layout request.
            if (body.layoutParams.height != viewport) {
                body.layoutParams.height = viewport
                body.requestLayout()
            }
        }
        // The body height set above is already in its layout params when the children are measured
        // here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun renderChooser() {
        chooser.removeAllViews()
        chooser.visibility = if (words.isEmpty()) GONE else VISIBLE
        if (words.isEmpty()) return
        val buttons = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Only buttons after the first get a left gap.
        var first = true
        fun add(button: View, width: Int) {
            buttons.addView(button, LayoutParams(width, LayoutParams.MATCH_PARENT).apply {
                if (!first) leftMargin = gap()
            })
            first = false
        }
        words.forEach { word ->
            val button = elderButton(
                context, profile, word, Tokens.SELECT_FILL, pressedFill = Tokens.ACCENT_SOFT,
                textColor = 0xFF000000.toInt(), border = null, sizeSp = 22f,
                onTap = { onPickWord(word) }
            ).apply {
                contentDescription = context.getString(R.string.pick_whole_word, word)
                setPadding(dp(12), paddingTop, dp(12), paddingBottom)
            }
            add(button, LayoutParams.WRAP_CONTENT)
        }
        // The button strip scrolls sideways and takes the chooser's full width through weight 1.
        chooser.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            isHorizontalFadingEdgeEnabled = false
            addView(buttons, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    /** The characters the active slot lists: the chosen or borrowed sound's list
     *  when there is one, else its own list, joined by every sound enabled in
     *  this session. */
    private fun candidates(): List<Char> {
        // A missing slot, for example an index of 0 when there are no slots, yields an empty list
        // and the grid shows the hint.
        val active = slots.getOrNull(slot) ?: return emptyList()
        val selected = active.sounds.getOrNull(sound)
        // An explicit sound choice always wins.
        if (soundChosen && selected != null) return selected.candidates
        // A preselected fuzzy or disabled sound is shown even before any tap.
        if (selected != null && !isOwn(selected)) return selected.candidates
        // An out-of-range sound falls back to the first sound's list.
        if (selected == null && active.sounds.isNotEmpty()) return active.sounds.first().candidates
        if (enabledHere.isEmpty()) return active.candidates
        val visible = active.sounds.filter { it.rule in enabledHere }
        // The slot's own characters come first, then those of session-enabled sounds; distinct
        // keeps the first occurrence, so duplicates stay in their earlier position.
        return (active.candidates + visible.flatMap { it.candidates }).distinct()
    }

    private fun currentSounds(): List<CharacterPicker.Sound> =
        slots.getOrNull(slot)?.sounds.orEmpty()

    /** True while real pinyin fits under a character at the resolved target. */
    private fun pinyinFits(): Boolean =
        resources.configuration.fontScale * 45.600002f <= profile.targetDp() - 8

    private fun renderSounds() {
        sounds.removeAllViews()
        soundsBuilt = 0
        val list = currentSounds()
        // The column appears only when it is enabled and the slot has more than one sound to
        // switch between.
        val flipping = showsColumn() && list.size > 1
        soundScroller.visibility = if (flipping) VISIBLE else GONE
        soundDivider.visibility = if (flipping) VISIBLE else GONE
        if (!flipping) return
        // The first page is at least SOUND_PAGE long and always reaches the active sound, so sound
        // 30 builds 31 buttons.
        buildSounds(list, maxOf(SOUND_PAGE, sound + 1))
        soundScroller.setOnScrollChangeListener { view, _, y, _, _ ->
            // Build the next page once less than a screen is left below.
            if (sounds.height - (y + view.height) < view.height) {
                buildSounds(list, soundsBuilt + SOUND_PAGE)
            }
        }
    }

    private fun buildSounds(list: List<CharacterPicker.Sound>, upTo: Int) {
        // Clamped to the list size; a call that would add nothing returns without touching the
        // views.
        val end = minOf(upTo, list.size)
        if (end <= soundsBuilt) return
        for (index in soundsBuilt until end) {
            val raw = list[index]
            // Highlighted only after an explicit choice, not for the preselected sound.
            val active = soundChosen && index == sound
            // A sound counts as usable if it is enabled or its rule was enabled in this panel, and
            // it gets the darker text tone.
            val effective = raw.enabled || raw.rule in enabledHere
            val label = "${raw.example} ${raw.syllable}"
            val tone = when {
                active || effective -> 0xFF000000.toInt()
                else -> 0xFF262626.toInt()
            }
            val button = elderButton(
                context, profile, label,
                fill = if (active) Tokens.ACCENT_SOFT else 0xFFFFFFFF.toInt(),
                pressedFill = 0xFFE4E4E7.toInt(), textColor = tone,
                border = if (active) Tokens.ACCENT else Tokens.BORDER,
                sizeSp = 22f,
                onTap = {
                    if (index != sound || !soundChosen) {
                        // The rule is enabled only for a sound that was off and only the first
                        // time, keeping the callback from repeating.
                        sound = index; soundChosen = true
                        raw.rule?.let { rule ->
                            if (!raw.enabled && enabledHere.add(rule)) onEnableRule(rule)
                        }
                        // Both views depend on sound and soundChosen: the column for the highlight
                        // and the grid for the list.
                        renderSounds(); renderGrid()
                    }
                }
            ).apply { setPadding(dp(12), paddingTop, dp(12), paddingBottom) }
            // When the pinyin fits, the label becomes example over syllable, with the span
            // shrinking exactly the trailing syllable characters.
            if (pinyinFits()) {
                button.text = SpannableString("${raw.example}\n${raw.syllable}").apply {
                    setSpan(
                        RelativeSizeSpan(0.72727275f),
                        length - raw.syllable.length,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                button.maxLines = 2
            }
            // The spoken description marks whether the sound is the character's own reading.
            button.contentDescription = button.context.getString(
                if (isOwn(raw)) R.string.pick_sound_exact else R.string.pick_sound, raw.example
            )
            // Each sound button is a square cell with a gap on every side.
            sounds.addView(button, LinearLayout.LayoutParams(cell(), cell()).apply {
                setMargins(gap(), gap(), gap(), gap())
            })
        }
        soundsBuilt = end
    }

    // The number of cells visible without scrolling.
    private fun cells(): Int = rows * cols

    private fun place(button: View, index: Int) {
        grid.addView(button, GridLayout.LayoutParams().apply {
            // Index maps row-major, so index 7 with 5 columns sits at row 1, column 2.
            rowSpec = GridLayout.spec(index / cols, 1, GridLayout.FILL, 1f)
            columnSpec = GridLayout.spec(index % cols, 1, GridLayout.FILL, 1f)
            // Zero width with weight 1 lets the columns share the grid width equally.
            width = 0; height = cell(); setMargins(gap(), gap(), gap(), gap())
        })
    }

    private fun renderGrid() {
        grid.removeAllViews()
        // Clears any row count so the grid can grow to however many rows the list needs.
        grid.rowCount = GridLayout.UNDEFINED
        val list = candidates()
        if (list.isEmpty()) {
            // The hint names the slot's original character and suggests other sounds when there is
            // more than one.
            val original = slots.getOrNull(slot)?.original?.toString().orEmpty()
            val hint = context.getString(
                if (currentSounds().size > 1) R.string.pick_none_try_sounds else R.string.pick_none,
                original
            )
            grid.addView(TextView(context).apply {
                text = hint; setTextSize(TypedValue.COMPLEX_UNIT_SP, Tokens.sp(18f))
                setTextColor(0xFF262626.toInt()); setLineSpacing(0f, 1.5f)
                setPadding(dp(12), dp(12), dp(12), dp(12))
            }, GridLayout.LayoutParams().apply {
                // The hint spans every column of the first row.
                rowSpec = GridLayout.spec(0); columnSpec = GridLayout.spec(0, cols, GridLayout.FILL, 1f)
                width = 0
            })
            // Each render starts scrolled to the top, empty or not.
            scroller.scrollTo(0, 0)
            return
        }
        list.forEachIndexed { index, c ->
            val button = elderButton(
                context, profile, c.toString(), Tokens.SELECT_FILL, pressedFill = Tokens.ACCENT_SOFT,
                textColor = 0xFF000000.toInt(), border = null, sizeSp = 22f,
                onTap = { onPickCharacter(slot, c) }
            ).apply {
                contentDescription = context.getString(R.string.pick_this_character, c)
            }
            place(button, index)
        }
        scroller.scrollTo(0, 0)
        grid.alpha = 1f
    }

    private fun divider(): View = View(context).apply { setBackgroundColor(Tokens.BORDER) }

    /** Reorders the word chooser when the same words arrive in a new ranking;
     *  any other change is ignored. */
    fun updateWords(ranked: List<String>) {
        // Accepts only a non-empty reordering of the same set; ["a","b"] to ["b","a"] re-renders,
        // but an added or dropped word is ignored.
        if (ranked.isEmpty() || ranked.toSet() != words.toSet() || ranked == words) return
        words = ranked
        renderChooser()
    }

    internal fun wordsShownForTest(): List<String> = words
    internal fun visibleCharacters(): List<Char> = candidates()

    /** The slot and sound currently shown. */
    internal fun activeSlot(): Int = slot
    internal fun activeSound(): Int = sound

    internal fun soundsShownForTest(): List<String> = currentSounds().map { it.syllable }

    /** The rule that choosing this syllable would enable, or null when it is already on. */
    internal fun soundRuleForTest(syllable: String): FuzzyPinyin.Rule? =
        currentSounds().firstOrNull { it.syllable == syllable }?.takeIf { !it.enabled }?.rule

    /** The example character shown for this syllable. */
    internal fun soundExampleForTest(syllable: String): Char? =
        currentSounds().firstOrNull { it.syllable == syllable }?.example

    // Reads the slot's own index into the target text, not the slot position.
    internal fun activeCharacterForTest(): Char? =
        slots.getOrNull(slot)?.let { picks.target.getOrNull(it.index) }

    internal fun columns(): Int = cols

    // True when the list has more entries than the visible rows times columns.
    internal fun scrolls(): Boolean = candidates().size > cells()

    companion object {
        /** Targets at least this large get a single row of cells. */
        const val ROOMY_TARGET_DP = 88

        const val CANCEL_W_DP = 108
        const val MIN_COLS = 2
        // Upper clamp for the column count computed in onMeasure.
        const val MAX_COLS = 8
        // Number of sound buttons built per page as the column scrolls.
        const val SOUND_PAGE = 24
        // Height of the partial strip that hints at more rows below.
        const val PEEK_DP = 14

        private const val NATURAL_LINE = 1.2f

        private const val NEAR_SOUNDS = 6

        // Same rounding as dp(), usable without an instance.
        private fun px(res: Resources, v: Int): Int =
            Math.round(v * res.displayMetrics.density)

        /** The smallest body height: one row of cells plus the peek strip. */
        fun listFloorPx(res: Resources, profile: Profile): Int =
            px(res, profile.targetDp()) + px(res, 4) * 2 + px(res, PEEK_DP)

        /** The smallest whole panel: the word chooser row above the list floor,
         *  plus padding. */
        fun floorPx(res: Resources, profile: Profile): Int =
            px(res, profile.targetDp()) + listFloorPx(res, profile) +
                px(res, 8) * 2
    }
}
