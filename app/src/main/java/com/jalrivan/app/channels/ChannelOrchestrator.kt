/*
 * Turns local channel actions into signed records sent over a relay, and copies the accepted
 * results into a local store. Most writes follow one order: build a record from the stored row and
 * the clock, sign it with the identity, subscribe to the relay's event stream, send inside
 * onSubscription, then wait up to publishTimeoutMs for a matching ack or an Error for the same
 * channel. The store is updated only after an ack, so a timeout or relay error leaves local data
 * untouched; leaving a channel is the exception and drops the row whatever the relay answers.
 * Channel state read from the relay goes through fetchSnapshotFromRelay, which checks the snapshot
 * signature and whether the signer may sign before updateState, subscribe, subscribeByHandle or
 * refreshState use it. Role strings stored per channel ("CREATOR", "ADMIN", "SUBSCRIBER") decide
 * who may post, edit or delete.
 */
package com.jalrivan.app.channels

import com.jalrivan.app.db.ChannelCommentEntity
import com.jalrivan.app.db.ChannelEntity
import com.jalrivan.app.db.ChannelPostEntity
import com.jalrivan.app.db.ChannelSubscriptionEntity
import com.jalrivan.app.network.HandleRelayApi
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Coordinates channel operations between the relay and local
 * persistence: signing + publishing channel state, posts and comments,
 * subscribing / unsubscribing and deleting channels.
 */
