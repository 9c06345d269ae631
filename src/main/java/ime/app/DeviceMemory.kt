package ime.app

import android.app.ActivityManager
import android.content.Context

/** Whether this phone has the memory for the on-device recogniser. */
object DeviceMemory {
    /**
     * The int8 model takes about 240 MB once loaded, the runtime more while decoding; a phone with
     * less than this total RAM would push the keyboard and the app it types into out of memory. A
     * "3 GB" phone reports a little under 3,000 MB, and passes.
     */
    const val MIN_OFFLINE_MB = 2_500L

    fun totalMb(context: Context): Long {
        val info = ActivityManager.MemoryInfo()
        activityManager(context).getMemoryInfo(info)
        return info.totalMem / (1024 * 1024)
    }

    fun canRunOfflineAsr(context: Context): Boolean =
        !activityManager(context).isLowRamDevice && totalMb(context) >= MIN_OFFLINE_MB

    private fun activityManager(context: Context) =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}
