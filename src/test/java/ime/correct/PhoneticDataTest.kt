package ime.correct

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The bundled pinyin, tone and word tables, read through the app's own loaders. */
class PhoneticDataTest {
    @Test fun tableGivesTonelessSyllablesAndTones() {
        assertEquals(listOf("lv", "se", ""), TablePhonetics.syllables("绿色x"))
        assertTrue('妈' in TablePhonetics.charactersOf("ma"))
        assertEquals(listOf(3, 5, 0), "好的x".map(TablePhonetics::toneOf))
    }

    @Test fun lexiconFindsHomophonesMostFrequentFirst() {
        // 银行 is read yin hang as a word, though 行 alone reads xing.
        assertEquals("银行", Lexicon.near(TablePhonetics.syllables("银航")).first())
        assertEquals(listOf("时间", "事件"), Lexicon.near(listOf("shi", "jian")).take(2))
    }

    @Test fun pickerOffersWordsAndSounds() {
        val picks = CharacterPicker.forSpan("事间", TablePhonetics, lexicon = Lexicon)
        assertTrue("时间" in picks.words)
        val sounds = picks.slots[1].sounds
        assertEquals("jian", sounds.first().syllable)
        assertTrue(sounds.any { it.syllable == "jiang" && '将' in it.candidates })
    }
}
