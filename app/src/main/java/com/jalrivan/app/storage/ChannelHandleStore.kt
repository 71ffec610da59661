/*
 * Keeps one handle string per channel id in private SharedPreferences; get returns null for an
 * unseen id and put overwrites asynchronously.
 */
package com.jalrivan.app.storage

import android.content.Context

class ChannelHandleStore(context: Context) {
    private val prefs = context.getSharedPreferences("channel_handles", Context.MODE_PRIVATE)

    fun get(channelId: String): String? = prefs.getString(channelId, null)

    fun put(channelId: String, handle: String) {
        prefs.edit().putString(channelId, handle).apply()
    }
}
