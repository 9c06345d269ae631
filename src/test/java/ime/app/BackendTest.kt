/*
 * Checks that the proxy setting alone decides the recogniser backends: with nothing stored, every
 * factory returns null, and once it is stored the Volc clients are chosen.
 */
package ime.app

import ime.asr.VolcAsrClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @Test fun theProxySettingChoosesVolcAndNoSettingChoosesNothing() {
        // The build names neither a proxy nor DashScope.
        assertNull(Backend.proxy())
        assertNull(Backend.asr("u", "device") { null })
        assertNull(Backend.streaming("u") { null })

        DebugFlags.prefs(RuntimeEnvironment.getApplication()).edit()
            .putString(DebugFlags.PROXY_BASE, " https://localhost:8443/ ").putString(DebugFlags.PROXY_KEY, "k").commit()
        assertEquals(Proxy("https://localhost:8443", "k"), Backend.proxy())
        assertTrue(Backend.asr("u", "device") { null } is VolcAsrClient)
        assertTrue(Backend.streaming("u") { null } is VolcStreamingAsr)
    }
}