class ChannelOrchestrator(
    private val store: ChannelStore,
    internal val relay: ChannelRelay,
    private val identity: ChannelIdentity,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val publishTimeoutMs: Long = 15_000L,
    /** @handle directory client used by [registerHandle]. When null,
     *  handle registration is unavailable. */
    private val handleRelay: HandleRelayApi? = null,
) {

    // ---- create ------------------------------------------------------------

    /**
     * Admin-creates a new channel by signing + publishing a state
     * snapshot and persisting it locally. Returns the new channelId on
     * success, null on relay ack timeout / error.
     *
     * The creating identity ends up as the only admin in `state.admins`.
     */
    suspend fun create(
        name: String,
        description: String?,
        commentsEnabled: Boolean = true,
    ): String? {
        // One timestamp feeds the derived channel id, createdAtMs and signedAtMs, so all three
        // agree in the signed snapshot.
        val now = clock()
        val channelId = ChannelStateCodec.deriveChannelId(identity.pubKeyB64, now)
        val state = ChannelState(
            channelId = channelId,
            name = name,
            description = description ?: "",
            avatarRef = null,
            createdAtMs = now,
            createdByPubKey = identity.pubKeyB64,
            version = 0,
            admins = listOf(identity.pubKeyB64),
            commentsEnabled = commentsEnabled,
            signedByAdminPubKey = identity.pubKeyB64,
            signedAtMs = now,
        )
        // Version 0 with the creator as the sole admin and signer lets this first snapshot pass
        // isAuthorisedSigner, because the signer equals createdByPubKey. The row is stored with
        // role "CREATOR" only after the relay acks. On failure nothing is written and the derived
        // id is dropped.
        return if (publishStateAndPersist(state, myRole = "CREATOR")) channelId else null
    }

    // ---- @handle ----------------------------------------------------------

    /**
     * Register an @handle pointing at a channel with the relay's handle
     * directory. Returns false when no [handleRelay] is configured,
     * otherwise the result of the registration.
     */
    suspend fun registerHandle(channelId: String, handle: String): Boolean {
        // Without a directory client the method returns false at once instead of throwing.
        val api = handleRelay ?: return false
        val client = ChannelHandleClient(api)
        // The stored channel row and role are not read here. The handle is bound with this
        // identity's key pair, and the result is whatever the client returns.
        return client.register(
            handle,
            channelId,
            identity.pubKeyBytes,
            identity.privKeyBytes,
        )
    }

    // ---- updateState -------------------------------------------------------

    /**
     * Apply [mutate] to the current state, bump version + sign + publish.
     * On a `stale_version` rejection the orchestrator re-fetches the
     * relay's state, re-applies the mutation, and retries once.
     */
    suspend fun updateState(
        channelId: String,
        mutate: (ChannelState) -> ChannelState,
    ): Boolean {
        // The base is the locally stored snapshot. An unknown channel returns false without any
        // relay traffic.
        val existingRow = store.getChannel(channelId) ?: return false
        val base = ChannelStateCodec.parse(existingRow.stateJson)
        val now = clock()
        // Version, signer and signing time are overwritten after mutate runs, so the mutation
        // cannot set them. Example: a stored version 3 gives a signed version 4.
        val mutated = mutate(base).copy(
            version = base.version + 1,
            signedByAdminPubKey = identity.pubKeyB64,
            signedAtMs = now,
        )
        // The stored role is reused for both attempts, so a state update never changes this
        // identity's role here; refreshState is what recomputes it.
        val myRole = existingRow.myRole
        val firstAttempt = publishStateAndPersistRaw(mutated, myRole)
        // Null from the raw publish means the relay acked and the row was persisted.
        if (firstAttempt == null) return true
        // Only the relay reason "stale_version" leads to a retry. A "publish_timeout" or any other
        // reason fails at once.
        if (firstAttempt != "stale_version") return false

        // The retry builds on the relay's verified copy, not on the stored one the relay just
        // called old. A failed or unverifiable fetch ends the update with false.
        val freshBase = fetchSnapshotFromRelay(channelId) ?: return false
        val retryNow = clock()
        // mutate runs a second time on a different base, so its result should depend only on its
        // argument. Example: the store held 3 and the relay holds 5; the first attempt sent 4 and
        // was rejected, so the retry sends 6.
        val retry = mutate(freshBase).copy(
            version = freshBase.version + 1,
            signedByAdminPubKey = identity.pubKeyB64,
            signedAtMs = retryNow,
        )
        // There is exactly one retry. A second stale_version or any other failure returns false.
        return publishStateAndPersistRaw(retry, myRole) == null
    }

    // ---- posts ------------------------------------------------------------

    /**
     * Publish a new post to [channelId]. Returns the generated postId on
     * relay ack, null on timeout / error. Subscribers can't post.
     */
    suspend fun post(
        channelId: String,
        text: String,
        attachmentJson: String? = null,
    ): String? {
        val row = store.getChannel(channelId) ?: return null
        // Subscribers are refused before any signing or network work. Roles other than
        // "SUBSCRIBER" are not blocked here.
        if (row.myRole == "SUBSCRIBER") return null
        val now = clock()
        // The random nonce inside derivePostId keeps two posts by the same author in the same
        // millisecond apart.
        val postId = derivePostId(channelId, identity.pubKeyB64, now)
        val draft = Post(
            postId = postId,
            channelId = channelId,
            authorPubKey = identity.pubKeyB64,
            version = 1L,
            text = text,
            attachmentJson = attachmentJson,
            createdAtMs = now,
            editedAtMs = null,
            deleted = false,
            signedByPubKey = identity.pubKeyB64,
            signedAtMs = now,
            sigB64 = "",
        )
        // The draft goes in with an empty sigB64. The signed canonical JSON returned here is what
        // is sent and later stored as rawJson.
        val canonicalJson = PostCodec.sign(draft) { identity.sign(it) }
        // The helper registers the listener before sending, so a fast ack is not missed. A timeout
        // yields null and the method returns null.
        val ack = awaitPostAckOrError(channelId) {
            relay.sendPostPublish(channelId, canonicalJson)
        } ?: return null
        if (ack is ChannelRelayEvent.Error) return null
        // Once Error is ruled out, PostPublishAck is the only other event the helper's predicate
        // accepts, so this cast holds.
        ack as ChannelRelayEvent.PostPublishAck
        // The row's columns are read back from the signed JSON rather than from the draft, so they
        // describe exactly what rawJson holds.
        val parsed = PostCodec.parse(canonicalJson)
        store.upsertPost(
            ChannelPostEntity(
                postId = parsed.postId,
                channelId = channelId,
                version = parsed.version,
                authorPubKey = parsed.authorPubKey,
                text = parsed.text,
                attachmentJson = parsed.attachmentJson,
                createdAtMs = parsed.createdAtMs,
                editedAtMs = parsed.editedAtMs,
                deleted = parsed.deleted,
                signedByPubKey = parsed.signedByPubKey,
                rawJson = canonicalJson,
            )
        )
        // The locally derived id is returned; the ack's contents are not consulted.
        return postId
    }

    // Replaces the text and attachment of a stored post with a new signed version. Returns false
    // when the post or its channel row is missing, when this identity is neither author nor admin,
    // or when the relay does not ack.
    suspend fun editPost(
        postId: String,
        newText: String,
        newAttachmentJson: String? = null,
    ): Boolean {
        val existing = store.getPost(postId) ?: return false
        val channelRow = store.getChannel(existing.channelId) ?: return false
        // Author OR current admin may edit. Moderation = non-author
        // edit by admin.
        val me = identity.pubKeyB64
        val isAuthor = me == existing.authorPubKey
        val isAdmin = channelRow.myRole == "CREATOR" ||
            channelRow.myRole == "ADMIN"
        if (!isAuthor && !isAdmin) return false

        val now = clock()
        // The next version is the stored one plus one, e.g. 2 becomes 3. The relay's copy is not
        // fetched first.
        val nextVersion = existing.version + 1
        // Author and creation time carry over from the stored post while signedByPubKey becomes
        // this identity, so an admin edit keeps the author but records the admin as signer.
        val next = Post(
            postId = postId,
            channelId = existing.channelId,
            authorPubKey = existing.authorPubKey,
            version = nextVersion,
            text = newText,
            attachmentJson = newAttachmentJson,
            createdAtMs = existing.createdAtMs,
            editedAtMs = now,
            deleted = false,
            signedByPubKey = me,
            signedAtMs = now,
            sigB64 = "",
        )
        val canonical = PostCodec.sign(next) { identity.sign(it) }
        // Values are passed separately because publishPost builds the stored row from them instead
        // of re-parsing the signed JSON.
        return publishPost(
            channelId = existing.channelId,
            postId = postId,
            signedPostJson = canonical,
            signedVersion = nextVersion,
            authorPubKey = existing.authorPubKey,
            createdAtMs = existing.createdAtMs,
            signedByPubKey = me,
            deleted = false,
            text = newText,
            attachmentJson = newAttachmentJson,
            now = now,
        )
    }

    /**
     * Admin OR author tombstones a post. Same code path as edit with
     * `deleted = true` + text cleared.
     */
    suspend fun deletePost(postId: String): Boolean {
        // Uses the same author-or-admin check as editPost. The tombstone below keeps the row and
        // overwrites its content.
        val existing = store.getPost(postId) ?: return false
        val channelRow = store.getChannel(existing.channelId) ?: return false
        val me = identity.pubKeyB64
        val isAuthor = me == existing.authorPubKey
        val isAdmin = channelRow.myRole == "CREATOR" ||
            channelRow.myRole == "ADMIN"
        if (!isAuthor && !isAdmin) return false

        val now = clock()
        val nextVersion = existing.version + 1
        // A tombstone is just a higher version with deleted = true, empty text and no attachment.
        // It therefore replaces earlier versions wherever a higher version wins, as in subscribe's
        // post import.
        val next = Post(
            postId = postId,
            channelId = existing.channelId,
            authorPubKey = existing.authorPubKey,
            version = nextVersion,
            text = "",
            attachmentJson = null,
            createdAtMs = existing.createdAtMs,
            editedAtMs = now,
            deleted = true,
            signedByPubKey = me,
            signedAtMs = now,
            sigB64 = "",
        )
        val canonical = PostCodec.sign(next) { identity.sign(it) }
        return publishPost(
            channelId = existing.channelId,
            postId = postId,
            signedPostJson = canonical,
            signedVersion = nextVersion,
            authorPubKey = existing.authorPubKey,
            createdAtMs = existing.createdAtMs,
            signedByPubKey = me,
            deleted = true,
            text = "",
            attachmentJson = null,
            now = now,
        )
    }

    // Shared last step of editPost and deletePost. It sends already-signed JSON and, on
    // PostPublishAck, writes the row from the passed-in values with rawJson set to that JSON. A
    // timeout or relay Error returns false and leaves the stored post at its old version.
    private suspend fun publishPost(
        channelId: String,
        postId: String,
        signedPostJson: String,
        signedVersion: Long,
        authorPubKey: String,
        createdAtMs: Long,
        signedByPubKey: String,
        deleted: Boolean,
        text: String,
        attachmentJson: String?,
        now: Long,
    ): Boolean {
        val ack = awaitPostAckOrError(channelId) {
            relay.sendPostPublish(channelId, signedPostJson)
        } ?: return false
        if (ack is ChannelRelayEvent.Error) return false
        // editedAtMs is set from the now passed in, the same value the callers signed as
        // editedAtMs.
        store.upsertPost(
            ChannelPostEntity(
                postId = postId,
                channelId = channelId,
                version = signedVersion,
                authorPubKey = authorPubKey,
                text = text,
                attachmentJson = attachmentJson,
                createdAtMs = createdAtMs,
                editedAtMs = now,
                deleted = deleted,
                signedByPubKey = signedByPubKey,
                rawJson = signedPostJson,
            )
        )
        return true
    }

    // ---- comments ---------------------------------------------------------

    suspend fun comment(
        channelId: String,
        parentPostId: String,
        text: String,
    ): String? {
        // Unknown channels and channels with comments turned off reject comments locally. Unlike
        // post, the role is not checked, so subscribers may comment.
        val row = store.getChannel(channelId) ?: return null
        if (!row.commentsEnabled) return null
        val now = clock()
        // The parent post id is hashed in with the channel, author and time; the random nonce
        // keeps ids apart even when all of those match.
        val commentId = deriveCommentId(channelId, parentPostId, identity.pubKeyB64, now)
        val draft = Comment(
            commentId = commentId,
            channelId = channelId,
            parentPostId = parentPostId,
            authorPubKey = identity.pubKeyB64,
            version = 1L,
            text = text,
            createdAtMs = now,
            editedAtMs = null,
            deleted = false,
            signedByPubKey = identity.pubKeyB64,
            signedAtMs = now,
            sigB64 = "",
        )
        // Signing yields the canonical JSON that is both sent and stored as rawJson.
        val canonical = CommentCodec.sign(draft) { identity.sign(it) }
        val ack = awaitCommentAckOrError(channelId) {
            relay.sendCommentPublish(channelId, canonical)
        } ?: return null
        if (ack is ChannelRelayEvent.Error) return null
        // As with posts, once Error is ruled out, CommentPublishAck is the only event
        // awaitCommentAckOrError accepts.
        ack as ChannelRelayEvent.CommentPublishAck
        val parsed = CommentCodec.parse(canonical)
        store.upsertComment(
            ChannelCommentEntity(
                commentId = parsed.commentId,
                channelId = channelId,
                parentPostId = parentPostId,
                version = parsed.version,
                authorPubKey = parsed.authorPubKey,
                text = parsed.text,
                createdAtMs = parsed.createdAtMs,
                editedAtMs = parsed.editedAtMs,
                deleted = parsed.deleted,
                signedByPubKey = parsed.signedByPubKey,
                rawJson = canonical,
            )
        )
        return commentId
    }

    // Same permission rule as editPost: the comment's author, or a channel role of CREATOR or
    // ADMIN. The channel row must still be stored.
    suspend fun editComment(commentId: String, newText: String): Boolean {
        val existing = store.getComment(commentId) ?: return false
        val isAuthor = identity.pubKeyB64 == existing.authorPubKey
        val channelRow = store.getChannel(existing.channelId) ?: return false
        val isAdmin = channelRow.myRole == "CREATOR" ||
            channelRow.myRole == "ADMIN"
        if (!isAuthor && !isAdmin) return false
        val now = clock()
        // Example: a stored comment at version 1 is signed again as version 2.
        val next = existing.version + 1
        val draft = Comment(
            commentId = commentId,
            channelId = existing.channelId,
            parentPostId = existing.parentPostId,
            authorPubKey = existing.authorPubKey,
            version = next,
            text = newText,
            createdAtMs = existing.createdAtMs,
            editedAtMs = now,
            deleted = false,
            signedByPubKey = identity.pubKeyB64,
            signedAtMs = now,
            sigB64 = "",
        )
        val canonical = CommentCodec.sign(draft) { identity.sign(it) }
        return publishComment(
            channelId = existing.channelId,
            commentId = commentId,
            signedCommentJson = canonical,
            signedVersion = next,
            parentPostId = existing.parentPostId,
            authorPubKey = existing.authorPubKey,
            createdAtMs = existing.createdAtMs,
            signedByPubKey = identity.pubKeyB64,
            deleted = false,
            text = newText,
            now = now,
        )
    }

    // Marks a comment deleted with empty text under the next version. Returns false on a missing
    // row, missing permission, timeout or relay error.
    suspend fun deleteComment(commentId: String): Boolean {
        val existing = store.getComment(commentId) ?: return false
        val isAuthor = identity.pubKeyB64 == existing.authorPubKey
        val channelRow = store.getChannel(existing.channelId) ?: return false
        val isAdmin = channelRow.myRole == "CREATOR" ||
            channelRow.myRole == "ADMIN"
        if (!isAuthor && !isAdmin) return false
        val now = clock()
        val next = existing.version + 1
        val draft = Comment(
            commentId = commentId,
            channelId = existing.channelId,
            parentPostId = existing.parentPostId,
            authorPubKey = existing.authorPubKey,
            version = next,
            text = "",
            createdAtMs = existing.createdAtMs,
            editedAtMs = now,
            deleted = true,
            signedByPubKey = identity.pubKeyB64,
            signedAtMs = now,
            sigB64 = "",
        )
        val canonical = CommentCodec.sign(draft) { identity.sign(it) }
        return publishComment(
            channelId = existing.channelId,
            commentId = commentId,
            signedCommentJson = canonical,
            signedVersion = next,
            parentPostId = existing.parentPostId,
            authorPubKey = existing.authorPubKey,
            createdAtMs = existing.createdAtMs,
            signedByPubKey = identity.pubKeyB64,
            deleted = true,
            text = "",
            now = now,
        )
    }

    // Shared last step for comment edits and deletes. It persists only after a CommentPublishAck
    // for this channel.
    private suspend fun publishComment(
        channelId: String,
        commentId: String,
        signedCommentJson: String,
        signedVersion: Long,
        parentPostId: String,
        authorPubKey: String,
        createdAtMs: Long,
        signedByPubKey: String,
        deleted: Boolean,
        text: String,
        now: Long,
    ): Boolean {
        val ack = awaitCommentAckOrError(channelId) {
            relay.sendCommentPublish(channelId, signedCommentJson)
        } ?: return false
        if (ack is ChannelRelayEvent.Error) return false
        // parentPostId comes from the stored comment, so an edit cannot move a comment to another
        // post.
        store.upsertComment(
            ChannelCommentEntity(
                commentId = commentId,
                channelId = channelId,
                parentPostId = parentPostId,
                version = signedVersion,
                authorPubKey = authorPubKey,
                text = text,
                createdAtMs = createdAtMs,
                editedAtMs = now,
                deleted = deleted,
                signedByPubKey = signedByPubKey,
                rawJson = signedCommentJson,
            )
        )
        return true
    }

    // ---- subscribe --------------------------------------------------------

    /**
     * Subscribe to [invite.channelId] using a verified invite. On relay
     * rejection or fetch failure we return false. On success we:
     *  - fetch + persist the channel state snapshot,
     *  - persist subscription row,
     *  - bulk-fetch recent posts and persist them.
     */
    suspend fun subscribe(invite: ChannelInviteCodec.Parsed): Boolean {
        // An invite that fails verification stops here before any relay traffic.
        if (!ChannelInviteCodec.verify(invite)) return false
        val channelId = invite.channelId
        // 1. Fetch the signed channel state snapshot and require the
        //    inviter to be listed in `state.admins`.
        val firstState = fetchSnapshotFromRelay(channelId) ?: return false
        // The invite counts only if its signer is an admin in the relay's verified snapshot. An
        // invite from someone no longer listed fails here.
        if (firstState.admins.none { it == invite.inviterPub }) return false
        // 2. Now send CHANNEL_SUBSCRIBE. The event stream is already
        //    collecting BEFORE the send so the ack can't be missed.
        val ack = awaitSubscribeAckOrError(channelId) {
            // Sent from inside onSubscription, so the SubscribeAck cannot arrive before listening
            // starts.
            relay.sendSubscribe(channelId)
        } ?: return false
        if (ack is ChannelRelayEvent.Error) return false
        val ackAccepted = ack as ChannelRelayEvent.SubscribeAck
        // 3. Persist locally.
        val now = clock()
        // The stored stateJson is re-encoded from the parsed state rather than copied from the
        // relay's string.
        val canonical = ChannelStateCodec.canonicalJson(firstState)
        store.upsertChannel(
            ChannelEntity(
                channelId = channelId,
                name = firstState.name,
                description = firstState.description,
                avatarRef = firstState.avatarRef,
                createdAtMs = firstState.createdAtMs,
                createdByPubKey = firstState.createdByPubKey,
                stateJson = canonical,
                stateVersion = firstState.version,
                commentsEnabled = firstState.commentsEnabled,
                myRole = "SUBSCRIBER",
            )
        )
        // The admin list is replaced as a whole, so any stale local admins for this channel id
        // disappear.
        store.replaceAdmins(channelId, firstState.admins)
        // lastSinceMs starts at 0, the same value passed as the first argument of the single page
        // request below.
        store.upsertSubscription(
            ChannelSubscriptionEntity(
                channelId = channelId,
                hnAddr = invite.hnAddr,
                subscribedAtMs = now,
                lastSinceMs = 0L,
            )
        )
        // 4. Bulk-fetch recent posts.
        val postsEvent = awaitPostsPageOrError(channelId) {
            // Only this one request is made, with 0L and a limit of 50, so later pages are not
            // requested here.
            relay.sendPostsFetch(channelId, 0L, 50)
        }
        // A timeout or Error here still returns true: the channel and subscription are already
        // stored.
        if (postsEvent is ChannelRelayEvent.PostsPage) {
            for (postJson in postsEvent.posts) {
                // Posts that won't parse, belong to another channel, are older than the stored
                // copy, or whose signature fails against their declared signer, are skipped one by
                // one. The rest of the page is still stored, keeping the relay's JSON as
                // canonicalJson.
                runCatching { PostCodec.parse(postJson) }.getOrNull()?.let { p ->
                    val local = store.getPost(p.postId)
                    // The version must be strictly higher than the stored copy. A relay version 3
                    // over a stored 3 is skipped; a 4 replaces it.
                    if (p.channelId == channelId && (local == null || p.version > local.version) &&
                        PostCodec.verify(postJson, p.signedByPubKey)
                    ) {
                        store.upsertPost(
                            ChannelPostEntity(
                                postId = p.postId,
                                channelId = channelId,
                                version = p.version,
                                authorPubKey = p.authorPubKey,
                                text = p.text,
                                attachmentJson = p.attachmentJson,
                                createdAtMs = p.createdAtMs,
                                editedAtMs = p.editedAtMs,
                                deleted = p.deleted,
                                signedByPubKey = p.signedByPubKey,
                                rawJson = postJson,
                            )
                        )
                    }
                }
            }
        }
        return true
    }

    /**
     * Subscribe to a channel by its @handle. Returns the channelId on
     * success, null on ack timeout, relay error or snapshot fetch
     * failure.
     */
    suspend fun subscribeByHandle(handle: String, expectedChannelId: String): String? {
        // Only a SubscribeAck for expectedChannelId counts; an ack naming another channel is
        // ignored and the wait goes on. Any Error, whatever its channel, ends the wait. The
        // 35-second limit is fixed and separate from publishTimeoutMs.
        val ack = withTimeoutOrNull(35_000L) {
            relay.events()
                .onSubscription {
                    relay.sendSubscribeByHandle(handle)
                }
                .first { ev ->
                    (ev is ChannelRelayEvent.SubscribeAck && ev.channelId == expectedChannelId) ||
                        ev is ChannelRelayEvent.Error
                }
        } ?: return null
        if (ack is ChannelRelayEvent.Error) return null
        // The id comes from the ack, which the predicate already forced to equal
        // expectedChannelId.
        val channelId = (ack as ChannelRelayEvent.SubscribeAck).channelId
        // If the snapshot cannot be fetched or verified, nothing is stored and null is returned,
        // even though the relay accepted the subscription.
        val snapshot = fetchSnapshotFromRelay(channelId) ?: return null
        val now = clock()
        val canonical = ChannelStateCodec.canonicalJson(snapshot)
        store.upsertChannel(
            ChannelEntity(
                channelId = channelId,
                name = snapshot.name,
                description = snapshot.description,
                avatarRef = snapshot.avatarRef,
                createdAtMs = snapshot.createdAtMs,
                createdByPubKey = snapshot.createdByPubKey,
                stateJson = canonical,
                stateVersion = snapshot.version,
                commentsEnabled = snapshot.commentsEnabled,
                myRole = "SUBSCRIBER",
            )
        )
        store.replaceAdmins(channelId, snapshot.admins)
        // hnAddr is empty because no invite supplies one. Unlike subscribe, no posts are fetched
        // here.
        store.upsertSubscription(
            ChannelSubscriptionEntity(
                channelId = channelId,
                hnAddr = "",
                subscribedAtMs = now,
                lastSinceMs = 0L,
            )
        )
        return channelId
    }

    // ---- unsubscribe / delete ---------------------------------------------

    /**
     * Subscriber-side leave — sends a best-effort CHANNEL_UNSUBSCRIBE,
     * then drops the channel locally whatever the relay answered.
     */
    suspend fun unsubscribe(channelId: String): Boolean {
        // The wait for UnsubscribeAck or Error only gives the relay a chance to answer; its result
        // is thrown away.
        try {
            withTimeoutOrNull(publishTimeoutMs) {
                relay.events()
                    .onSubscription { relay.sendUnsubscribe(channelId) }
                    .first { ev ->
                        (ev is ChannelRelayEvent.UnsubscribeAck && ev.channelId == channelId) ||
                            (ev is ChannelRelayEvent.Error && ev.channelId == channelId)
                    }
            }
        } catch (e: Throwable) {
            // Best-effort — swallow failures so local delete still proceeds.
        }
        // Local removal happens after an ack, error, timeout or exception alike, so true is
        // returned whenever deleteChannel returns.
        store.deleteChannel(channelId)
        return true
    }

    /** Admin-side hard delete. Signs `channelId|delete|deletedAtMs`,
     *  publishes it and removes the local row only once the relay
     *  acknowledges with DELETE_ACK. */
    suspend fun deleteChannel(channelId: String): Boolean {
        // The timestamp is both sent and signed, so a receiver can rebuild the exact signed
        // message.
        val now = clock()
        // The message is channelId, then "|delete|", then the decimal millis, encoded as UTF-8.
        // fetchSnapshotFromRelay rebuilds exactly this string when it verifies a Deleted event.
        val message = (channelId + "|delete|" + now).toByteArray(Charsets.UTF_8)
        val sig = identity.sign(message)
        // Encoded as base64url without padding, the same encoding base64UrlNoPad produces.
        val sigB64 = java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(sig)
        val ack = withTimeoutOrNull(publishTimeoutMs) {
            relay.events()
                .onSubscription {
                    relay.sendChannelDelete(channelId, now, sigB64)
                }
                .first { ev ->
                    (ev is ChannelRelayEvent.DeleteAck &&
                        ev.channelId == channelId) ||
                        (ev is ChannelRelayEvent.Error && ev.channelId == channelId)
                }
        }
        // A timeout (null) and an Error both fail here and leave the local row in place.
        if (ack !is ChannelRelayEvent.DeleteAck) return false
        store.deleteChannel(channelId)
        return true
    }

    // ---- internals --------------------------------------------------------

    private suspend fun publishStateAndPersist(
        state: ChannelState,
        myRole: String,
    ): Boolean = publishStateAndPersistRaw(state, myRole) == null

    /**
     * Returns null on success; on failure returns the relay's `reason`
     * string when present (so [updateState] can detect `stale_version`)
     * or "publish_timeout" if the ack didn't arrive.
     */
    private suspend fun publishStateAndPersistRaw(
        state: ChannelState,
        myRole: String,
    ): String? {
        val channelId = state.channelId
        // This canonical JSON is what is sent and, after the ack, what is stored as stateJson.
        val canonicalJson = ChannelStateCodec.canonicalJson(state)
        val sigB64 = ChannelStateCodec.sign(state) { identity.sign(it) }
        // Waits for a StatePublishAck or Error carrying this channelId; events for other channels
        // pass by.
        val ack = withTimeoutOrNull(publishTimeoutMs) {
            relay.events()
                .onSubscription {
                    relay.sendStatePublish(
                        channelId = channelId,
                        snapshotJson = canonicalJson,
                        sigB64 = sigB64,
                    )
                }
                .first { ev ->
                    (ev is ChannelRelayEvent.StatePublishAck &&
                        ev.channelId == channelId) ||
                        (ev is ChannelRelayEvent.Error && ev.channelId == channelId)
                }
        }
        // A missing ack becomes "publish_timeout" so updateState can tell it apart from the
        // relay's own reasons.
        if (ack == null) return "publish_timeout"
        // The relay's reason is handed back unchanged; updateState looks for "stale_version".
        if (ack is ChannelRelayEvent.Error) return ack.reason
        val accepted = ack as ChannelRelayEvent.StatePublishAck
        // The row is written only after the ack, with the role the caller passed in.
        store.upsertChannel(
            ChannelEntity(
                channelId = state.channelId,
                name = state.name,
                description = state.description,
                avatarRef = state.avatarRef,
                createdAtMs = state.createdAtMs,
                createdByPubKey = state.createdByPubKey,
                stateJson = canonicalJson,
                stateVersion = state.version,
                commentsEnabled = state.commentsEnabled,
                myRole = myRole,
            )
        )
        // Admin rows are replaced so they match state.admins exactly.
        store.replaceAdmins(state.channelId, state.admins)
        return null
    }

    /**
     * Best-effort fetch of the relay's snapshot for [channelId];
     * failures are ignored.
     */
    suspend fun refreshState(channelId: String) {
        // Any exception, including one from the store, is swallowed, so callers cannot tell
        // success from failure.
        try {
            // A verified Deleted event marks the channel deleted (inside the fetch); a verified
            // snapshot is stored with the admins and this identity's role in it.
            val state = fetchSnapshotFromRelay(channelId) ?: return
            val row = store.getChannel(channelId) ?: return
            // CREATOR is kept; any other role follows membership in the fetched admins. Example:
            // an ADMIN dropped from state.admins becomes SUBSCRIBER, and a SUBSCRIBER who was
            // added becomes ADMIN.
            val role = if (row.myRole == "CREATOR") row.myRole else if (identity.pubKeyB64 in state.admins) "ADMIN" else "SUBSCRIBER"
            // The copy keeps createdAtMs and createdByPubKey from the stored row.
            store.upsertChannel(row.copy(name = state.name, description = state.description, avatarRef = state.avatarRef,
                stateJson = ChannelStateCodec.canonicalJson(state), stateVersion = state.version,
                commentsEnabled = state.commentsEnabled, myRole = role))
            store.replaceAdmins(channelId, state.admins)
        } catch (e: Throwable) {
            // best-effort
        }
    }

    /** Read and verify the relay's signed snapshot for a channel.
     *  Returns null on timeout, relay error, deletion or a bad
     *  snapshot. Persisting is the caller's job. */
    private suspend fun fetchSnapshotFromRelay(channelId: String): ChannelState? {
        // Three outcomes count for this channel: a snapshot, a Deleted tombstone or an Error. A
        // timeout gives null.
        val ev = withTimeoutOrNull(publishTimeoutMs) {
            relay.events()
                .onSubscription { relay.sendStateFetch(channelId) }
                .first { candidate ->
                    (candidate is ChannelRelayEvent.StateSnapshot &&
                        candidate.channelId == channelId) ||
                        (candidate is ChannelRelayEvent.Deleted &&
                            candidate.channelId == channelId) ||
                        (candidate is ChannelRelayEvent.Error &&
                            candidate.channelId == channelId)
                }
        } ?: return null
        // Tombstone path — the channel was deleted on the relay. Mark the
        // local channel deleted via the store; verify the delete sig
        // against the channel creator first so we don't accept a forged
        // delete from a malicious relay.
        if (ev is ChannelRelayEvent.Deleted) {
            // The store work for a tombstone runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                // Without a stored row, or a stored state that parses, there is no creator key to
                // check against, and the tombstone is ignored.
                val existing = store.getChannel(channelId) ?: return@withContext
                val creator = runCatching {
                    ChannelStateCodec.parse(existing.stateJson).createdByPubKey
                }.getOrNull() ?: return@withContext
                val msg = (channelId + "|delete|" + ev.deletedAtMs)
                    .toByteArray(Charsets.UTF_8)
                // Only the creator's key, taken from the local state, can authorise the deletion;
                // an admin's signature does not.
                if (ChannelStateCodec.verifyRaw(msg, ev.sigB64, creator)) {
                    store.markChannelDeleted(channelId)
                }
            }
            // Even a verified tombstone returns null, so callers treat a deleted channel like a
            // failed fetch.
            return null
        }
        if (ev is ChannelRelayEvent.Error) return null
        val snapshot = ev as ChannelRelayEvent.StateSnapshot
        // Snapshot JSON that fails to parse returns null instead of throwing.
        val state = runCatching { ChannelStateCodec.parse(snapshot.snapshotJson) }
            .getOrNull() ?: return null
        // A snapshot for another channel id is rejected, even if its signature is valid.
        if (state.channelId != channelId) return null
        // Verify the snapshot signature client-side — never trust the
        // relay alone for channel state.
        if (!ChannelStateCodec.verify(
                snapshot.snapshotJson,
                snapshot.sigB64,
                state.signedByAdminPubKey,
            )
        ) return null
        // The signer must be the channel creator or an admin. When the
        // channel is already known locally, the creator and admin set
        // come from the stored state rather than from the snapshot.
        val known = store.getChannel(channelId)?.let { row ->
            runCatching { ChannelStateCodec.parse(row.stateJson) }.getOrNull()
        }
        if (!isAuthorisedSigner(state, known)) return null
        return state
    }

    // Decides whether the snapshot's signer may sign. For a channel not yet stored, the snapshot's
    // own creator and admin list are used. For a stored channel, the creator must be unchanged and
    // the signer must be the stored creator or a stored admin. Example: stored creator A with
    // admins [A]; a snapshot listing [A, B] fails if B signed it and passes if A did.
    private fun isAuthorisedSigner(state: ChannelState, known: ChannelState?): Boolean {
        val signer = state.signedByAdminPubKey
        if (known == null) {
            return signer == state.createdByPubKey || state.admins.contains(signer)
        }
        if (state.createdByPubKey != known.createdByPubKey) return false
        return signer == known.createdByPubKey || known.admins.contains(signer)
    }

    /** Send + wait for ack/error matching channel id; returns null on timeout. */
    private suspend fun awaitPostAckOrError(
        channelId: String,
        send: suspend () -> Unit,
    ): ChannelRelayEvent? = withTimeoutOrNull(publishTimeoutMs) {
        // onSubscription runs send only after this collector is registered on the shared flow, so
        // a fast reply is not lost. first stops collecting at the first match.
        relay.events()
            .onSubscription { send() }
            .first { ev ->
                (ev is ChannelRelayEvent.PostPublishAck && ev.channelId == channelId) ||
                    (ev is ChannelRelayEvent.Error && ev.channelId == channelId)
            }
    }

    // Same pattern as awaitPostAckOrError, matching CommentPublishAck or an Error for this
    // channel.
    private suspend fun awaitCommentAckOrError(
        channelId: String,
        send: suspend () -> Unit,
    ): ChannelRelayEvent? = withTimeoutOrNull(publishTimeoutMs) {
        relay.events()
            .onSubscription { send() }
            .first { ev ->
                (ev is ChannelRelayEvent.CommentPublishAck && ev.channelId == channelId) ||
                    (ev is ChannelRelayEvent.Error && ev.channelId == channelId)
            }
    }

    // Same pattern, matching SubscribeAck or an Error for this channel. Returns null on timeout.
    private suspend fun awaitSubscribeAckOrError(
        channelId: String,
        send: suspend () -> Unit,
    ): ChannelRelayEvent? = withTimeoutOrNull(publishTimeoutMs) {
        relay.events()
            .onSubscription { send() }
            .first { ev ->
                (ev is ChannelRelayEvent.SubscribeAck && ev.channelId == channelId) ||
                    (ev is ChannelRelayEvent.Error && ev.channelId == channelId)
            }
    }

    // Same pattern, matching a PostsPage or an Error for this channel. subscribe uses it for its
    // single initial page.
    private suspend fun awaitPostsPageOrError(
        channelId: String,
        send: suspend () -> Unit,
    ): ChannelRelayEvent? = withTimeoutOrNull(publishTimeoutMs) {
        relay.events()
            .onSubscription { send() }
            .first { ev ->
                (ev is ChannelRelayEvent.PostsPage && ev.channelId == channelId) ||
                    (ev is ChannelRelayEvent.Error && ev.channelId == channelId)
            }
    }

    /** Post id: sha256(channelId|authorPubKey|createdAtMs|random nonce), base64url. */
    private fun derivePostId(channelId: String, authorPubKey: String, createdAtMs: Long): String {
        // 16 random bytes from SecureRandom appear as 22 base64url characters in the payload, so
        // the same channel, author and millisecond still give different ids.
        val nonce = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val payload = "$channelId|$authorPubKey|$createdAtMs|${base64UrlNoPad(nonce)}"
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
        // A SHA-256 digest is 32 bytes, so the id is 43 base64url characters with no padding.
        return base64UrlNoPad(digest)
    }

    // Same scheme as derivePostId with parentPostId added to the hashed payload. It also yields
    // 43-character ids.
    private fun deriveCommentId(
        channelId: String,
        parentPostId: String,
        authorPubKey: String,
        createdAtMs: Long,
    ): String {
        val nonce = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val payload = "$channelId|$parentPostId|$authorPubKey|$createdAtMs|${base64UrlNoPad(nonce)}"
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
        return base64UrlNoPad(digest)
    }

    // Uses the URL-safe alphabet ('-' and '_') and no '=' padding, so the output holds no '|' that
    // would clash with the separators in the hashed payloads.
    private fun base64UrlNoPad(b: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
