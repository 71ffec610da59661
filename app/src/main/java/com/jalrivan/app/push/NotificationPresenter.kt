package com.jalrivan.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.jalrivan.app.MainActivity
import com.jalrivan.app.R
import com.jalrivan.app.mute.MuteStore

/**
 * Local message notifications.
 *
 * Honors the `hide_message_preview` setting: when on, the body collapses
 * to a generic "New message" so the lock-screen never shows the text.
 */
class NotificationPresenter(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val muteStore: MuteStore,
) {

    private val channelId = "messages"

    init {
        ensureChannel()
    }

    private fun ensureChannel() {
        val mgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(channelId) == null) {
            val ch = NotificationChannel(
                channelId,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH,
            )
            mgr.createNotificationChannel(ch)
        }
    }

    /**
     * Show a notification for an inbound message, unless the sender is
     * muted. The title joins [displayName] and `@username`, falling back to
     * the first 8 chars of [senderPubkey]; [plaintext] is capped to 200
     * chars and replaced entirely when `hide_message_preview` is set.
     */
    fun present(
        senderPubkey: String,
        displayName: String?,
        username: String?,
        plaintext: String,
    ) {
        // Muted senders return before any intent or notification is built.
        if (muteStore.isContactMuted(senderPubkey)) return
        // Example: displayName "X" and username "y" give "X @y". Both null, or a blank displayName
        // alone, give a blank label, so the first 8 pubkey chars are used.
        val label = listOfNotNull(displayName, username?.let { "@$it" })
            .joinToString(" ")
            .ifBlank { senderPubkey.take(8) }
        val body = if (prefs.getBoolean("hide_message_preview", false)) {
            "New message"
        } else {
            // Caps the text at 200 chars; shorter text is left as is.
            plaintext.take(200)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            data = Uri.parse("mesh://chat/$senderPubkey")
            // With CLEAR_TOP and SINGLE_TOP, a running MainActivity on top gets this intent
            // through onNewIntent instead of a fresh instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Keying the request code and notification id on the pubkey hash gives one slot per
        // sender, so a newer message replaces that sender's earlier one. presentGroup uses the
        // same int space, so equal hashes overwrite each other.
        val pending = PendingIntent.getActivity(
            context,
            senderPubkey.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(label)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(senderPubkey.hashCode(), notif)
    }

    /**
     * Show a notification for an inbound group message. Suppressed when
     * the **group** is in the muted set (this is a separate check from
     * the per-sender [present]). Title is the group's name, falling back to
     * the first 8 chars of [groupId]; body is `"<senderName>: <plaintext>"`.
     *
     * The tap intent routes to `mesh://groupchat/<groupId>`.
     */
    fun presentGroup(
        groupId: String,
        groupName: String,
        senderName: String,
        plaintext: String,
    ) {
        if (muteStore.isGroupMuted(groupId)) return
        val title = groupName.ifBlank { groupId.take(8) }
        // When the preview is hidden the sender name still shows. Otherwise the body is the name,
        // ": ", then at most 180 chars of text.
        val body = if (prefs.getBoolean("hide_message_preview", false)) {
            "$senderName: New message"
        } else {
            "$senderName: ${plaintext.take(180)}"
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            data = Uri.parse("mesh://groupchat/$groupId")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            groupId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The group id hash as notification id keeps one notification per group, so each new
        // message replaces the last.
        mgr.notify(groupId.hashCode(), notif)
    }
}
