/*
 * Splits one relay event stream into four consumer flows by event family. launch starts four
 * coroutines on Dispatchers.IO, and each one collects relay.events on its own and hands every
 * event to one forward method. Each forward method keeps only its family's variants and drops the
 * rest with a no-op else branch, so every event is checked by all four. Backup and SFU events pass
 * through as the same RelayEvent object. Group and channel events are rebuilt as GroupRelayEvent
 * or ChannelRelayEvent values.
 */
package com.jalrivan.app

import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Forwards each [RelayEvent] family from [RelayConnection.events] to
 * the corresponding consumer-facing flow.
 */
class RelayEventForwarder(
    private val backupFlow: MutableSharedFlow<RelayEvent>,
    private val groupFlow: MutableSharedFlow<GroupRelayEvent>,
    private val channelFlow: MutableSharedFlow<ChannelRelayEvent>,
    private val sfuFlow: MutableSharedFlow<RelayEvent>,
) {

    /**
     * Launches four collectors on [scope] that pull from
     * [relay]'s `events` flow and forward matching variants into the
     * consumer-facing flows held by this forwarder.
     *
     * Returns the four [Job]s so callers can cancel them as a group if
     * needed (they're also tied to [scope]).
     */
    fun launch(relay: RelayConnection, scope: CoroutineScope): List<Job> = listOf(
        scope.launch(Dispatchers.IO) {
            // Each collector runs its own collect in its own coroutine, so events of different
            // families have no order relative to each other. Within one family they arrive in the
            // order this collect yields them.
            relay.events.collect { forwardBackup(it) }
        },
        scope.launch(Dispatchers.IO) {
            relay.events.collect { forwardGroup(it) }
        },
        scope.launch(Dispatchers.IO) {
            relay.events.collect { forwardChannel(it) }
        },
        scope.launch(Dispatchers.IO) {
            // Each collect runs until the flow completes or the coroutine is cancelled, so
            // cancelling scope or the returned jobs stops forwarding.
            relay.events.collect { forwardSfu(it) }
        },
    )

    /**
     * Passes the three backup variants into backupFlow as the same object and ignores all others.
     * emit can suspend this collector if backupFlow's subscribers are not ready, which holds up
     * further backup events but not the other three collectors.
     */
    internal suspend fun forwardBackup(ev: RelayEvent) {
        when (ev) {
            is RelayEvent.BackupAckReceived,
            is RelayEvent.BackupBlobReceived,
            is RelayEvent.BackupErrorReceived,
            -> backupFlow.emit(ev)
            else -> Unit
        }
    }

    /**
     * Maps five group variants to their GroupRelayEvent counterparts by passing fields in
     * constructor order. For example, GroupStatePublishAckReceived(groupId, version) becomes
     * PublishAck(groupId, version). The delete variants pass ev.id where the others pass
     * ev.groupId.
     */
    internal suspend fun forwardGroup(ev: RelayEvent) {
        when (ev) {
            is RelayEvent.GroupStatePublishAckReceived ->
                groupFlow.emit(GroupRelayEvent.PublishAck(ev.groupId, ev.version))
            is RelayEvent.GroupStateSnapshotReceived ->
                groupFlow.emit(GroupRelayEvent.Snapshot(ev.groupId, ev.snapshotJson, ev.sigB64))
            is RelayEvent.GroupErrorReceived ->
                groupFlow.emit(GroupRelayEvent.Error(ev.groupId, ev.reason))
            is RelayEvent.GroupDeleteAckReceived ->
                groupFlow.emit(GroupRelayEvent.DeleteAck(ev.id))
            is RelayEvent.GroupDeletedReceived ->
                groupFlow.emit(
                    GroupRelayEvent.Deleted(ev.id, ev.deletedByPubKey, ev.deletedAtMs, ev.sigB64)
                )
            else -> Unit
        }
    }

    /**
     * Applies the same mapping pattern to twelve channel variants. Both page variants pass
     * ev.nextSinceMs through unchanged. PostNotify receives postVersion in its third constructor
     * slot, where other acks receive version. An event of any other family falls to the else
     * branch, so a shared stream never sends it into channelFlow.
     */
    internal suspend fun forwardChannel(ev: RelayEvent) {
        when (ev) {
            is RelayEvent.ChannelStatePublishAckReceived ->
                channelFlow.emit(ChannelRelayEvent.StatePublishAck(ev.channelId, ev.version))
            is RelayEvent.ChannelStateSnapshotReceived ->
                channelFlow.emit(
                    ChannelRelayEvent.StateSnapshot(ev.channelId, ev.snapshotJson, ev.sigB64)
                )
            is RelayEvent.ChannelPostPublishAckReceived ->
                channelFlow.emit(
                    ChannelRelayEvent.PostPublishAck(ev.channelId, ev.postId, ev.version)
                )
            is RelayEvent.ChannelPostsPageReceived ->
                channelFlow.emit(ChannelRelayEvent.PostsPage(ev.channelId, ev.posts, ev.nextSinceMs))
            is RelayEvent.ChannelPostNotifyReceived ->
                channelFlow.emit(
                    ChannelRelayEvent.PostNotify(
                        ev.channelId, ev.postId, ev.postVersion, ev.authorPubKey, ev.createdAtMs
                    )
                )
            is RelayEvent.ChannelCommentPublishAckReceived ->
                channelFlow.emit(
                    ChannelRelayEvent.CommentPublishAck(ev.channelId, ev.commentId, ev.version)
                )
            is RelayEvent.ChannelCommentsPageReceived ->
                channelFlow.emit(
                    ChannelRelayEvent.CommentsPage(ev.channelId, ev.parentPostId, ev.comments, ev.nextSinceMs)
                )
            is RelayEvent.ChannelSubscribeAckReceived ->
                channelFlow.emit(
                    ChannelRelayEvent.SubscribeAck(ev.channelId, ev.subscriberCount)
                )
            is RelayEvent.ChannelUnsubscribeAckReceived ->
                channelFlow.emit(ChannelRelayEvent.UnsubscribeAck(ev.channelId))
            is RelayEvent.ChannelErrorReceived ->
                channelFlow.emit(ChannelRelayEvent.Error(ev.channelId, ev.reason))
            is RelayEvent.ChannelDeleteAckReceived ->
                channelFlow.emit(ChannelRelayEvent.DeleteAck(ev.id))
            is RelayEvent.ChannelDeletedReceived ->
                channelFlow.emit(
                    ChannelRelayEvent.Deleted(ev.id, ev.deletedByPubKey, ev.deletedAtMs, ev.sigB64)
                )
            else -> Unit
        }
    }

    /**
     * Passes the four SFU variants through like backup events, keeping the RelayEvent type, since
     * sfuFlow holds RelayEvent rather than a dedicated event type.
     */
    internal suspend fun forwardSfu(ev: RelayEvent) {
        when (ev) {
            is RelayEvent.SFUAnswer,
            is RelayEvent.SFUParticipantJoined,
            is RelayEvent.SFUParticipantLeft,
            is RelayEvent.SFUError,
            -> sfuFlow.emit(ev)
            else -> Unit
        }
    }
}
