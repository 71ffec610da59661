package com.jalrivan.app.channels

/**
 * Events received from the channel relay. Post and comment pages carry
 * JSON items; state carries a snapshot plus its signature.
 */
sealed class ChannelRelayEvent {

    /** Notification of a published post. */
    data class PostNotify(
        val channelId: String,
        val postId: String,
        val postVersion: Long,
        val authorPubKey: String,
        val createdAtMs: Long,
    ) : ChannelRelayEvent()

    /** Page of post JSON items. */
    data class PostsPage(
        val channelId: String,
        val posts: List<String>,
        /** Cursor for fetching the next page. */
        val nextSinceMs: Long,
    ) : ChannelRelayEvent()

    /** A post publish was accepted; carries the new version. */
    data class PostPublishAck(
        val channelId: String,
        val postId: String,
        val version: Long,
    ) : ChannelRelayEvent()

    /** Page of comment JSON items. */
    data class CommentsPage(
        val channelId: String,
        val parentPostId: String,
        val comments: List<String>,
        val nextSinceMs: Long,
    ) : ChannelRelayEvent()

    /** A comment publish was accepted. */
    data class CommentPublishAck(
        val channelId: String,
        val commentId: String,
        val version: Long,
    ) : ChannelRelayEvent()

    /** Channel state snapshot JSON with its signature. */
    data class StateSnapshot(
        val channelId: String,
        val snapshotJson: String,
        val sigB64: String,
    ) : ChannelRelayEvent()

    /** A state publish was accepted. */
    data class StatePublishAck(
        val channelId: String,
        val version: Long,
    ) : ChannelRelayEvent()

    /** A channel was deleted by the given key. */
    data class Deleted(
        val channelId: String,
        val deletedByPubKey: String,
        val deletedAtMs: Long,
        val sigB64: String,
    ) : ChannelRelayEvent()

    /** Our own delete was accepted. */
    data class DeleteAck(val channelId: String) : ChannelRelayEvent()

    /** Subscription was accepted. */
    data class SubscribeAck(val channelId: String, val count: Int) : ChannelRelayEvent()

    /** Unsubscription was accepted. */
    data class UnsubscribeAck(val channelId: String) : ChannelRelayEvent()

    /** Rejection reported for a channel request. */
    data class Error(val channelId: String, val reason: String) : ChannelRelayEvent()
}
