/*
 * Tests how SpokenEdit decides whether a new utterance corrects the text on screen or is more
 * dictation. Rules answer first without the model, and the never transport fails any call that
 * reaches it. Otherwise the model's JSON reply only nominates a change: interpret takes it as a
 * Replace only when the span is on screen, the new words were said, no negation is dropped and the
 * two sound alike. A transport failure or a non-success reply falls back to appending the speech.
 */
package ime.correct

import ime.asr.Http
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StandInServer
import java.io.IOException

class SpokenEditTest {
    private val words = "明天去看望王奶奶"
    /**
     * Fails the test if the model is ever called, so a decision made with it came from the rules.
     */
    private val never: (String, String, Map<String, String>) -> Http.Response = { _, _, _ -> throw AssertionError("asked the model") }

    @Test fun theRulesAnswerWithoutTheModel() {
        val edit = SpokenEdit("http://model", "key", transport = never)
        // 5..6 is the index span of 西站 in 我们明天去西站.
        assertEquals(SpokenEdit.Decision.Replace("西站", "东站", 5..6), edit.decide("我们明天去西站", "不是西站，是东站"))
        assertEquals(SpokenEdit.Decision.NoChange, edit.decide("今天天气很好", "应该是天气"))
        // With an empty key and no rule matching, the speech is appended without any call.
        assertEquals(SpokenEdit.Decision.Append("汪奶奶"), SpokenEdit("http://model", "", transport = never).decide(words, "汪奶奶"))
    }

    @Test fun aChangeAtTheEndIsASpanAndATidyMayNotDropANegation() {
        // Spans index the second string: 坏 at 2, and the added 很好 at 2..3.
        assertEquals(listOf(2..2), Suspect.spansOfChange("今天好", "今天坏"))
        assertEquals(listOf(2..3), Suspect.spansOfChange("今天", "今天很好"))
        // A 不是 that only retracts a word may vanish in a tidy, but one that negates the sentence
        // may not.
        assertTrue(Tidy.looksSafe("我明天去，不是，后天去医院", "我后天去医院"))
        assertFalse(Tidy.looksSafe("我不是医生啊啊", "我是医生"))
    }

    @Test fun theModelNominatesAndTheWordsDecide() {
        val edit = SpokenEdit("http://model", "key", transport = never)
        val append = SpokenEdit.Decision.Append("汪奶奶")
        // Not said, not on screen, a dropped negation, or only on screen in the model's view: appended.
        assertEquals(append, edit.interpret(words, "汪奶奶", """{"replace":"王奶奶","with":"李奶奶"}"""))
        assertEquals(append, edit.interpret(words, "汪奶奶", """{"replace":"张奶奶","with":"汪奶奶"}"""))
        assertEquals(SpokenEdit.Decision.Append("去看望"), edit.interpret("明天不去看望", "去看望", """{"replace":"不去看望","with":"去看望"}"""))
        assertEquals(append, edit.interpret(words, "汪奶奶", """{"same":true}"""))
        assertEquals(SpokenEdit.Decision.NoChange, edit.interpret(words, "王奶奶", """{"same":true}"""))
        // A word that sounds nothing like the one it replaces is new text.
        val sounds = object : Phonetics {
            val of = mapOf('王' to "wang", '汪' to "wang", '奶' to "nai", '李' to "li", '大' to "da", '爷' to "ye")
            override fun syllables(text: String) = text.map { of.getValue(it) }
        }
        // 李大爷 reads li da ye against wang nai nai, so it is appended as new text.
        assertEquals(SpokenEdit.Decision.Append("李大爷"), edit.interpret(words, "李大爷", """{"replace":"王奶奶","with":"李大爷"}""", phonetics = sounds))
        // Here 王奶奶 and 汪奶奶 both read wang nai nai, so the Replace at 5..7 (王 at 5 through the
        // second 奶 at 7) is taken.
        assertEquals(SpokenEdit.Decision.Replace("王奶奶", "汪奶奶", 5..7), edit.interpret(words, "汪奶奶", """{"replace":"王奶奶","with":"汪奶奶"}""", phonetics = sounds))
    }

    @Test fun theStandInModelIsAskedThroughTheProxyPath() {
        StandInServer(replies = listOf("""{"replace":"王奶奶","with":"汪奶奶"}""")).start().use { server ->
            val edit = SpokenEdit(server.baseUrl + "/v1/llm/compatible-mode/v1", server.apiKey)
            assertEquals(SpokenEdit.Decision.Replace("王奶奶", "汪奶奶", 5..7), edit.decide(words, "汪奶奶。"))
            // The prompt sent to the server carries the utterance after the 用户说： label.
            assertTrue(server.chatRequests.single().contains("用户说：汪奶奶。"))
        }
    }

    @Test fun aFailedCallKeepsTheSpeech() {
        val down = SpokenEdit("http://model", "key", transport = { _, _, _ -> throw IOException("down") })
        // An IOException and an HTTP 500 both leave the speech to be appended.
        assertEquals(SpokenEdit.Decision.Append("汪奶奶"), down.decide(words, "汪奶奶"))
        val refused = SpokenEdit("http://model", "key", transport = { _, _, _ -> Http.Response(500, "", emptyMap()) })
        assertEquals(SpokenEdit.Decision.Append("汪奶奶"), refused.decide(words, "汪奶奶"))
    }

    @Test fun aSpokenNewlineIsTheWholeUtterance() {
        assertTrue(SpokenKey.isNewline("换行。"))
        assertFalse(SpokenKey.isNewline("换行以后再说"))
    }
}
