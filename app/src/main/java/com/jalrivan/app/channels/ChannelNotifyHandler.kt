/*
 * Applies relay events to the local channel store, ignoring post events for channels without a
 * subscription. handleNotify decides whether an announced post needs a fetch. handlePage stores
 * the verified posts from a returned page and advances the subscription's lastSinceMs cursor.
 * handleCommentsPage stores every verified comment.
 */
package com.jalrivan.app.channels

import com.jalrivan.app.db.ChannelCommentEntity
import com.jalrivan.app.db.ChannelPostEntity
import com.jalrivan.app.db.ChannelSubscriptionEntity

class ChannelNotifyHandler(
    private val store: ChannelStore,
    private val relay: ChannelRelay,
) {
    suspend fun handleNotify(ev: ChannelRelayEvent.PostNotify) {
        val sub: ChannelSubscriptionEntity = store.getSubscription(ev.channelId) ?: return
        val local = store.getPost(ev.postId)
        // Holding this version or a newer one makes a fetch pointless; an unknown post or an older
        // local copy triggers one.
        if (local != null && local.version >= ev.postVersion) return
        relay.sendPostsFetch(ev.channelId, sub.lastSinceMs, 200)
    }

    suspend fun handlePage(ev: ChannelRelayEvent.PostsPage) {
        val sub: ChannelSubscriptionEntity = store.getSubscription(ev.channelId) ?: return
        var maxSeen = sub.lastSinceMs
        for (json in ev.posts) {
            val p = runCatching { PostCodec.parse(json) }.getOrNull() ?: continue
            // Posts that fail to parse, belong to another channel or fail signature checking are
            // skipped.
            if (p.channelId != ev.channelId || !PostCodec.verify(json, p.signedByPubKey)) continue
            val local = store.getPost(p.postId)
            if (local == null || p.version > local.version) store.upsertPost(ChannelPostEntity(
                p.postId, p.channelId, p.version,
                p.authorPubKey, p.text, p.attachmentJson,
                p.createdAtMs, p.editedAtMs, p.deleted,
                p.signedByPubKey, json,
            ))
            // Every accepted post advances the cursor, even one left unstored because the local
            // copy was current; a cursor of 500 with posts created at 400 and 700 ends at 700.
            if (p.createdAtMs > maxSeen) maxSeen = p.createdAtMs
        }
        if (maxSeen > sub.lastSinceMs) store.upsertSubscription(sub.copy(lastSinceMs = maxSeen))
    }

    suspend fun handleCommentsPage(ev: ChannelRelayEvent.CommentsPage) {
        for (json in ev.comments) {
            val c = runCatching { CommentCodec.parse(json) }.getOrNull() ?: continue
            if (!CommentCodec.verify(json, c.signedByPubKey)) continue
            store.upsertComment(ChannelCommentEntity(
                c.commentId, c.channelId, c.parentPostId, c.version,
                c.authorPubKey, c.text, c.createdAtMs, c.editedAtMs,
                c.deleted, c.signedByPubKey, json,
            ))
        }
    }
}
