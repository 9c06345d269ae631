package ime.app

import android.content.Context
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Push registration: fetches the FCM token and registers it with the backend proxy.
 *
 * Failure is always silent apart from a log line.
 */
object Push {
    /** True when the Firebase project id, app id and API key are all set. */
    val configured: Boolean
        get() = "YOUR_FIREBASE_PROJECT_ID".isNotBlank() &&
                "YOUR_FIREBASE_APP_ID".isNotBlank() &&
                "YOUR_FIREBASE_API_KEY".isNotBlank()

    /**
     * Fetch the current token and register it.
     * Safe to call unconditionally: it no-ops without the configuration and without consent.
     */
    fun init(context: Context) {
        Log.i("ElderPush", "init configured=$configured accepted=${DisclosureActivity.accepted(context)}")
        // Nothing is started, neither the thread nor Firebase, unless both checks pass.
        if (!configured || !DisclosureActivity.accepted(context)) return
        // The application context is kept so the thread holds no Activity.
        val app = context.applicationContext
        // Off the main thread; Firebase is initialised first if no app exists yet.
        thread(name = "elder-ime-push-init") {
            try {
                // A second default FirebaseApp cannot be initialised, so this runs only when none
                // exists.
                if (FirebaseApp.getApps(app).isEmpty()) {
                    val options = FirebaseOptions.Builder()
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setApplicationId("YOUR_FIREBASE_APP_ID")
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .build()
                    FirebaseApp.initializeApp(app, options)
                }
                // Task listeners run on the main thread, so register() starts its own thread for
                // the network call.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener {
                        Log.i("ElderPush", "fcm token len=${it.length}")
                        register(app, it)
                    }
                    .addOnFailureListener { e ->
                        Log.w("ElderPush", "fcm token failed: ${e.message}")
                    }
            } catch (e: Exception) {
                // e.g. no Play services on this phone. Quiet by design.
                Log.w("ElderPush", "no push on this phone: ${e.message}")
            }
        }
    }

    /**
     * Registers [token] for [platform] with the backend, off the main thread.
     * Does nothing without a proxy, with a blank token, or without consent.
     */
    fun register(context: Context, token: String, platform: String = "fcm") {
        val proxy = Backend.proxy() ?: return
        // Consent is checked again here because PropsPushService.onNewToken calls register()
        // directly, not through init().
        if (token.isBlank() || !DisclosureActivity.accepted(context)) return
        Log.i("ElderPush", "register platform=$platform")
        val app = context.applicationContext
        thread(name = "elder-ime-push") {
            try {
                val body = JSONObject()
                    .put("install", TelemetryUploader.installIdOf(app))
                    .put("platform", platform)
                    .put("token", token)
                    .toString()
                // A new client is built per call with a 10-second connect timeout. Other timeouts
                // keep OkHttp defaults.
                OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()
                    .newCall(
                        Auth.apply(app, Request.Builder()
                            .url("${proxy.base}/v1/push/register")
                            .header("x-api-key", proxy.key)
                            .header(UserId.HEADER, UserId.of(app)))
                            .post(body.toRequestBody("application/json".toMediaType()))
                            .build()
                    )
                    .execute().close()
            } catch (e: Exception) {
                // Best effort: log and carry on.
                Log.w("ElderPush", "register failed: ${e.message}")
            }
        }
    }
}
