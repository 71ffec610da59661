/*
 * Posts one incoming-call notification on a high-importance channel that rings with the default
 * ringtone and vibrates, and can remove it again. The constructor creates the channel before any
 * notification can be posted. showIncoming always posts under the fixed id CALL_NOTIF_ID, so a
 * second call replaces the first, and cancel removes that same id.
 */
package com.jalrivan.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.jalrivan.app.MainActivity
import com.jalrivan.app.R

/**
 * Posts a high-priority **incoming-call** notification on a ringing
 * channel. Tapping it, or its full-screen intent, brings [MainActivity]
 * forward.
 */
class CallNotificationPresenter(private val context: Context) {

    private val channelId = "incoming_calls"

    init {
        ensureChannel()
    }

    private fun ensureChannel() {
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        // Android fixes a channel's sound and vibration once the channel exists. This check skips
        // recreation, so edits to these settings do not reach installs that already have the
        // channel.
        if (mgr.getNotificationChannel(channelId) == null) {
            val ch = NotificationChannel(
                channelId,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Ringing for incoming calls"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
                // The pattern alternates off and on times in milliseconds: start at once, buzz
                // 800, pause 1000, buzz 800, pause 1000.
                vibrationPattern = longArrayOf(0, 800, 1000, 800, 1000)
            }
            mgr.createNotificationChannel(ch)
        }
    }

    fun showIncoming(callId: String, displayName: String, video: Boolean) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code CALL_NOTIF_ID together with FLAG_UPDATE_CURRENT keeps a single
        // PendingIntent that is refreshed on each call. FLAG_IMMUTABLE stops the receiver from
        // changing the wrapped intent.
        val pending = PendingIntent.getActivity(
            context, CALL_NOTIF_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(displayName)
            .setContentText(if (video) "Incoming video call" else "Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .build()
        context.getSystemService(NotificationManager::class.java)!!.notify(CALL_NOTIF_ID, notif)
    }

    fun cancel() {
        context.getSystemService(NotificationManager::class.java)!!.cancel(CALL_NOTIF_ID)
    }

    companion object {
        const val CALL_NOTIF_ID = 9100
    }
}
