package com.jalrivan.app

import android.util.Log
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.protocol.SenderKeyDistributionWire
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonBuilder

open class AppContainer {

    /** Json settings for incoming envelope payloads: tolerate unknown keys and omit explicit nulls. */
    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.explicitNulls = false
    }

    // Inbound call signals awaiting UI handling.
    private val pendingIncomingOffer = MutableStateFlow<InboundCallSignal?>(null)
    private val pendingGroupCallInvite = MutableStateFlow<InboundCallSignal?>(null)

    private val groupAdminScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Tracks the current foreground state of the application. */
    @Volatile
    private var isForeground: Boolean = false

    private suspend fun handleCallSignal(envelope: Envelope, sig: com.jalrivan.app.model.CallSignal) {
        Log.w("AppContainer", "incoming callSignal kind=${sig.kind} from=${envelope.fromPubKey.take(8)} callId=${sig.callId.take(8)}")
        // Group-call invites bypass the call controller and are held apart from 1:1 offers.
        if (sig.kind == "group_call_invite") {
            pendingGroupCallInvite.value = InboundCallSignal(envelope.fromPubKey, sig, envelope.timestamp)
            return
        }
        callController().onInboundSignal(envelope.fromPubKey, sig)
        val inbound = InboundCallSignal(envelope.fromPubKey, sig, envelope.timestamp)
        when (sig.kind) {
            "offer" -> {
                // Hold the offer for the UI; when backgrounded, also show the incoming-call notification.
                pendingIncomingOffer.value = inbound
                if (!isForeground) {
                    val display = keyStore.loadContacts()
                        .firstOrNull { it.identityPubKey == envelope.fromPubKey }
                        ?.let { it.profileName ?: it.displayName ?: envelope.fromPubKey.take(8) }
                        ?: envelope.fromPubKey.take(8)
                    callNotifier.showIncoming(
                        callId = sig.callId,
                        fromDisplayName = display,
                        withVideo = sig.withVideo,
                    )
                }
            }
            "answer" -> {
                // Call is now connected. Stop the ring notification.
                callNotifier.cancel()
            }
            "reject", "end", "busy" -> {
                // Caller declined, ended, or target was busy. Stop ringing + clear state.
                callNotifier.cancel()
                pendingIncomingOffer.value = null
            }
        }
    }

    // handleGroupSkdm: accept an inbound sender-key distribution message from a member of
    // a group via senderKeyManager.
    //
    // Auto-fetch-on-miss: if we receive an SKDM for a group we don't know about yet, spawn
    // a fire-and-forget coroutine to fetch the group state from the relay, verify it and
    // persist the group and its members. Failures are only logged.
    private suspend fun handleGroupSkdm(
        envelope: Envelope,
        skdm: SenderKeyDistributionWire,
        relay: com.jalrivan.app.network.RelayConnection,
    ) {
        senderKeyManager.acceptSkdm(skdm)
        Log.w("AppContainer", "groupSkdm accepted from=${envelope.fromPubKey.take(8)} group=${skdm.groupId.take(8)} keyId=${skdm.keyId}")
        // If this groupId is unknown locally, kick off a fire-and-forget bootstrap fetch
        // from the relay.
        val existing = groupStore.getGroup(skdm.groupId)
        if (existing == null) {
            groupAdminScope.launch {
                try {
                    val (stateJson, sigBase64) = fetchGroupStateFor(skdm.groupId, relay) ?: return@launch
                    val state = com.jalrivan.app.groups.GroupStateCodec.parse(stateJson)
                    if (!com.jalrivan.app.groups.GroupStateCodec.verify(stateJson, sigBase64, state.signedByAdminPubKey)) return@launch
                    val slot = keyStore.loadIdentity() ?: return@launch
                    val myPub = slot.identityKey?.encodedPublicKey() ?: return@launch
                    val myRole = state.members.firstOrNull { it.pubKey == myPub }?.role ?: "MEMBER"
                    val entity = com.jalrivan.app.db.GroupEntity(
                        groupId = state.groupId,
                        name = state.name,
                        createdAtMs = state.createdAtMs,
                        createdBy = state.createdByPubKey,
                        lastStateJson = stateJson,
                        lastStateSig = sigBase64,
                        lastStateVersion = state.version,
                        myRole = myRole,
                    )
                    groupStore.upsertGroup(entity)
                    val members = state.members.map { m ->
                        com.jalrivan.app.db.GroupMemberEntity(
                            groupId = state.groupId,
                            pubKey = m.pubKey,
                            role = m.role,
                            addedAtMs = m.addedAtMs,
                            addedBy = m.addedByPubKey,
                        )
                    }
                    groupStore.replaceMembers(state.groupId, members)
                    Log.w("AppContainer", "groupSkdm bootstrap: persisted group=${state.groupId.take(8)} name=${state.name} myRole=$myRole")
                } catch (e: Throwable) {
                    Log.w("AppContainer", "groupSkdm bootstrap failed: ${e.message}")
                }
            }
        }
    }

}
