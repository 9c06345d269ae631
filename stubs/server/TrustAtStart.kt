// Part of the stand-in backend: makes the stand-in's certificate trusted before any test runs, so
// that OkHttp clients the app builds once and keeps (ime.asr.Http, companion objects) trust it too.
package stubs.server

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class TrustAtStart : RunListener() {
    override fun testRunStarted(description: Description?) {
        Trust.certificate()
    }
}
