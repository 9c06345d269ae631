/*
 * Exercises the pieces between the speech server and the keyboard on fixed inputs: reading fields
 * from response JSON, turning definite utterances into text that settles once, deciding whether
 * server text replaces what is shown, muting quieter audio, and posting requests. Only the HTTP
 * case opens a socket, through MockWebServer; the rest call the helpers directly.
 */
package ime.asr

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WireTest {
    @Test fun jsonFirstKeyWinsAndRawTokensStay() {
        val body = """{"result":{"text":"第一\"句\"\n","n":12,"ok":true,"none":null,"obj":{"a":1}},"text":"后"}"""
        // Only the first text key counts: the nested one inside result, with its escapes decoded,
        // not the later top-level one.
        assertEquals("第一\"句\"\n", Json.stringValue(body, "text"))
        // Numbers and booleans come back as their raw token text, while null and object values
        // give null.
        assertEquals("12", Json.stringValue(body, "n"))
        assertEquals("true", Json.stringValue(body, "ok"))
        assertNull(Json.stringValue(body, "none"))
        assertNull(Json.stringValue(body, "obj"))
        assertNull(Json.stringValue(body, "missing"))
        // A key that appears first as a value is skipped.
        assertEquals("v", Json.stringValue("""{"a":"text","text":"v"}""", "text"))
        assertEquals("😀", Json.stringValue("""{"e":"\ud83d\ude00"}""", "e"))
        val raw = "a\"b\\c\nd\u0001"
        // esc and stringValue round-trip quotes, backslashes, a newline and a control character.
        assertEquals(raw, Json.stringValue("{\"k\":\"${Json.esc(raw)}\"}", "k"))
    }

    @Test fun definiteKeepsOnlySettledUtterancesWithoutWords() {
        val json = """{"result":{"text":"你好今天","utterances":[
            {"definite":true,"end_time":1200,"start_time":100,"text":"你好","words":[{"text":"你","start_time":100}]},
            {"definite":false,"text":"今天","start_time":1300},
            {"definite":true,"text":"再见"}]}}"""
        // The second utterance is dropped because definite is false, words arrays are not kept,
        // and missing times become null.
        assertEquals(listOf(Definite.Utterance("你好", 100, 1200), Definite.Utterance("再见", null, null)),
            Definite.parse(json))
        assertEquals(emptyList<Definite.Utterance>(), Definite.parse("""{"result":{"text":"x"}}"""))
    }

    @Test fun aSentenceSettlesOnceWhenItsEndTimeComesLater() {
        val settled = SettledText()
        assertEquals("你好", settled.accept(listOf(Definite.Utterance("你好", 100, null))))
        // The sentence starting at 100 is settled once even when its end_time only arrives in a
        // later call. A second 你好 starting at 1300 is a new sentence, so both appear.
        assertEquals("你好", settled.accept(listOf(Definite.Utterance("你好", 100, 1200))))
        assertEquals("你好你好", settled.accept(listOf(Definite.Utterance("你好", 100, 1200), Definite.Utterance("你好", 1300, 2400))))
    }

    @Test fun theServerTextReplacesTheStripOnlyWhenItIsBetter() {
        // Dropping the leading filler 呃呃 makes the server's text worth taking; a truncated text is
        // not.
        assertTrue(Upgrade.worthTaking("呃呃今天天气很好", "今天天气很好"))
        assertFalse(Upgrade.worthTaking("今天天气很好", "今天天"))
    }

    /**
     * Builds ms milliseconds of 16-bit little-endian mono at 32 bytes per ms (16 samples per ms),
     * alternating +amplitude and -amplitude on every sample; for example, 40 ms gives 1280 bytes.
     */
    private fun tone(amplitude: Int, ms: Int) = ByteArray(ms * 32).also {
        for (i in it.indices step 2) {
            val s = if ((i / 2) % 2 == 0) amplitude else -amplitude
            it[i] = s.toByte(); it[i + 1] = (s shr 8).toByte()
        }
    }

    @Test fun focusMutesFarSpeechUnlessShadow() {
        val f = Focus()
        val near = tone(4000, 40)
        assertArrayEquals(near, f.filter(near))
        val far = tone(400, 40)
        // After a loud tone at 4000, one at 400 comes back the same length and all zero bytes, and
        // both counters read 40 ms.
        val out = f.filter(far)
        assertTrue(f.muting)
        assertTrue(out.all { it == 0.toByte() } && out.size == far.size)
        assertEquals(40, f.mutedMs); assertEquals(40, f.heardMs)
        // With shadow set, the quiet tone passes unchanged and muting clears, while mutedMs is
        // checked at 80 after this second 40 ms pass.
        f.shadow = true
        assertArrayEquals(far, f.filter(far))
        assertTrue(!f.muting && f.mutedMs == 80)
        f.restart()
        // Without a near speaker yet, quieter speech is heard.
        assertArrayEquals(far, f.filter(far))
    }

    @Test fun httpReturnsNonSuccessWithLowerCaseHeaders() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(503).setHeader("X-Api-Status-Code", "55").setBody("busy"))
            val r = Http.post(server.url("/x").toString(), "{}", mapOf("X-Api-Key" to "k"))
            // A 503 comes back as a response rather than an exception, and headers are looked up
            // by their lower-case name.
            assertEquals(503, r.code); assertEquals("busy", r.body); assertEquals("55", r.headers["x-api-status-code"])
            val sent = server.takeRequest()
            assertEquals("k", sent.getHeader("X-Api-Key"))
            assertTrue(sent.getHeader("Content-Type")!!.startsWith("application/json"))
        }
    }
}
