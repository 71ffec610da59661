/*
 * Keeps a relay connection open from a foreground service. onCreate posts a low-importance ongoing
 * notification, then launches a loop on an IO scope. The loop opens a relay through the
 * application's container and collects its state until the flow ends or throws. After an error it
 * waits five seconds before reopening, and onDestroy cancels the loop and the scope.
 */
package com.jalrivan.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalrivan.app.JalriVanApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a RelayConnection open, reopening it after
 * errors. Shows a quiet ongoing notification while running.
 *
 * Start with `PersistentService.start(context)`.
 */
class PersistentService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Android expects startForeground soon after startForegroundService in start, so it runs
        // before any relay work.
        startForeground(NOTIF_ID, buildOngoingNotification())
        loop = scope.launch {
            // We hold the container reference via the Application class.
            val app = applicationContext as? JalriVanApp
            // Without the app's container there is nothing to open, so the service stops itself
            // instead of looping.
            if (app == null) { Log.w(TAG, "applicationContext is not JalriVanApp; stopping"); stopSelf(); return@launch }
            while (isActive) {
                try {
                    val connection = app.container.openRelay()
                    // The empty collector only suspends while the connection lives; if the flow
                    // completes normally, the while loop reopens at once with no delay.
                    connection.state.collect { }
                } catch (t: Throwable) {
                    Log.w(TAG, "relay loop error, retrying in 5s: ${t.message}")
                    // delay is cancellable, so cancelling the scope in onDestroy also ends this
                    // wait.
                    delay(5_000)
                }
            }
        }
    }

    override fun onDestroy() {
        loop?.cancel(); scope.cancel()
        super.onDestroy()
    }

    private fun buildOngoingNotification(): Notification {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel is created only once, so later importance changes here do not affect an
        // existing channel.
        if (mgr.getNotificationChannel(CHAN) == null) {
            mgr.createNotificationChannel(NotificationChannel(CHAN, "JalriVan", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, CHAN)
            .setSmallIcon(com.jalrivan.app.R.drawable.ic_notification)
            .setContentTitle("JalriVan")
            .setContentText("Connected")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val CHAN = "persistent"
        private const val NOTIF_ID = 50945
        private const val TAG = "PersistentService"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, PersistentService::class.java))
        }
    }
}
