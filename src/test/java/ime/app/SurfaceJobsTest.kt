package ime.app

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import ime.elder.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

/** The keyboard's surfaces: delete, the symbols pad, the punctuation key, the password and number pads. */
@RunWith(RobolectricTestRunner::class)
class SurfaceJobsTest {
    private val server = StandInServer().start()
    @After fun close() = server.close()

    /**
     * Queues the phrase and holds to speak until the done key shows that the panel holds the
     * words.
     */
    private fun Keyboard.dictate(phrase: String) {
        server.hear(phrase)
        speak(service.getString(R.string.hold_to_speak)) { find(service.getString(R.string.commit_done)) != null }
    }

    @Test fun deleteAndHoldToClear() {
        val k = Keyboard(server)
        k.field.setText("abc")
        k.field.setSelection(3)
        val delete = k.service.getString(R.string.field_delete_one)
        k.tap(delete) // the panel is empty: one character of the field
        assertEquals("ab", k.field.text.toString())
        k.hold(delete) // the panel is empty: the whole field
        assertEquals("", k.field.text.toString())
        k.dictate("你好世界")
        k.tap(delete) // one character of the panel
        k.hold(delete) // the whole panel, undoable
        assertNull(k.find(k.service.getString(R.string.commit_done)))
        k.tap(k.service.getString(R.string.undo))
        k.tap(k.service.getString(R.string.commit_done))
        // "你好世界" lost its last character to the tap; the hold's clear was undone, so "你好世" is
        // committed.
        assertEquals("你好世", k.field.text.toString())
    }

    @Test fun theSymbolsPadTypesIntoTheField() {
        val k = Keyboard(server) { _, info -> info.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        k.tap(k.service.getString(R.string.symbols))
        k.tap("@")
        k.tap("全角") // full-width marks
        k.tap("，")
        k.tap("字母")
        k.tap("大写")
        k.tap("A")
        k.tap("空格")
        k.tap("换行")
        // Each key types one piece: "@", a full-width comma, a capital A, a space and a newline.
        assertEquals("@，A \n", k.field.text.toString())
    }

    @Test fun thePunctuationModeIsRememberedPerField() {
        // Builds a set-up lambda for a field of the same package that differs only by fieldId.
        val field = { id: Int -> { _: EditText, info: EditorInfo -> info.packageName = "host.app"; info.fieldId = id } }
        val k = Keyboard(server, field(1))
        val punct = k.service.getString(R.string.punct_label)
        k.tap(punct) // marks to spaces, for this field alone
        k.startOn(field(2))
        // Field 2 was never switched, so its key shows the default marks state.
        assertEquals(punct + "\n" + k.service.getString(R.string.punct_state_marks), k.find(punct)!!.text.toString())
        k.startOn(field(1))
        k.dictate("你好，世界")
        k.tap(k.service.getString(R.string.commit_done))
        // Back on field 1, the remembered spaces mode turns "，" into a space.
        assertEquals("你好 世界", k.field.text.toString())
    }

    @Test fun thePasswordAndNumberPadsTypeIntoTheField() {
        val actions = mutableListOf<Int>()
        val k = Keyboard(server) { field, info ->
            info.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            info.imeOptions = EditorInfo.IME_ACTION_GO
            field.setOnEditorActionListener { _, action, _ -> actions += action; true }
        }
        // The password field shows no hold-to-speak key.
        assertNull(k.find(k.service.getString(R.string.hold_to_speak)))
        // "删除" removes the "b", and "确定" fires the field's GO action.
        for (key in listOf("a", "b", "删除", "确定")) k.tap(key)
        k.startOn { _, info -> info.inputType = InputType.TYPE_CLASS_NUMBER }
        for (key in listOf("1", ".", "确定")) k.tap(key)
        assertEquals("a1.", k.field.text.toString())
        // The number field sets no imeOptions, and its "确定" is expected to fire DONE.
        assertEquals(listOf(EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_DONE), actions)
    }
}
