package com.jalrivan.app.push

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wraps the FirebaseMessaging SDK so the rest of the app doesn't have to
 * import Google Play Services directly.
 *
 * Also owns a stable per-install "device tag" (UUID persisted in
 * SharedPreferences).
 */
class PushTokenProvider(
    private val context: Context,
    private val gmsCheck: () -> Boolean = {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    },
    private val prefsName: String = "push",
) {
    /** True when Google Play Services are available on this device. */
    fun gmsAvailable(): Boolean = gmsCheck()

    /**
     * Returns the current FCM registration token. May suspend until the SDK
     * has a token ready; resumes with the SDK's error on failure.
     */
    suspend fun getToken(): String =
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> cont.resume(token) }
                .addOnFailureListener { err -> cont.resumeWithException(err) }
        }

    /**
     * Stable per-install identifier: a UUID generated on first use and
     * persisted in SharedPreferences.
     */
    fun deviceTag(): String {
        // The prefs file name comes from prefsName, so callers that pass different names get
        // separate tags.
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_DEVICE_TAG, null)
        // The first stored value wins, so every later call returns the same tag.
        if (existing != null) return existing
        val fresh = UUID.randomUUID().toString()
        // apply updates the in-memory prefs at once and writes to disk later, so later calls in
        // this process already see the tag.
        prefs.edit().putString(KEY_DEVICE_TAG, fresh).apply()
        return fresh
    }

    companion object {
        private const val KEY_DEVICE_TAG = "device_tag"
    }
}
