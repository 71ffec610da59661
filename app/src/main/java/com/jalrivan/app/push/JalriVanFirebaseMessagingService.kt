package com.jalrivan.app.push

import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Enqueues [WakeupWorker] as unique work [UNIQUE_WORK_NAME] on a `wake`
 * data push, and clears the synced-token slot on token refresh. Pushes
 * with any other `data.type` are discarded with a warning.
 */
class JalriVanFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(msg: RemoteMessage) {
        val type = msg.data["type"]
        // A push with no "type" key also lands here and is logged as type=null.
        if (type != "wake") {
            Log.w(TAG, "ignoring push with unknown type=$type")
            return
        }
        // KEEP drops this request while an earlier wakeup is still pending or running, so a burst
        // of pushes yields one worker. It starts only once a network is connected.
        WorkManager.getInstance(this).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(WakeupWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build(),
        )
    }

    override fun onNewToken(token: String) {
        // Forget the last synced token so the new one is treated as unsynced.
        getSharedPreferences("push", MODE_PRIVATE).edit().remove("synced_token").apply()
    }

    companion object {
        private const val TAG = "JalriVanFCM"
        const val UNIQUE_WORK_NAME = "wakeup"
    }
}
