/*
 * Receives Firebase Cloud Messaging callbacks: each new token goes to Push.register, and each
 * incoming message is routed by its data "kind". A "props" message records the server's props
 * version and then refreshes RemoteProps at once. A "notify" message, or any other message with a
 * notification payload, is shown as a local notification that opens SetupActivity. The show method
 * creates the channel if it is missing before posting.
 */
package ime.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ime.elder.R

/**
 * FCM endpoint: registers new tokens, refreshes remote props on request and
 * shows notification pushes.
 */
class PropsPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.register(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Props changed on the server: note the version and refresh right away.
        if (message.data["kind"] == "props") {
            // A missing or non-numeric "props_at" value is passed on as 0.
            val newest = message.data["props_at"]?.toLongOrNull() ?: 0L
            RemoteProps.noteServerVersion(this, newest)
            RemoteProps.refresh(this, TelemetryUploader.contextOf(this),
                TelemetryUploader.installIdOf(this), true)
            return
        }
        if (message.data["kind"] == "notify") {
            // Title/body come from the data payload, falling back to the notification fields.
            val title = message.data["title"] ?: message.notification?.title ?: getString(R.string.app_name)
            val body = message.data["body"] ?: message.notification?.body ?: ""
            show(title, body)
            return
        }
        // A message with no recognised kind and no notification payload is dropped silently.
        message.notification?.let {
            show(it.title ?: getString(R.string.app_name), it.body ?: "")
        }
    }

    private fun show(title: String, body: String) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Without the notification permission on Android 13+, show nothing.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // Request code 0 is used for every notification, so they all share one PendingIntent that
        // opens SetupActivity.
        val open = PendingIntent.getActivity(this, 0, Intent(this, SetupActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(this, CHANNEL)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Reducing the clock modulo Int.MAX_VALUE keeps the ID inside Int range, and later posts
        // usually get new IDs instead of replacing earlier ones. For example, 1_000_000_000_000 ms
        // gives ID 1_420_104_145.
        nm.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), n)
    }

    private companion object {
        const val CHANNEL = "songhe"
    }
}
