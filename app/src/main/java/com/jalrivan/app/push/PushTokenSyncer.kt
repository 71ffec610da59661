package com.jalrivan.app.push

import android.content.SharedPreferences
import com.jalrivan.app.network.RelayConnection

/**
 * Decides when to push our FCM token to the relay and, when, actually does
 * it (skip-if-unchanged, don't persist when the relay rejects).
 */
class PushTokenSyncer(
    private val provider: PushTokenProvider,
    private val prefs: SharedPreferences,
) {
    /**
     * Fetches the current FCM token and sends `register_push_token` to the
     * relay if it differs from the last-synced token. No-op on non-GMS
     * devices, on token errors, and when the token is unchanged.
     *
     * The cached token is only updated after `sendRegisterPushToken`
     * returns true, so a failed send will not suppress the retry on the
     * next call.
     */
    suspend fun syncIfChanged(relay: RelayConnection) {
        // Devices without Play Services never reach the token fetch and never write the cache.
        if (!provider.gmsAvailable()) return
        val token = try {
            provider.getToken()
        } catch (_: Throwable) {
            // Error paths leave cached state untouched so the next
            // invocation will retry rather than skipping on a
            // falsely-cached value.
            return
        }
        val deviceTag = provider.deviceTag()
        val last = prefs.getString("synced_token", null)
        // A null cache on the first run never matches, so the first successful call always sends.
        // Only the token is compared, so a changed device tag alone does not trigger a resend.
        if (last == token) return
        val sent = relay.sendRegisterPushToken(token, "fcm-android", deviceTag)
        // Persist only after a confirmed send so a failed send is retried
        // on the next call.
        if (sent) {
            prefs.edit().putString("synced_token", token).apply()
        }
    }
}
