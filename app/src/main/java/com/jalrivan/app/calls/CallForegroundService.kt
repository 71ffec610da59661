/*
 * Foreground service that keeps the process in foreground state while a call is active. On
 * creation it registers a high-importance channel and posts an ongoing notification through
 * startForeground. It offers no binding and asks to be restarted if killed.
 */
package com.jalrivan.app.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

/** Keeps the process in foreground state during active calls. */
class CallForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Promoting in onCreate, before any start command is handled, keeps the fixed ongoing
        // notification shown for the service's whole life.
        startForeground(CALL_NOTIFICATION_ID, buildOngoingNotification("Активный звонок"))
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; the intent is
     * ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun buildOngoingNotification(text: String): Notification {
        val channelId = ensureChannel()
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("JalriVan")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setOngoing(true)
            .build()
    }

    private fun ensureChannel(): String {
        // Runs on every notification build; re-creating a channel whose id already exists does not
        // change its importance.
        val channel = NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        return CHANNEL_ID
    }

    companion object {
        const val CALL_NOTIFICATION_ID = 9001
        const val CHANNEL_ID = "calls"
    }
}
