/*
 * Runs the lifecycle of a group: creating it, applying admin edits to its signed member state,
 * pulling or deleting it through the relay, and sending encrypted text or attachments to its
 * members. Every admin edit goes through applyAdminEdit, which reads the stored state, applies the
 * change and hands the result to publishAndPersist; that method signs the canonical JSON,
 * publishes it, waits for the matching relay event and only then writes the group row and member
 * list to the store. Relay requests are sent inside onSubscription, so the listener is already
 * attached when the reply arrives. Before any send, ensureOwnKeyFresh rotates and distributes this
 * device's sender key when the key lags behind the stored state version.
 */
package com.jalrivan.app.groups

import com.jalrivan.app.db.GroupEntity
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.db.GroupMessageEntity
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.ChatPayload
import java.util.Base64
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.serialization.json.Json

/**
 * Each relay round trip waits at most publishTimeoutMs. The clock is injectable, so timestamps,
 * group ids and message ids can be controlled.
 */
class GroupOrchestrator(
    private val store: GroupStore,
    private val keys: SenderKeyManager,
    private val skdm: SkdmDistributor,
    internal val relay: GroupRelay,
    private val identity: GroupIdentity,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val publishTimeoutMs: Long = 15_000L
) {
    // The creator is always the first member, as ADMIN. The listed members follow, all at version
    // 0 and all added by the creator.
    suspend fun create(name: String, initial: List<Pair<String, GroupRole>>): String {
        val now = clock()
        val groupId = GroupStateCodec.deriveGroupId(identity.pubKeyB64, now)
        val members = mutableListOf(
            GroupMember(identity.pubKeyB64, "ADMIN", now, identity.pubKeyB64)
        )
        initial.forEach { (k, r) -> members.add(GroupMember(k, r.name, now, identity.pubKeyB64)) }
        val s0 = GroupState(
            groupId = groupId, name = name, createdAtMs = now, createdByPubKey = identity.pubKeyB64,
            version = 0L, members = members,
            signedByAdminPubKey = identity.pubKeyB64, signedAtMs = now
        )
        // The genesis state must be published before a sender key is made. If the publish throws,
        // no key is rotated or distributed.
        publishAndPersist(s0, GroupRole.ADMIN)
        val wire = keys.rotateOwnKey(groupId, identity.pubKeyB64, identity.deviceId)
        // The creator's own key is added to the recipients so that the creator's other devices
        // also get the key.
        skdm.distribute(wire, initial.map { it.first } + identity.pubKeyB64)
        return groupId
    }

    // A duplicate key fails the require with IllegalArgumentException, which applyAdminEdit does
    // not retry. After success, the own key is rotated if it lags the new version, for example a
    // keyId of 4 against version 5.
    suspend fun addMember(groupId: String, pubKey: String, role: GroupRole) = applyAdminEdit(groupId) { cur ->
        require(cur.members.none { it.pubKey == pubKey }) { "already member" }
        val now = clock()
        cur.copy(
            version = cur.version + 1, signedAtMs = now,
            members = cur.members + GroupMember(pubKey, role.name, now, identity.pubKeyB64),
            signedByAdminPubKey = identity.pubKeyB64
        )
    }.also {
        // make sure the own sender key is current for the new state version
        val me = store.getGroup(groupId) ?: return@also
        ensureOwnKeyFresh(groupId, me.stateVersion)
    }

    // Filtering by key bumps the version even when the key is not a member.
    suspend fun kick(groupId: String, pubKey: String) = applyAdminEdit(groupId) { cur ->
        cur.copy(
            version = cur.version + 1, signedAtMs = clock(),
            members = cur.members.filter { it.pubKey != pubKey },
            signedByAdminPubKey = identity.pubKeyB64
        )
    }

    // Errors from reading the state or from the self-kick are swallowed. The local delete always
    // runs.
    suspend fun leave(groupId: String) {
        val cur = runCatching { currentState(groupId) }.getOrNull()
        if (cur != null && roleOf(cur, identity.pubKeyB64) == GroupRole.ADMIN) {
            runCatching { kick(groupId, identity.pubKeyB64) }   // best effort
        }
        store.deleteGroupLocal(groupId)
    }

    suspend fun setOpenJoin(groupId: String, open: Boolean) =
        applyAdminEdit(groupId) { it.copy(version = it.version + 1, signedAtMs = clock(),
            openJoin = open, signedByAdminPubKey = identity.pubKeyB64) }

    suspend fun setRole(groupId: String, pubKey: String, role: GroupRole) = applyAdminEdit(groupId) { cur ->
        cur.copy(
            version = cur.version + 1, signedAtMs = clock(),
            members = cur.members.map { if (it.pubKey == pubKey) it.copy(role = role.name) else it },
            signedByAdminPubKey = identity.pubKeyB64
        )
    }

    /** Apply an admin edit with one stale_version retry. */
    private suspend fun applyAdminEdit(groupId: String, edit: (GroupState) -> GroupState) {
        // There are at most two passes. A first stale_version error refreshes from the relay and
        // rebuilds the edit from the refreshed state. Any other error, or a second failure, is
        // rethrown. The role saved is the caller's role in the state before the edit.
        repeat(2) { attempt ->
            val cur = currentState(groupId)
            val next = edit(cur)
            try { publishAndPersist(next, roleOf(cur, identity.pubKeyB64)); return }
            catch (e: GroupOpException) {
                if (e.message == "stale_version" && attempt == 0) refreshFromRelay(groupId)
                else throw e
            }
        }
    }

    suspend fun refreshFromRelay(groupId: String) {
        // No matching event within the timeout throws refresh_timeout.
        val evt = withTimeoutOrNull(publishTimeoutMs) {
            relay.events().onSubscription {
                sendGroupStateFetchFor(this@GroupOrchestrator, groupId)
            }.first { e -> matchesSnapshotAck(e, groupId) }
        } ?: throw GroupOpException("refresh_timeout")
        when (evt) {
            is GroupRelayEvent.Snapshot -> {
                val st = GroupStateCodec.parse(evt.snapshotJson)
                // A snapshot is accepted only if three checks pass: it names this group, its
                // signature verifies against its own signer key, and that signer is authorized by
                // isAuthorizedSigner.
                if (st.groupId != groupId ||
                    !GroupStateCodec.verify(evt.snapshotJson, evt.sigB64, st.signedByAdminPubKey) ||
                    !isAuthorizedSigner(st, st.signedByAdminPubKey)) {
                    throw GroupOpException("bad_state_sig")
                }
                // A snapshot older than the locally stored version is ignored.
                val localVersion = store.getGroup(groupId)?.stateVersion
                // A snapshot with the same version is written again, but an older one is dropped.
                // For example, a local version of 7 against a snapshot of 6 returns here.
                if (localVersion != null && st.version < localVersion) return
                val role = roleOf(st, identity.pubKeyB64)
                store.upsertGroup(GroupEntity(st.groupId, st.name, st.createdAtMs, st.createdByPubKey,
                    evt.snapshotJson, evt.sigB64, st.version, role.name))
                store.replaceMembers(st.groupId, st.members.map {
                    GroupMemberEntity(st.groupId, it.pubKey, it.role, it.addedAtMs, it.addedByPubKey)
                })
            }
            is GroupRelayEvent.Deleted -> {
                // A deletion is honoured only for a group stored locally. Its signature over
                // "groupId|delete|timestamp" must verify against the creator key from the stored
                // state.
                val local = store.getGroup(groupId) ?: return
                val creator = GroupStateCodec.parse(local.stateJson).createdByPubKey
                val msg = (groupId + "|delete|" + evt.deletedAtMs).toByteArray()
                if (GroupStateCodec.verifyRaw(msg, evt.sigB64, creator)) store.markGroupDeleted(groupId)
            }
            else -> throw GroupOpException((evt as GroupRelayEvent.Error).reason)
        }
    }

    suspend fun deleteGroup(groupId: String): Boolean {
        val ts = clock()
        // This signs the same message format that refreshFromRelay verifies for deletions, encoded
        // as URL-safe Base64 without padding.
        val sig = identity.sign((groupId + "|delete|" + ts).toByteArray())
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        val ack = withTimeoutOrNull(publishTimeoutMs) {
            relay.events().onSubscription {
                sendGroupDeleteFor(this@GroupOrchestrator, groupId, ts, sig)
            }.first { matchesDeleteAck(it, groupId) }
        }
        // A timeout or any event other than DeleteAck returns false and leaves local data in
        // place.
        if (ack is GroupRelayEvent.DeleteAck) { store.deleteGroupLocal(groupId); return true }
        return false
    }

    /** Send a text message to a group. Throws IllegalStateException on precondition failure. */
    suspend fun sendText(groupId: String, text: String) {
        val group = store.getGroup(groupId) ?: throw IllegalStateException("unknown group $groupId")
        // READ_ONLY members cannot send.
        if (group.myRole == "READ_ONLY") throw IllegalStateException("read-only")
        ensureOwnKeyFresh(groupId, group.stateVersion)
        // explicitNulls = false leaves null fields out, so only the text is encoded in the inner
        // payload.
        val payloadBytes = Json { encodeDefaults = true; explicitNulls = false }
            .encodeToString(ChatPayload.serializer(), ChatPayload(text = text)).toByteArray()
        // The inner payload is encrypted with the sender key, and the result is wrapped as the
        // group field of an outer payload.
        val wire = keys.encrypt(groupId, identity.pubKeyB64, identity.deviceId, payloadBytes)
        val outer = Json { encodeDefaults = true; explicitNulls = false }
            .encodeToString(ChatPayload.serializer(), ChatPayload(group = wire)).toByteArray()
        // Own key is excluded here and sent once below, so sibling devices get exactly one copy.
        val members = store.listMembers(groupId).map { it.pubKey }.filter { it != identity.pubKeyB64 }
        members.forEach { relay.sendToPeerDevices(it, outer) }
        relay.sendToPeerDevices(identity.pubKeyB64, outer) // sibling devices
        // The id joins group, sender, key id and time. clock() is called twice, so the stored time
        // can differ from the one in the id.
        store.appendMessage(GroupMessageEntity(
            groupId + ":" + identity.pubKeyB64 + ":" + wire.keyId + ":" + clock(),
            groupId, identity.pubKeyB64, text, null, clock()))
    }

    /** Send an attachment to a group. caption may be null. */
    suspend fun sendAttachment(groupId: String, caption: String?, ref: AttachmentRefWire) {
        val group = store.getGroup(groupId) ?: throw IllegalStateException("unknown group $groupId")
        if (group.myRole == "READ_ONLY") throw IllegalStateException("read-only")
        ensureOwnKeyFresh(groupId, group.stateVersion)
        // A blank or null caption becomes null text, which is then left out of the JSON.
        val inner = ChatPayload(text = caption?.takeIf { it.isNotBlank() }, attachment = ref)
        val payloadBytes = Json { encodeDefaults = true; explicitNulls = false }
            .encodeToString(ChatPayload.serializer(), inner).toByteArray()
        val wire = keys.encrypt(groupId, identity.pubKeyB64, identity.deviceId, payloadBytes)
        val outer = Json { encodeDefaults = true; explicitNulls = false }
            .encodeToString(ChatPayload.serializer(), ChatPayload(group = wire)).toByteArray()
        val members = store.listMembers(groupId).map { it.pubKey }.filter { it != identity.pubKeyB64 }
        members.forEach { relay.sendToPeerDevices(it, outer) }
        relay.sendToPeerDevices(identity.pubKeyB64, outer)
        // The stored text is the caption, or empty if there is none. The attachment reference is
        // stored separately as its own JSON.
        store.appendMessage(GroupMessageEntity(
            groupId + ":" + identity.pubKeyB64 + ":" + wire.keyId + ":" + clock(),
            groupId, identity.pubKeyB64, caption ?: "", Json { encodeDefaults = true; explicitNulls = false }.encodeToString(AttachmentRefWire.serializer(), ref), clock()))
    }

    // --- internals ---

    private suspend fun publishAndPersist(state: GroupState, myRole: GroupRole) {
        val json = GroupStateCodec.canonicalJson(state)
        // The signature is made by passing identity.sign to the codec.
        val sig = GroupStateCodec.sign(state) { identity.sign(it) }
        val groupId = state.groupId
        val evt = withTimeoutOrNull(publishTimeoutMs) {
            relay.events().onSubscription {
                sendGroupStatePublishFor(this@GroupOrchestrator, groupId, json, sig)
            }.first { e -> matchesPublishAck(e, groupId) }
        }
        // For example, when publishing version 3, a refresh that stores version 3 or higher
        // returns here. If the store still holds version 2, the state falls through and is
        // persisted locally, unless it is version 0.
        if (evt == null) {
            // No ack in time: pull the current state; if it already holds at least this version,
            // the publish is treated as done. A genesis state surfaces the timeout, any other
            // state is persisted locally below.
            runCatching { refreshFromRelay(groupId) }
            val stored = store.getGroup(groupId)
            if ((stored?.stateVersion ?: -1L) >= state.version) return
            if (state.version == 0L) throw GroupOpException("publish_timeout")
        }
        // An error for this group (stale_version, not_a_member, ...) is rethrown for the caller.
        if (evt is GroupRelayEvent.Error) throw GroupOpException(evt.reason)
        store.upsertGroup(GroupEntity(state.groupId, state.name, state.createdAtMs,
            state.createdByPubKey, json, sig, state.version, myRole.name))
        store.replaceMembers(state.groupId, state.members.map {
            GroupMemberEntity(state.groupId, it.pubKey, it.role, it.addedAtMs, it.addedByPubKey)
        })
    }

    private suspend fun currentState(groupId: String): GroupState {
        // Throws IllegalStateException for a group that is not stored. Admin edits and leave
        // depend on this.
        val g = store.getGroup(groupId) ?: throw IllegalStateException("unknown group $groupId")
        return GroupStateCodec.parse(g.stateJson)
    }

    /** The signer must be an admin (or the creator) of the locally known state, or an admin of a first-seen state. */
    private suspend fun isAuthorizedSigner(st: GroupState, signer: String): Boolean {
        // For a group not known locally, or one whose stored JSON fails to parse, the signer must
        // be an ADMIN in the incoming state itself.
        val local = store.getGroup(st.groupId)
            ?.let { runCatching { GroupStateCodec.parse(it.stateJson) }.getOrNull() }
            ?: return st.members.any { it.pubKey == signer && it.role == GroupRole.ADMIN.name }
        // A known group must keep its creator. The signer must then be that creator or an ADMIN in
        // the stored state.
        if (st.createdByPubKey != local.createdByPubKey) return false
        return signer == local.createdByPubKey ||
            local.members.any { it.pubKey == signer && it.role == GroupRole.ADMIN.name }
    }

    // Non-members and unrecognised role names both fall back to MEMBER.
    private fun roleOf(state: GroupState, pubKey: String): GroupRole =
        state.members.firstOrNull { it.pubKey == pubKey }?.role?.let { runCatching { GroupRole.valueOf(it) }.getOrNull() }
            ?: GroupRole.MEMBER

    private suspend fun ensureOwnKeyFresh(groupId: String, currentStateVersion: Long) {
        val latestOwn = store.latestOwnSenderKey(groupId, identity.pubKeyB64, identity.deviceId)
        // The key id is compared with the state version. For example, a keyId of 2 against stored
        // version 3 forces a rotation, and no key at all does the same.
        if (latestOwn == null || latestOwn.keyId < currentStateVersion) {
            val wire = keys.rotateOwnKey(groupId, identity.pubKeyB64, identity.deviceId)
            val recipients = store.listMembers(groupId).map { it.pubKey }.filter { it != identity.pubKeyB64 }
            // Own key is included so this identity's other devices receive the new key.
            skdm.distribute(wire, recipients + identity.pubKeyB64)
        }
    }
}
