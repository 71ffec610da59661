package com.jalrivan.app

import android.util.Log
import com.jalrivan.app.db.GroupMessageEntity
import com.jalrivan.app.groups.GroupInviteCodec
import com.jalrivan.app.groups.GroupRole
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.protocol.GroupMessageEnvelopeWire
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

private const val TAG = "AppContainer"

class AppContainer {
    @Volatile
    private var isForeground: Boolean = false

    /**
     * SupervisorJob keeps one failed admin task from cancelling the others in this scope.
     */
    private val groupAdminScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Incoming group join requests waiting for user approval. */
    val pendingJoinRequests = MutableStateFlow<List<PendingJoin>>(emptyList())

    /**
     * Handle GROUP_CIPHERTEXT: decrypt with the sender-key, persist, and notify.
     *
     * A notification is shown only while the app is in the background and the
     * message was not sent by us. The envelope is acked once handled.
     */
    private suspend fun handleGroupCiphertext(
        envelope: Envelope,
        group: GroupMessageEnvelopeWire,
        myPub: String,
        relay: RelayConnection,
    ) {
        // Decrypt via sender-key. Returns null on decrypt failure; the envelope is left unacked.
        val plainBytes = senderKeyManager.decrypt(group) ?: run {
            Log.w(TAG, "group decrypt failed from=${envelope.fromPubKey.take(8)} group=${group.groupId.take(8)} keyId=${group.keyId}")
            return
        }
        // A payload that fails to parse still stores and acks the message, with empty text and no
        // attachment.
        val payload = runCatching {
            val codec = Json { ignoreUnknownKeys = true; explicitNulls = false }
            codec.decodeFromString(ChatPayload.serializer(), String(plainBytes, Charsets.UTF_8))
        }.getOrNull()
        val text = payload?.text.orEmpty()
        val attachmentJson = payload?.attachment?.let {
            Json { encodeDefaults = true; explicitNulls = false }
                .encodeToString(AttachmentRefWire.serializer(), it)
        }
        // The id joins group, sender, key id and envelope timestamp, so a redelivered envelope
        // yields the same id.
        groupStore.appendMessage(
            GroupMessageEntity(
                id = "${group.groupId}:${group.senderPubKey}:${group.keyId}:${envelope.timestamp}",
                groupId = group.groupId,
                senderPubKey = group.senderPubKey,
                textContent = text,
                attachmentJson = attachmentJson,
                timestamp = envelope.timestamp * 1000L,
            ),
        )

        // No notification while in the foreground or for our own messages.
        if (isForeground || group.senderPubKey == myPub) {
            // The ack is sent only after the message is persisted, on both return paths.
            relay.sendEnvelopeAck(envelope.id)
            return
        }
        // Group name is best-effort; fall back to empty.
        val groupName = groupStore.getGroup(group.groupId)?.name ?: ""
        // A sender with no contact entry is shown by the first 8 characters of their key.
        val contact = keyStore.loadContacts().firstOrNull { it.identityPubKey == group.senderPubKey }
        val senderName = contact?.displayName ?: group.senderPubKey.take(8)
        messageNotifier.presentGroup(group.groupId, groupName, senderName, text)

        relay.sendEnvelopeAck(envelope.id)
    }

    /**
     * Handle an incoming group join request (plain envelope carrying
     * `mesh-group-join-request:<payload>`).
     *
     * Forged requests are acked and dropped. If we are admin of an open-join group,
     * a non-expired request from a non-member is approved automatically; requests from
     * existing members are ignored. Otherwise the request is queued in
     * [pendingJoinRequests] for the admin to decide.
     */
    private suspend fun handleJoinRequest(
        envelope: Envelope,
        text: String,
        relay: com.jalrivan.app.network.RelayConnection,
    ) {
        val inner = text.removePrefix("mesh-group-join-request:")
        // An unparseable request returns without an ack.
        val req = com.jalrivan.app.groups.GroupInviteCodec.parseJoinRequest(inner) ?: return
        val gid = req.groupId
        val b64 = req.sigB64
        Log.w(TAG, "group join request from=${envelope.fromPubKey.take(8)} group=${gid.take(8)}")
        val groupEntity = groupStore.getGroup(gid)
        // An unknown group or unparseable state leaves state null, so no signer counts as an
        // admin.
        val state = groupEntity?.let { runCatching { GroupStateCodec.parse(it.stateJson) }.getOrNull() }
        // Only signatures from admins listed in the local group state are accepted.
        val verdict = GroupInviteCodec.verifyJoinRequest(req) { signer ->
            state?.members?.any { it.pubKey == signer && it.role == "ADMIN" } == true
        }
        // Only FORGED is dropped here; an EXPIRED request continues and may be queued.
        if (verdict == GroupInviteCodec.JoinVerdict.FORGED) {
            Log.w(TAG, "join request failed verification, dropping")
            relay.sendEnvelopeAck(envelope.id)
            return
        }
        // Open-join auto-approve: only when we are admin of a group with openJoin=true.
        // Pre-existing members re-sending a request are dropped.
        val isOpenJoin = groupEntity?.myRole == "ADMIN" && state?.openJoin == true
        val alreadyMember = state?.members?.any { it.pubKey == envelope.fromPubKey } == true
        val notExpiredForOpenJoin = verdict != GroupInviteCodec.JoinVerdict.EXPIRED
        // This check runs before auto-approve so an existing member is never added again.
        if (isOpenJoin && alreadyMember) {
            // Idempotent retry / stale request — silently drop.
            return
        }
        // An expired request to an open-join group falls through to the pending queue.
        if (isOpenJoin && notExpiredForOpenJoin) {
            // The supervisor scope keeps one failed approval from cancelling others, and the
            // handler returns without waiting for it.
            groupAdminScope.launch {
                runCatching {
                    newGroupOrchestrator(relay).addMember(gid, envelope.fromPubKey, GroupRole.MEMBER)
                }.onFailure { Log.w(TAG, "open-join auto-approve failed: ${it.message}") }
            }
            return
        }
        val current = pendingJoinRequests.value
        // Dedup: the same sender may retry; keep the first request.
        if (current.any { it.groupId == gid && it.fromPubKey == envelope.fromPubKey }) return
        pendingJoinRequests.value = current + PendingJoin(
            groupId = gid,
            fromPubKey = envelope.fromPubKey,
            sigB64 = b64,
        )
    }
}
