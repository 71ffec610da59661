package com.jalrivan.app

import com.jalrivan.app.channels.ChannelIdentity
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.channels.ChannelRelay
import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.groups.GroupIdentity
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRelay
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.groups.SkdmDistributor
import com.jalrivan.app.media.MediaFetcher
import com.jalrivan.app.media.MediaUploader
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.signal.PreKeyManager
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Simple service-locator for the concrete app implementations that need to
 * be singletons during process lifetime (KeyStore, Signal stores, etc.).
 *
 * Holds the process-scoped group and channel relay event flows. Group and
 * channel orchestrators are built on demand per relay connection via
 * [newGroupOrchestrator] / [newChannelOrchestrator], each reading from
 * these shared flows.
 */
open class AppContainer {

    /**
     * No replay is configured, so an orchestrator created later never sees events emitted before
     * it started collecting.
     */
    private val groupRelayEventsFlow = MutableSharedFlow<GroupRelayEvent>(
        // Headroom for bursts of relay events while collectors catch up.
        extraBufferCapacity = 256,
        // `tryEmit` never suspends under this overflow policy — the
        // oldest buffered event is dropped instead.
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // Process-scoped channel-relay SharedFlow — same idiom as
    // [groupRelayEventsFlow] above.
    private val channelRelayEventsFlow = MutableSharedFlow<ChannelRelayEvent>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Single cache-invalidation version counter for contact-derived flows. */
    private val contactsVersion = MutableStateFlow(0)

    /**
     * Steps run in this order and each may suspend. If one throws, the later ones are skipped and
     * the version is not bumped.
     */
    suspend fun deleteContactCompletely(pubKey: String) {
        messageDao.deleteAllWith(pubKey)
        keyStore.removeContact(pubKey)
        signalSessionManager.replaceTrustedIdentity(pubKey)
        // Bumped last so contact-derived flows re-read only after the messages, contact and
        // trusted identity are all updated.
        contactsVersion.value++
    }

    suspend fun sendProfile(toPubKey: String, relay: RelayConnection): Boolean =
        outboundSender.sendProfile(toPubKey, relay)

    /**
     * Signal pre-key manager for this device's own identity. Requires a
     * stored identity with a Signal identity.
     */
    val preKeyManager: PreKeyManager by lazy {
        // If this throws, `lazy` keeps no value, so the next access runs this block again.
        val id = keyStore.loadIdentity()
        val sigId = id?.signalIdentity
            ?: error("PreKeyManager accessed before onboarding: identity is null")
        PreKeyManager(
            stores = signalStores,
            identity = sigId,
            dao = signalLocalDao,
            sendPreKeys = { signedPreKey, kyberPreKey, oneTimePreKeys, kyberOneTimePreKeys ->
                outboundSender.sendPreKeys(signedPreKey, kyberPreKey, oneTimePreKeys, kyberOneTimePreKeys)
            }
        )
    }

    /**
     * Best-effort refresh of the groups and channels still pending a resync:
     * each group is refreshed from the relay and each channel's state is
     * refreshed, and a single failing entry never aborts the rest. The
     * pending list is cleared afterwards.
     */
    internal suspend fun resyncPendingPairing(relay: RelayConnection) {
        val (pendingGroupIds, pendingChannelIds) = keyStore.loadPendingPairingResync()
        // Nothing is pending, so no orchestrators are built.
        if (pendingGroupIds.isEmpty() && pendingChannelIds.isEmpty()) return
        val groupOrch = newGroupOrchestrator(relay)
        val channelOrch = newChannelOrchestrator(relay)
        for (groupId in pendingGroupIds) {
            // A failure here is swallowed so the remaining groups and channels still refresh.
            runCatching { groupOrch.refreshFromRelay(groupId) }
        }
        for (channelId in pendingChannelIds) {
            runCatching { channelOrch.refreshState(channelId) }
        }
        // Cleared even when entries failed, so a failed group or channel is not retried on a later
        // call.
        keyStore.clearPendingPairingResync()
    }

    /**
     * Creates a [GroupOrchestrator] wired to the given relay connection.
     * Must be called once onboarding is complete (an identity is stored).
     */
    fun newGroupOrchestrator(relay: RelayConnection): GroupOrchestrator {
        val identity = keyStore.loadIdentity()
            ?: error("newGroupOrchestrator called before onboarding")
        val groupIdentity = object : GroupIdentity {
            // `identity` is loaded once, when the orchestrator is built. Signing and the key
            // always use that snapshot.
            override val pubKey: String get() = identity.pubKey
            override fun sign(message: ByteArray): ByteArray = identity.identityKey.sign(message)
            // Read from the key store on every access, so a changed display name shows without
            // building a new orchestrator.
            override val displayName: String? get() = keyStore.loadDisplayName()
        }
        // Every orchestrator gets a read-only view of the same process-wide flow, so each
        // collector receives every event.
        val groupRelayEvents = groupRelayEventsFlow.asSharedFlow()
        val groupRelay = object : GroupRelay {
            override val events: SharedFlow<GroupRelayEvent> = groupRelayEvents
            override suspend fun send(groupId: String, payload: ByteArray): Boolean =
                outboundSender.sendGroup(groupId, payload, relay)
            override suspend fun sendSkdm(toPubKey: String, skdm: ByteArray): Boolean =
                outboundSender.sendSkdm(toPubKey, skdm, relay)
        }
        // SKDM delivery goes through `groupRelay`, so it uses the same relay connection as group
        // sends.
        val skdm = SkdmDistributor({ toPubKey, skdmBytes -> groupRelay.sendSkdm(toPubKey, skdmBytes) })
        return GroupOrchestrator(
            groupStore = groupStore,
            sessionManager = senderKeyManager,
            skdmDistributor = skdm,
            groupRelay = groupRelay,
            selfIdentity = groupIdentity,
        )
    }

    /** Mirrors [newGroupOrchestrator] for channels. */
    fun newChannelOrchestrator(relay: RelayConnection): ChannelOrchestrator {
        val identity = keyStore.loadIdentity()
            ?: error("newChannelOrchestrator called before onboarding")
        val selfIdentity = object : ChannelIdentity {
            override val pubKey: String get() = identity.pubKey
            override fun sign(message: ByteArray): ByteArray = identity.identityKey.sign(message)
        }
        val channelRelayEvents = channelRelayEventsFlow.asSharedFlow()
        val channelRelay = object : ChannelRelay {
            override val events: SharedFlow<ChannelRelayEvent> = channelRelayEvents
            // Unlike group sends, channel payloads go straight to `relay` instead of through
            // `outboundSender`.
            override suspend fun send(channelId: String, payload: ByteArray): Boolean =
                relay.sendChannel(channelId, payload)
        }
        // Built fresh on each call. The stores are shared across instances, and only the relay
        // wiring differs.
        return ChannelOrchestrator(
            channelStore = channelStore,
            channelRelay = channelRelay,
            selfIdentity = selfIdentity,
            relay = relay,
        )
    }

    /** A [MediaUploader] wired to the given relay connection, signing with
     *  this device's long-term identity key. */
    fun newMediaUploader(relay: RelayConnection): MediaUploader = MediaUploader(
        relay = relay,
        signWithLongTermKey = { msg ->
            val identity = keyStore.loadIdentity()!!
            identity.identityKey.sign(msg)
        },
    )

    /** A [MediaFetcher] wired to the given relay connection, this device's
     *  long-term identity key and the process-wide [mediaCache]. */
    fun newMediaFetcher(relay: RelayConnection): MediaFetcher = MediaFetcher(
        relay = relay,
        cache = mediaCache,
        signWithLongTermKey = { msg ->
            val identity = keyStore.loadIdentity()!!
            identity.identityKey.sign(msg)
        },
    )
}
