/*
 * Receives Firebase Cloud Messaging messages and turns them into system notifications. Two sources
 * are handled one after the other: a data map carrying "title" and "body", and the message's
 * notification payload. Each source builds a notification on CHANNEL_ID, registers the channel,
 * then posts under the fixed id 12345. A message carrying both kinds therefore shows only the
 * second notification, because the later post replaces the earlier one.
 */
package ru.eldario.onlinerussia.ui.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ru.eldario.onlinerussia.R

class NotificationService : FirebaseMessagingService() {

    companion object {
        /**
         * Readable from anywhere, but the private setter keeps assignment inside this class. The
         * builders and the channel share this id, so posts go to the channel that
         * createNotificationChannel registers.
         */
        var CHANNEL_ID = "1002"
            private set
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("mainNotification", "onMessageReceived, remoteMessage.data=" + remoteMessage.data)

        // Both keys must be present and non-empty; a data message missing either one is only
        // logged and produces no notification from this branch.
        if (!remoteMessage.data["title"].isNullOrEmpty() && !remoteMessage.data["body"].isNullOrEmpty()) {
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(remoteMessage.data["title"])
                .setColor(Color.parseColor("#0EA9D9"))
                .setContentText(remoteMessage.data["body"])
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(remoteMessage.data["body"])
                )
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            // A fixed id makes each new message replace the previous notification instead of
            // stacking a new one.
            val NOTIFICATION_ID = 12345

            // Registered before notify because on API 26 and above a notification posted to an
            // unregistered channel is not shown.
            createNotificationChannel()

            with(NotificationManagerCompat.from(this)) {
                notify(NOTIFICATION_ID, builder.build())
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // Runs after the data branch even if that branch already posted, and reuses the same
            // id, so it overrides it.
            Log.d("mainNotification", "Message Notification, title=${it.title}, Body: ${it.body}")
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(it.title)
                .setColor(Color.parseColor("#0EA9D9"))
                .setContentText(it.body)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(it.body)
                )
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            val NOTIFICATION_ID = 12345

            createNotificationChannel()

            with(NotificationManagerCompat.from(this)) {
                notify(NOTIFICATION_ID, builder.build())
            }
        }
    }

    /**
     * Does nothing below API 26. Calling it again with an existing id does not create a duplicate
     * channel, so it is safe to call before every post.
     */
    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel(CHANNEL_ID, "OnlineRP", importance).apply {
                    description = "online-rp-launcher"
                }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
