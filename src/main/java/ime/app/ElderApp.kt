package ime.app

import android.app.Application

/** The process's start: hands the backend choice the application context its callers lack. */
class ElderApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Backend.init(this)
    }
}
