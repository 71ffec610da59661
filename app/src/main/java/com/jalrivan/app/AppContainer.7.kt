package com.jalrivan.app

import android.content.Context
import com.jalrivan.app.db.GroupEntity
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.network.DeviceListManager
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.push.PushTokenProvider
import com.jalrivan.app.push.PushTokenSyncer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * App-scoped dependency container.
 */
open class AppContainer(private val context: Context) {

    /**
     * Open so a subclass can supply its own key store. Like the other lazy members, it is only
     * created on first access.
     */
    open val keyStore: KeyStore by lazy { KeyStore(context) }
    val messageDatabase: MessageDatabase by lazy { MessageDatabase.get() }
    val groupStore: com.jalrivan.app.groups.GroupStore by lazy {
        com.jalrivan.app.groups.GroupStore(messageDatabase)
    }

    val pushTokenProvider: PushTokenProvider by lazy {
        PushTokenProvider(context)
    }
    val pushTokenSyncer: PushTokenSyncer by lazy {
        PushTokenSyncer(
            pushTokenProvider = pushTokenProvider,
            prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE),
        )
    }
    val acceptReceiptStore: com.jalrivan.app.receipts.AcceptReceiptStore by lazy {
        com.jalrivan.app.receipts.AcceptReceiptStore(messageDatabase.acceptReceiptDao())
    }
    val revocationStore: com.jalrivan.app.receipts.RevocationStore by lazy {
        com.jalrivan.app.receipts.RevocationStore(messageDatabase.revocationDao())
    }
    val qrUsageCache: com.jalrivan.app.invite.QrUsageCache by lazy {
        com.jalrivan.app.invite.QrUsageCache()
    }
    val mediaCache: com.jalrivan.app.media.MediaCache by lazy {
        com.jalrivan.app.media.MediaCache(context)
    }
    /**
     * Created on first send. It receives this container rather than individual dependencies.
     */
    private val outboundSender: OutboundSender by lazy { OutboundSender(this) }

    val preKeyManager: PreKeyManager by lazy {
        PreKeyManager(keyStore, threshold = 5, batchSize = 30)
    }

    /**
     * The live [RelayConnection] for the current session, or null when there is none.
     */
    @Volatile
    internal var currentRelay: RelayConnection? = null

    /**
     * A request to join a group, waiting for a member to approve it.
     */
    data class PendingJoin(
        val groupId: String,
        val joinerPubKey: String,
        val inviteTokenJson: String,
        val inviteTokenPubKey: String,
        val groupName: String,
        val receivedAt: Long = System.currentTimeMillis(),
    )

    val requestSenderDisplayNames: MutableStateFlow<Map<String, String>> =
        MutableStateFlow(emptyMap())

    val contactsVersion: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Username queued for the add-contact flow; null when there is none.
     */
    val pendingAddUsername: kotlinx.coroutines.flow.MutableStateFlow<String?> =
        kotlinx.coroutines.flow.MutableStateFlow(null)

    /**
     * End-to-end encrypted attachment waiting to be handled; null when there is none.
     */
    val e2ePendingAttachment: kotlinx.coroutines.flow.MutableStateFlow<com.jalrivan.app.media.E2EAttachment?> =
        kotlinx.coroutines.flow.MutableStateFlow(null)

    val pendingJoinRequests: kotlinx.coroutines.flow.MutableStateFlow<List<PendingJoin>> =
        kotlinx.coroutines.flow.MutableStateFlow(emptyList())

    /**
     * Fetches the signed state of [groupId], verifies it, and stores the group and its
     * members locally if our identity is a member. Returns false when the state is
     * missing, fails verification, or does not list us.
     */
    suspend fun ensureGroupPersistedIfMember(groupId: String, relay: RelayConnection): Boolean {
        val (stateJson, signature) = fetchGroupStateFor(groupId, relay) ?: return false
        val state = GroupStateCodec.parse(stateJson)
        /**
         * The verifying key is taken from the parsed state itself, which is why parsing comes
         * before verification.
         */
        if (!GroupStateCodec.verify(stateJson, signature, state.signedByAdminPubKey)) return false
        val myPubKey = keyStore.loadIdentity()?.identityKey?.encodedPublicKey() ?: return false
        /**
         * Our role in the member list becomes the group's stored role. If we are not listed,
         * nothing is written.
         */
        val myRole = state.members.firstOrNull { it.pubKey == myPubKey }?.role ?: return false
        groupStore.upsertGroup(
            GroupEntity(
                state.groupId,
                state.name,
                state.createdAtMs,
                state.createdByPubKey,
                stateJson,
                signature,
                state.version,
                myRole,
            )
        )
        /**
         * The member list is replaced as a whole by the verified state's list rather than merged.
         */
        groupStore.replaceMembers(
            state.groupId,
            state.members.map { member ->
                GroupMemberEntity(state.groupId, member.pubKey, member.role, member.addedAtMs, member.addedByPubKey)
            },
        )
        return true
    }

    /**
     * Re-publishes the username record and replenishes one-time prekeys, but only while
     * the current relay is connected and an identity exists.
     */
    suspend fun rerunPostConnectedWork() {
        // Copy the volatile field once so the null check, the state check and the calls all use
        // the same relay.
        val relay = currentRelay
        if (relay == null) {
            android.util.Log.w("AppContainer", "rerunPostConnectedWork: currentRelay is null; skipping")
            return
        }
        // This is a snapshot of the state; the relay may disconnect after this check.
        val state = relay.state.value
        if (state !is com.jalrivan.app.network.ConnectionState.Connected) {
            android.util.Log.w("AppContainer", "rerunPostConnectedWork: state=${state::class.simpleName}; skipping")
            return
        }
        if (!keyStore.hasIdentity()) {
            android.util.Log.w("AppContainer", "rerunPostConnectedWork: no identity; skipping")
            return
        }
        android.util.Log.w("AppContainer", "rerunPostConnectedWork: reregister + replenish")
        reregisterUsername(relay)
        // Top up the one-time prekey pool when it runs low.
        preKeyManager.replenishIfNeeded()
    }

    /**
     * Re-sends the stored username record to [relay]. When no cached record exists, it is
     * rebuilt from the identity.
     */
    internal fun reregisterUsername(relay: com.jalrivan.app.network.RelayConnection) {
        val username = keyStore.loadUsername() ?: return
        val cached = keyStore.loadUserRecord()
        // A cached record is sent unchanged, so its prekeys and expiresAt are never refreshed on
        // this path.
        if (cached != null) {
            android.util.Log.w("AppContainer", "re-registering username @$username on connect (cached record)")
            relay.sendRegisterUser(cached)
            return
        }
        // No cached record: rebuild it, but only if there is an identity to sign with.
        val identity = keyStore.loadIdentity() ?: return
        // reregisterUsername is not a suspend function, so this blocks the calling thread until
        // the prekey bundle is ready and the record has been sent.
        kotlinx.coroutines.runBlocking {
            reregisterUsernameWithIdentity(identity, username, relay)
        }
    }

    private suspend fun reregisterUsernameWithIdentity(
        identity: com.jalrivan.app.model.Identity,
        username: String,
        relay: com.jalrivan.app.network.RelayConnection,
    ) {
        // Without a signed prekey, nothing is saved or sent, and a later reconnect tries again.
        val sealedBundle = preKeyManager.ensureAnnouncedBundle() ?: run {
            android.util.Log.w("AppContainer", "reregisterUsername: no signed pre-key yet; skipping")
            return
        }
        val bundle = PreKeyBundle(
            identityKey = WireCodec.b64(sealedBundle.identityKey),
            signedPreKey = WireCodec.b64(sealedBundle.signedPreKey),
            signature = WireCodec.b64(sealedBundle.signature),
            oneTimePreKeys = sealedBundle.oneTimePreKeys.map { WireCodec.b64(it) },
            expiresAt = System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000,
        )
        val record = com.jalrivan.app.protocol.UserRecord(
            username = username,
            identity = identity,
            preKeys = bundle,
            relayHint = "local",
        )
        // Saving before sending means the next reconnect takes the cached branch, even if this
        // send does not reach the relay.
        keyStore.saveUserRecord(record)
        relay.sendRegisterUser(record)
    }

    /**
     * Ask the relay who owns [username].
     *
     * Returns `true` if our identity owns it, `false` if it's free or owned by another identity.
     * Null when there is no local identity or no lookup result arrives in time.
     */
    suspend fun checkUsernameOwnership(username: String): Boolean? {
        val identity = keyStore.loadIdentity() ?: return null
        val relay = coreRelay(identity)
        // The 10 s limit covers both sending the lookup and waiting for a reply. On timeout this
        // yields null, so the caller gets null rather than false.
        val ev = kotlinx.coroutines.withTimeoutOrNull(10_000L) {
            relay.lookupUser(username)
            relay.events.first { it is RelayEvent.LookupResultReceived }
        }
        val event = ev as? RelayEvent.LookupResultReceived ?: return null
        if (!event.found) return false
        val ourPub = identity.identityKey.encodedPublicKey()
        // A found result with no record compares null against our key and returns false.
        return event.record?.pubkey == ourPub
    }

    /** Wipe local identity + data and tell the relay to drop our record. */
    suspend fun deleteAccount() {
        // With no current relay, no delete request is sent, but the local wipe below still runs.
        currentRelay?.deleteAccount()
        // Short pause before the local wipe.
        kotlinx.coroutines.delay(400)
        // Identity and keys are cleared before the message tables.
        keyStore.clear()
        messageDatabase.clearAllTables()
    }

    /**
     * Build a [DeviceListManager] for [relay] using the stored identity and device id.
     * Fails if no identity exists yet.
     */
    fun newDeviceListManager(relay: com.jalrivan.app.network.RelayConnection): DeviceListManager {
        // Throws IllegalStateException when called before an identity exists.
        val identity = keyStore.loadIdentity()
            ?: error("device list manager before onboarding")
        return DeviceListManager(
            relay = relay,
            identityKey = identity.identityKey,
            myPubKey = identity.identityKey.encodedPublicKey(),
            deviceId = keyStore.deviceId(),
        )
    }

    /**
     * These senders only delegate; return values and defaults come straight from OutboundSender.
     */
    open suspend fun sendEncryptedToPeer(
        toPubKey: String,
        plaintext: String,
        relay: RelayConnection,
        messageId: String? = null,
    ): Boolean = outboundSender.sendEncryptedToPeer(toPubKey, plaintext, relay, messageId)

    open suspend fun sendDirectChatPayload(
        toPubKey: String,
        payloadJson: String,
        relay: RelayConnection,
        messageId: String? = null,
    ): Boolean = outboundSender.sendDirectChatPayload(toPubKey, payloadJson, relay, messageId)

    open suspend fun sendDirectMessage(
        toPubKey: String,
        payload: ChatPayload,
        relay: RelayConnection,
        messageId: String? = null,
    ): Boolean = outboundSender.sendDirectMessage(toPubKey, payload, relay, messageId)

    suspend fun sendDirectText(
        toPubKey: String,
        text: String,
        relay: com.jalrivan.app.network.RelayConnection,
    ): Boolean = outboundSender.sendDirectText(toPubKey, text, relay)

}
