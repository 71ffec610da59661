package com.jalrivan.app

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.jalrivan.app.backup.BackupManager
import com.jalrivan.app.backup.BackupSnapshotBuilder
import com.jalrivan.app.calls.CallController
import com.jalrivan.app.calls.CallSignaling
import com.jalrivan.app.calls.CallSignalingApi
import com.jalrivan.app.calls.GroupCallController
import com.jalrivan.app.calls.MediaKeyStore
import com.jalrivan.app.calls.PeerConnectionFactoryHolder
import com.jalrivan.app.calls.TurnCredentialsClient
import com.jalrivan.app.channels.ChannelNotifyHandler
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.channels.ChannelStore
import com.jalrivan.app.db.GroupEntity
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.db.GroupMessageEntity
import com.jalrivan.app.db.MessageDao
import com.jalrivan.app.db.MessageDatabase
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.db.SignalLocalDao
import com.jalrivan.app.folders.FolderStore
import com.jalrivan.app.groups.GroupInviteCodec
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.groups.GroupRole
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.groups.GroupStore
import com.jalrivan.app.groups.SenderKeyManager
import com.jalrivan.app.groups.SkdmDistributor
import com.jalrivan.app.media.E2EAttachment
import com.jalrivan.app.media.MediaFetcher
import com.jalrivan.app.media.MediaUploader
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.model.Identity
import com.jalrivan.app.mute.MuteStore
import com.jalrivan.app.network.ConnectionState
import com.jalrivan.app.network.DeviceListManager
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.protocol.ChannelPostNotifyWire
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.protocol.GroupMessageEnvelopeWire
import com.jalrivan.app.protocol.SenderKeyDistributionWire
import com.jalrivan.app.push.CallNotificationPresenter
import com.jalrivan.app.push.NotificationPresenter
import com.jalrivan.app.push.PushTokenProvider
import com.jalrivan.app.push.PushTokenSyncer
import com.jalrivan.app.receipts.ReceiptInbox
import com.jalrivan.app.signal.PreKeyManager
import com.jalrivan.app.signal.SignalSessionManager
import com.jalrivan.app.signal.SignalStores
import com.jalrivan.app.signal.stores.RoomIdentityKeyStore
import com.jalrivan.app.signal.stores.RoomKyberPreKeyStore
import com.jalrivan.app.signal.stores.RoomPreKeyStore
import com.jalrivan.app.signal.stores.RoomSessionStore
import com.jalrivan.app.signal.stores.RoomSignedPreKeyStore
import com.jalrivan.app.storage.ChannelHandleStore
import com.jalrivan.app.storage.KeyStore
import com.jalrivan.app.storage.SecureKeyStore
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.webrtc.EglBase
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "AppContainer"

// Holds every long-lived dependency. Lazy singletons so the
// first caller pays the cost; subsequent ones are essentially free.

/**
 * Simple service-locator for the concrete app implementations that need to
 * be singletons during process lifetime (KeyStore, Signal stores, etc.).
 *
 * Holds the process-scoped group and channel relay event flows. Group and
 * channel orchestrators are built on demand per relay connection via
 * [newGroupOrchestrator] / [newChannelOrchestrator], each reading from
 * these shared flows.
 */
open class AppContainer(val context: Context) {

    // Relay and per-session job state, assigned as the relay is bound.
    /**
     * The live [RelayConnection] for the current session, or null when there is none.
     */
    @Volatile internal var currentRelay: RelayConnection? = null
    @Volatile private var deviceRevokedJob: Job? = null
    @Volatile private var incomingJob: Job? = null
    @Volatile private var relayStateJob: Job? = null
    @Volatile private var sendAckJob: Job? = null

    // True while the app process is started (visible).
    /** Tracks the current foreground state of the application. */
    @Volatile private var isForeground: Boolean = false

    /**
     * Open so a subclass can supply a different key store.
     */
    open val keyStore: KeyStore by lazy { SecureKeyStore(context) }

    val messageDatabase: MessageDatabase by lazy {
        MessageDatabase.getInstance(context)
    }

    // Long-lived scope for outbound work.
    val outboundScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Scope for group administration work.
    /**
     * SupervisorJob keeps one failed admin task from cancelling the others in this scope.
     */
    private val groupAdminScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * SupervisorJob keeps one failed backup task from cancelling the others.
     */
    private val backupScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Relay events forwarded to the backup pipeline.
    /**
     * Up to 16 events are buffered for slow collectors before emit suspends.
     */
    private val backupEventsForwardFlow =
        MutableSharedFlow<RelayEvent>(extraBufferCapacity = 16)

    // ---- Group events from the relay ----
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

    // ---- Channel events from the relay ----
    // Process-scoped channel-relay SharedFlow — same idiom as
    // [groupRelayEventsFlow] above.
    // Channel events from the relay, handed to the channel notify handler.
    internal val channelRelayEventsFlow = MutableSharedFlow<ChannelRelayEvent>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Uses the default overflow policy, so once all 64 slots are full, emit suspends and tryEmit
     * returns false; nothing is dropped.
     */
    private val sfuEventsFlow =
        MutableSharedFlow<RelayEvent>(extraBufferCapacity = 64)

    /**
     * Created on first send. It receives this container rather than individual dependencies.
     */
    internal val outboundSender: OutboundSender by lazy { OutboundSender(this) }

    /**
     * Read-only view; collectors cannot emit into the group flow.
     */
    fun groupRelayEventsForInvite(): SharedFlow<GroupRelayEvent> = groupRelayEventsFlow.asSharedFlow()

    fun sfuEvents(): SharedFlow<RelayEvent> = sfuEventsFlow.asSharedFlow()

    // One forwarder fanning relay events out to the per-feature flows.
    private val relayEventForwarder: RelayEventForwarder by lazy {
        // Every per-feature flow is filled only through this forwarder.
        RelayEventForwarder(
            backupFlow = backupEventsForwardFlow,
            groupFlow = groupRelayEventsFlow,
            channelFlow = channelRelayEventsFlow,
            sfuFlow = sfuEventsFlow,
        )
    }

    /**
     * Replaced as a whole list rather than mutated, so readers always see a complete set.
     */
    @Volatile
    private var forwarderJobs: List<Job> = emptyList()

    // ---- Calls ----
    private val callSignalEventsFlow =
        MutableSharedFlow<InboundCallSignal>(extraBufferCapacity = 16)

    fun callSignalEvents(): SharedFlow<InboundCallSignal> = callSignalEventsFlow.asSharedFlow()

    /**
     * Holds only the latest offer; a new one overwrites any offer not yet consumed.
     */
    // Inbound call signals awaiting UI handling.
    val pendingIncomingOffer = MutableStateFlow<InboundCallSignal?>(null)

    private val callNotifier: CallNotificationPresenter by lazy {
        CallNotificationPresenter(context)
    }

    fun cancelCallNotification() {
        // Calling this before any call notification has been shown still builds the presenter.
        callNotifier.cancel()
    }

    /**
     * An incoming call-signaling payload surfaced to the call UI,
     * together with the sender's public key.
     */
    data class InboundCallSignal(
        val fromPubKey: String,
        val signal: com.jalrivan.app.model.CallSignal,
        val tsSec: Long
    )

    // Mute / "Do Not Disturb" state.
    val muteStore: MuteStore by lazy { MuteStore(context) }

    // Per-conversation message notifications.
    private val messageNotifier: NotificationPresenter by lazy {
        NotificationPresenter(
            context,
            context.getSharedPreferences("settings", Context.MODE_PRIVATE),
            muteStore
        )
    }

    /**
     * Same single-slot rule as pendingIncomingOffer.
     */
    val pendingGroupCallInvite = MutableStateFlow<InboundCallSignal?>(null)

    // Shared EGL base so every renderer uses the same context.
    val eglBase: EglBase by lazy {
        PeerConnectionFactoryHolder.sharedEglBase(context)
    }

    // Scope for renderer work.
    val rendererScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var _coreRelay: RelayConnection? = null
    // The core connection's scope, which holds its collectors, and the identity it signs in as.
    private var coreRelayScope: CoroutineScope? = null
    private var coreRelayPub: String? = null
    private val coreRelayLock = Any()
    /**
     * Kept apart from coreRelayLock so binding and core-relay access do not block each other.
     */
    private val relayBindLock = Any()

    // An event flow that never emits.
    internal val emptyEventsFlow: SharedFlow<RelayEvent> =
        MutableSharedFlow<RelayEvent>().asSharedFlow()

    @Volatile private var channelNotifyJob: Job? = null

    val channelNotifyHandler: ChannelNotifyHandler by lazy {
        ChannelNotifyHandler(channelStore, ChannelRelayImpl(this))
    }

    // ────────────────────────────────────────────────────────────────────────────
    // backup_* envelope handling
    // ────────────────────────────────────────────────────────────────────────────

    val backupManager: BackupManager by lazy {
        BackupManager(
            db = messageDatabase,
            keyStore = keyStore,
            snapshotBuilder = BackupSnapshotBuilder(messageDatabase, keyStore),
            relayEvents = backupEventsForwardFlow.asSharedFlow(),
            sendUpload = { r, b, s -> currentRelay?.sendBackupUpload(r, b, s); Unit },
            sendFetch = { b, s -> currentRelay?.sendBackupFetch(b, s); Unit },
            scope = backupScope,
        )
    }

    init {
        // Tracks foreground state and forwards pauses to the backup manager.
        // Best-effort: a failure to register the observer is ignored.
        try {
            // Registered on the process lifecycle, so these fire for the app as a whole, not per
            // activity. ProcessLifecycleOwner delivers pause and stop with a short delay after the
            // last activity leaves.
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    isForeground = true
                    // The app is now visible, so any call notification still on screen is
                    // dismissed.
                    callNotifier.cancel()
                }
                override fun onStop(owner: LifecycleOwner) {
                    isForeground = false
                }
                override fun onPause(owner: LifecycleOwner) {
                    // Touching backupManager here builds it on the first pause if nothing has yet.
                    backupManager.onAppPaused()
                }
            })
        } catch (e: Throwable) {
        }
        // Process-scoped collector for backup events.
        backupScope.launch {
            // Starting this collector forces backupManager to be built on the IO thread soon after
            // the container is created.
            backupManager.events.collect(BackupEventCollector(this@AppContainer))
        }
    }

    /**
     * A getter, so each access asks the database for the DAO again.
     */
    open val messageDao: MessageDao get() = messageDatabase.messageDao()

    val signalLocalDao: SignalLocalDao by lazy {
        val dao = messageDatabase.signalLocalDao()
        // The registration id is generated only once and stored as a 4-byte big-endian int, e.g.
        // 12345 becomes 00 00 30 39.
        val existing = dao.load("registration_id")
        if (existing == null) {
            val regId = org.signal.libsignal.protocol.util.KeyHelper.generateRegistrationId(false)
            val bytes = java.nio.ByteBuffer.allocate(4).putInt(regId).array()
            dao.upsert(com.jalrivan.app.db.SignalLocalEntity("registration_id", bytes))
        }
        dao
    }
    open val signalStores by lazy {
        SignalStores(
            sessions = RoomSessionStore(messageDatabase.signalSessionDao()),
            identities = RoomIdentityKeyStore(messageDatabase.signalIdentityDao(), signalLocalDao, keyStore.deviceSignalIdentity()),
            preKeys = RoomPreKeyStore(messageDatabase.signalPreKeyDao()),
            signedPreKeys = RoomSignedPreKeyStore(messageDatabase.signalSignedPreKeyDao()),
            kyberPreKeys = RoomKyberPreKeyStore(messageDatabase.signalKyberPreKeyDao()),
        )
    }
    open val signalSessionManager by lazy { SignalSessionManager(signalStores) }
    val groupStore by lazy {
        GroupStore(
            groupDao = messageDatabase.groupDao(),
            memberDao = messageDatabase.groupMemberDao(),
            skDao = messageDatabase.groupSenderKeyDao(),
            msgDao = messageDatabase.groupMessageDao(),
        )
    }
    val channelStore by lazy {
        ChannelStore(
            channelDao = messageDatabase.channelDao(),
            adminDao = messageDatabase.channelAdminDao(),
            postDao = messageDatabase.channelPostDao(),
            commentDao = messageDatabase.channelCommentDao(),
            subDao = messageDatabase.channelSubscriptionDao(),
        )
    }
    val channelHandleStore by lazy { ChannelHandleStore(context) }
    val folderStore by lazy { FolderStore(context) }
    val senderKeyManager by lazy { SenderKeyManager(groupStore) }
    val mediaKeyStore by lazy { MediaKeyStore() }

    // Last time a session reset was sent, per peer.
    private val lastSessionResetSent = ConcurrentHashMap<String, Long>()

    // Bare pubkeys whose Signal identity is no longer trusted, for the chat screen's banner.
    val untrustedIdentities = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Maps pubkey -> display name for the request feed. */
    val requestSenderDisplayNames = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Counter bumped when contacts change so other view models can
     *  re-query contacts. */
    /** Single cache-invalidation version counter for contact-derived flows. */
    val contactsVersion = MutableStateFlow(0)

    // ────────────────────────────────────────────────────────────────────────────
    // Cross-VM signals: QR router → AddContactViewModel
    // ────────────────────────────────────────────────────────────────────────────

    /** Set by QR scan, consumed once by the add-contact screen. */
    /**
     * Username queued for the add-contact flow; null when there is none.
     */
    val pendingAddUsername = MutableStateFlow<String?>(null)

    /**
     * End-to-end encrypted attachment waiting to be handled; null when there is none.
     */
    val e2ePendingAttachment = MutableStateFlow<E2EAttachment?>(null)

    // ────────────────────────────────────────────────────────────────────────────
    // Join-request inbox.
    // ────────────────────────────────────────────────────────────────────────────

    /**
     * A request to join a group, waiting for a member to approve it.
     */
    data class PendingJoin(
        val groupId: String,
        val fromPubKey: String,
        val sigB64: String,
        val receivedAt: Long = System.currentTimeMillis() / 1000,
    )
    /**
     * Replace the whole list on change so StateFlow emits; mutating it in place would not notify
     * collectors.
     */
    /** Incoming group join requests waiting for user approval. */
    val pendingJoinRequests = MutableStateFlow<List<PendingJoin>>(emptyList())

    // Drops the requests of [fromPubKey] in every group (the decline path passes no group id).
    fun deletePendingJoin(fromPubKey: String) {
        pendingJoinRequests.value = pendingJoinRequests.value.filterNot { it.fromPubKey == fromPubKey }
    }

    val pushTokenProvider: PushTokenProvider by lazy {
        PushTokenProvider(context)
    }
    val pushTokenSyncer: PushTokenSyncer by lazy {
        PushTokenSyncer(
            provider = pushTokenProvider,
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
    // Holds the claim receipts of invites claimed on this device until the first message to their owner.
    val inviteManager: com.jalrivan.app.invite.InviteManager by lazy {
        val id = keyStore.loadIdentity() ?: error("InviteManager accessed before onboarding: identity is null")
        com.jalrivan.app.invite.InviteManager(id, coreRelay(id))
    }
    val mediaCache: com.jalrivan.app.media.MediaCache by lazy {
        com.jalrivan.app.media.MediaCache(context)
    }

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
            localIdentity = sigId,
            localDao = signalLocalDao,
            publisher = PreKeyPublishAction(this)::invoke,
        )
    }

    @Volatile private var _callController: CallController? = null
    @Volatile private var _groupCallController: GroupCallController? = null

    /** Lazy singleton accessor for the call controller. All
     *  ViewModels go through this to guarantee a single instance. */
    fun callController(): CallController =
        _callController ?: synchronized(this) {
            _callController ?: CallController(
                context = context,
                signaling = CallSignaling(object : CallSignalingApi {
                    override suspend fun sendPayload(toPubKey: String, payloadJson: String): Boolean {
                        // With no relay bound, the payload is reported as not sent (false) rather
                        // than waiting for a connection.
                        val connection = currentRelay ?: return false
                        return sendDirectChatPayload(toPubKey, payloadJson, connection)
                    }
                }),
                // Yields nothing whenever no relay is bound at the moment of the request.
                credentials = TurnCredentialsClient(TurnRelayApiImpl(this)),
                scope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
                eglContext = eglBase.eglBaseContext,
                logCallEvent = { log ->
                    messageDatabase.callLogDao().insert(log)
                },
            ).also { _callController = it }
        }

    fun groupCallController(): GroupCallController {
        _groupCallController?.let { return it }
        // Locks on the container itself, which is separate from the relay locks, so creating the
        // controller never waits on a relay bind.
        synchronized(this) {
            _groupCallController?.let { return it }
            return GroupCallController(
                context,
                eglBase.eglBaseContext,
                this,
                { currentRelay },
            ).also { _groupCallController = it }
        }
    }

    /**
     * Double-checked locking: the volatile read skips the lock once a connection exists, and the
     * re-check under the lock keeps two racing callers from opening two connections.
     */
    fun coreRelay(identity: Identity): RelayConnection {
        _coreRelay?.let { return it }
        synchronized(coreRelayLock) {
            _coreRelay?.let { return it }
            // Each connection gets its own IO scope, and its jobs are launched in it.
            val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            val conn = RelayConnection(
                relayUrls = keyStore.loadRelayUrls(),
                identity = identity,
                scope = scope,
                deviceId = keyStore.deviceId(),
            )
            // Listeners are bound before connect() is launched, so no early relay events arrive
            // without a collector.
            bindRelay(conn, scope)
            scope.launch { conn.connect() }
            _coreRelay = conn
            coreRelayScope = scope
            coreRelayPub = identity.identityKey.encodedPublicKey()
            return conn
        }
    }

    /**
     * After onboarding stored an identity: a connection still signed in as another identity is
     * closed and forgotten (the next coreRelay/openRelay signs in anew), then the post-connect work reruns.
     */
    suspend fun onIdentityChanged() {
        if (coreRelayPub != keyStore.loadIdentity()?.identityKey?.encodedPublicKey()) forgetCoreRelay()
        rerunPostConnectedWork()
    }

    /** After the identity was wiped: the connection bound to it is closed and forgotten, and every table emptied. */
    suspend fun resetAllState() {
        forgetCoreRelay()
        clearAllMessages(this)
    }

    private fun forgetCoreRelay() = synchronized(coreRelayLock) {
        _coreRelay?.disconnect()
        coreRelayScope?.cancel()
        _coreRelay = null
        coreRelayScope = null
        coreRelayPub = null
        currentRelay = null
    }

    /**
     * Open and await a connected [RelayConnection], connecting if necessary.
     */
    open suspend fun openRelay(): RelayConnection {
        /**
         * error() throws IllegalStateException when no identity is stored.
         */
        val identity = keyStore.loadIdentity()
            ?: error("openRelay called before onboarding: identity is null")
        val relay = coreRelay(identity)
        /**
         * connect() is called only when the relay is not already connected.
         */
        if (relay.state.value !is ConnectionState.Connected) relay.connect()
        /**
         * This waits without a timeout until the state reads Connected, so the call stays
         * suspended until then or until its coroutine is cancelled. It also covers a connect()
         * that returns before the connection is up.
         */
        relay.state.first { it is ConnectionState.Connected }
        return relay
    }

    // Makes the relay current and restarts every job that listens to it.
    fun bindRelay(relay: RelayConnection, scope: CoroutineScope) {
        // Every job for the previous relay is cancelled before its replacement starts, so only one
        // set of collectors listens at a time, and each one is tied to the relay passed in.
        synchronized(relayBindLock) {
            currentRelay = relay
            relayStateJob?.cancel()
            incomingJob?.cancel()
            deviceRevokedJob?.cancel()
            deviceRevokedJob = scope.launch(Dispatchers.IO) { collectRevokedDevices(relay, this@AppContainer) }
            relayStateJob = scope.launch(Dispatchers.IO) { collectConnectionState(relay, this@AppContainer, scope) }
            incomingJob = scope.launch(Dispatchers.IO) { collectIncomingEnvelopes(relay, this@AppContainer) }
            scope.launch(Dispatchers.IO) { RelayEventPump(relay, this@AppContainer).run() }
            forwarderJobs.forEach { it.cancel() }
            forwarderJobs = relayEventForwarder.launch(relay, scope)
            channelNotifyJob?.cancel()
            channelNotifyJob = scope.launch(Dispatchers.IO) {
                channelRelayEventsFlow.collect(ChannelRelayEventCollector(this@AppContainer))
            }
            sendAckJob?.cancel()
            sendAckJob = scope.launch(Dispatchers.IO) { RelayAckPump(relay, this@AppContainer).run() }
        }
    }

    /** Update stored contact display name by pubkey, or remember it for a sender who is not a contact. */
    internal suspend fun updateContactDisplayName(pubKeyB64: String, username: String) {
        val sigil = "@$username"
        val contacts = keyStore.loadContacts()
        val contact = contacts.firstOrNull { it.identityPubKey == pubKeyB64 }
        if (contact != null) {
            // Saving and bumping the version only on a real change avoids redundant writes and
            // needless refreshes.
            if (contact.displayName != sigil) {
                keyStore.saveContact(contact.copy(displayName = sigil))
                // Each bump signals that stored contacts changed.
                contactsVersion.value += 1
            }
        } else {
            val current = requestSenderDisplayNames.value
            if (current[pubKeyB64] != sigil) {
                // A new map is assigned instead of mutating it, because StateFlow emits only when
                // the value changes.
                requestSenderDisplayNames.value = current + (pubKeyB64 to sigil)
            }
        }
    }

    // Stores the trimmed profile name (at most 64 chars) of a known contact; the handle stays the @name.
    private fun updateContactProfileName(pubKeyB64: String, displayName: String) {
        val name = displayName.trim().take(64)
        // Names that are blank after trimming are ignored, and unknown senders never get a profile
        // name.
        if (name.isEmpty()) return
        val contact = keyStore.loadContacts().firstOrNull { it.identityPubKey == pubKeyB64 } ?: return
        if (contact.profileName == name) return
        keyStore.saveContact(contact.copy(profileName = name))
        contactsVersion.value += 1
    }

    /**
     * Accepts standard or URL-safe Base64, padded or not, e.g. "+/8=" becomes "-_8" and decodes to
     * 0xFB 0xFF.
     */
    private fun decodeB64Flexible(b64: String): ByteArray =
        Base64.getUrlDecoder().decode(b64.trim().replace('+', '-').replace('/', '_').trimEnd('='))

    internal suspend fun processIncomingEnvelope(envelope: Envelope, relay: RelayConnection) {
        val identity = keyStore.loadIdentity() ?: return
        val myPub = identity.identityKey?.encodedPublicKey() ?: return
        if (envelope.toPubKey != myPub) return

        // Channel post metadata arrives in the clear.
        if (envelope.kind == "channel_post_notify") {
            val n = runCatching {
                Json.decodeFromString(ChannelPostNotifyWire.serializer(), envelope.encPayload.toString(Charsets.UTF_8))
            }.getOrNull() ?: return
            channelRelayEventsFlow.emit(
                com.jalrivan.app.channels.ChannelRelayEvent.PostNotify(
                    channelId = n.channelId,
                    postId = n.postId,
                    postVersion = n.postVersion,
                    authorPubKey = n.authorPubKey,
                    createdAtMs = n.createdAtMs,
                ),
            )
            return
        }

        // Delivery receipts arrive in the clear, outside the Signal session.
        if (envelope.kind == "delivered_notify") {
            ReceiptInbox.handleDeliveredNotify(messageDao, envelope.encPayload)
            relay.sendEnvelopeAck(envelope.id)
            return
        }

        // The Signal address is "<pubkey>/<device>" with a fixed device id of 1.
        val addr = SignalProtocolAddress("${envelope.fromPubKey}/${envelope.fromDevice ?: ""}", 1)
        when (val dec = signalSessionManager.decryptAutoTyped(addr, envelope.encPayload)) {
            is SignalSessionManager.DecryptedPayload.Chat -> {
                val contacts = keyStore.loadContacts()
                val isNewContact = contacts.none { it.identityPubKey == envelope.fromPubKey }
                Log.w("AppContainer", "incoming chat from=${envelope.fromPubKey.take(8)} isRequest=$isNewContact len=${dec.text.length}")

                // Peek at the inner JSON to check for special fields.
                val payload = runCatching {
                    Json { ignoreUnknownKeys = true }.decodeFromString(ChatPayload.serializer(), dec.text)
                }.getOrElse { ChatPayload(dec.text) }

                // Self-sync: a message from our own key addressed to our own key,
                // sent by another of our devices. Written directly as outbound,
                // with syncTo as the other party.
                val isSelfSync = envelope.fromPubKey == envelope.toPubKey
                if (isSelfSync && payload.syncTo != null && (payload.text != null || payload.attachment != null)) {
                    val attachment = payload.attachment
                    val attachmentJson = attachment?.let {
                        Json.encodeToString(AttachmentRefWire.serializer(), it)
                    }
                    val msg = MessageEntity(
                        id = envelope.id,
                        fromPubKey = myPub,
                        toPubKey = payload.syncTo,
                        plaintext = payload.text ?: "",
                        timestamp = envelope.timestamp,
                        isSentByMe = true,
                        receivedAt = System.currentTimeMillis(),
                        attachmentJson = attachmentJson,
                    )
                    messageDao.insert(msg)
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }

                if (payload.sessionReset == true) {
                    signalStores.sessions.deleteSession(addr)
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }

                if (payload.readReceipt != null) {
                    ReceiptInbox
                        .handleReadReceipt(messageDao, payload)
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }

                if (payload.profile != null) {
                    updateContactProfileName(envelope.fromPubKey, payload.profile.displayName)
                    relay.sendEnvelopeAck(envelope.id)
                    // Reciprocate: send back our own profile if we haven't yet.
                    val contact = keyStore.loadContacts()
                        .firstOrNull { it.identityPubKey == envelope.fromPubKey }
                    if (contact != null && contact.profileSentAt == null) {
                        val ok = sendProfile(envelope.fromPubKey, relay)
                        if (ok) {
                            val c2 = keyStore.loadContacts()
                                .firstOrNull { it.identityPubKey == envelope.fromPubKey }
                            if (c2 != null) {
                                keyStore.saveContact(c2.copy(profileSentAt = System.currentTimeMillis()))
                            }
                        }
                    }
                    return
                }

                // Media-key sidecar: store the key under (callId, sender pubkey)
                // before any call signal in the same payload is dispatched.
                payload.mediaKey?.let { mk ->
                    val pub = envelope.fromPubKey
                    if (mk.pubkey == null || mk.pubkey == pub) {
                        runCatching { decodeB64Flexible(mk.key) }.onSuccess {
                            mediaKeyStore.put(mk.callId, pub, it)
                        }
                    }
                }

                // Call signal sidecar: route into the calling subsystem and stop.
                if (payload.callSignal != null) {
                    handleCallSignal(envelope, payload.callSignal)
                    return
                }

                // Sender-key distribution sidecar for group decryption.
                if (payload.groupSkdm != null) {
                    handleGroupSkdm(envelope, payload.groupSkdm, relay)
                    return
                }

                // Group ciphertext sidecar.
                if (payload.group != null) {
                    handleGroupCiphertext(envelope, payload.group, myPub, relay)
                    return
                }

                // Group join-request sidecar: someone is asking to join a group.
                if (payload.text != null && payload.text.startsWith("mesh-group-join-request:")) {
                    handleJoinRequest(envelope, payload.text, relay)
                    return
                }

                // Plain or attachment-bearing chat.
                // Don't skip messages that have an attachment but no text body.
                if (payload.text == null && payload.attachment == null) {
                    relay.sendEnvelopeAck(envelope.id)
                    return
                }
                handlePlainChat(envelope, payload, isNewContact, relay)
            }
            is SignalSessionManager.DecryptedPayload.Control -> {
                handleControlMessage(envelope, dec.message)
            }
            is SignalSessionManager.DecryptedPayload.Failure -> {
                handleDecryptFailure(envelope, dec, relay)
            }
        }
    }

    /** Json settings for incoming envelope payloads: tolerate unknown keys and omit explicit nulls. */
    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.explicitNulls = false
    }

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
                        displayName = display,
                        video = sig.withVideo,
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
                    val myRole = state.members.firstOrNull { it.pubKey == myPub }?.role ?: return@launch
                    val entity = com.jalrivan.app.db.GroupEntity(
                        groupId = state.groupId,
                        name = state.name,
                        createdAtMs = state.createdAtMs,
                        createdByPubKey = state.createdByPubKey,
                        stateJson = stateJson,
                        stateSigB64 = sigBase64,
                        stateVersion = state.version,
                        myRole = myRole,
                    )
                    groupStore.upsertGroup(entity)
                    val members = state.members.map { m ->
                        com.jalrivan.app.db.GroupMemberEntity(
                            groupId = state.groupId,
                            pubKey = m.pubKey,
                            role = m.role,
                            addedAtMs = m.addedAtMs,
                            addedByPubKey = m.addedByPubKey,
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
        // The id joins group, sender, key id and envelope id, so a redelivered envelope
        // yields the same id.
        groupStore.appendMessage(
            GroupMessageEntity(
                id = "${group.groupId}:${group.senderPubKey}:${group.keyId}:${envelope.id}",
                groupId = group.groupId,
                senderPubKey = group.senderPubKey,
                plaintext = text,
                attachmentJson = attachmentJson,
                tsMs = envelope.timestamp * 1000L,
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

    private suspend fun handlePlainChat(envelope: Envelope, incomingPayload: ChatPayload, isRequest: Boolean, relay: RelayConnection) {
        messageDao.insert(
            MessageEntity(
                id = envelope.id,
                fromPubKey = envelope.fromPubKey,
                toPubKey = envelope.toPubKey,
                plaintext = incomingPayload.text ?: "",
                timestamp = envelope.timestamp,
                isSentByMe = false,
                isRequest = isRequest,
                receivedAt = System.currentTimeMillis(),
                attachmentJson = incomingPayload.attachment?.let { Json.encodeToString(AttachmentRefWire.serializer(), it) },
            ),
        )
        // If the insert throws, this ack is never sent.
        relay.sendEnvelopeAck(envelope.id, envelope.fromPubKey)
        if (isRequest) {
            relay.sendLookupByPubKey(envelope.fromPubKey)
        }
        if (!isForeground) {
            val contactMeta = keyStore.loadContacts().firstOrNull { it.identityPubKey == envelope.fromPubKey }
            // Only names starting with "@" give a username, with the "@" stripped: "@alice" gives
            // "alice". Any other name gives null.
            val username = contactMeta?.displayName?.let { if (it.startsWith("@")) it.drop(1) else null }
            messageNotifier.present(envelope.fromPubKey, contactMeta?.displayName, username, incomingPayload.text ?: "")
        }
    }

    /** Dispatch an incoming control message. */
    private suspend fun handleControlMessage(envelope: Envelope, message: com.jalrivan.app.signal.ControlMessage) {
        android.util.Log.w("AppContainer", "incoming control from=${envelope.fromPubKey.take(8)}: ${message::class.simpleName}")
        when (message) {
            is com.jalrivan.app.signal.ControlMessage.AcceptReceipt ->
                acceptReceiptStore.saveReceived(
                    receiverPub = message.receiver,
                    senderPub = message.sender,
                    issuedAt = message.issuedAt,
                    signature = java.util.Base64.getDecoder().decode(message.sig),
                )
        }
    }

    /**
     * Handle a local decrypt failure. Always acks the envelope to the relay.
     * `duplicate` failures are silently dropped. For all other reasons a
     * `session_reset` payload is sent back to the peer through the normal
     * encrypted-send path, rate-limited per peer.
     */
    private suspend fun handleDecryptFailure(envelope: Envelope, failed: SignalSessionManager.DecryptedPayload.Failure, relay: RelayConnection) {
        if (failed.reason != "duplicate") {
            android.util.Log.w("AppContainer", "incoming decrypt failed from=${envelope.fromPubKey.take(8)}: ${failed.reason}")
        }

        // The ack comes before the duplicate and rate-limit returns, so every failed envelope is
        // acked either way.
        relay.sendEnvelopeAck(envelope.id)

        if (failed.reason == "duplicate") return
        if (failed.reason == "untrusted_identity") untrustedIdentities.tryEmit(envelope.fromPubKey)

        // Rate-limit session_reset to one per peer every 30 seconds.
        val now = System.currentTimeMillis()
        val last = lastSessionResetSent[envelope.fromPubKey] ?: 0L
        // A peer with no entry reads as 0, so its first failure always passes. Otherwise a reset
        // goes out only when more than 30s have passed: 30_000 ms since the last one is still
        // blocked, 30_001 ms is not.
        if (now - last <= 30_000L) return
        // The time is stored before sending, so a failed send still holds back further resets for
        // 30s.
        lastSessionResetSent[envelope.fromPubKey] = now

        // With encodeDefaults off, fields left at their defaults are not written, so the payload
        // carries sessionReset and little else.
        val reset = Json { encodeDefaults = false; ignoreUnknownKeys = true }.encodeToString(
            ChatPayload.serializer(),
            ChatPayload(sessionReset = true),
        )
        runCatching { sendDirectChatPayload(envelope.fromPubKey, reset, relay) }
            .onFailure { android.util.Log.w("AppContainer", "session_reset send failed: ${it.message}") }
        android.util.Log.w("AppContainer", "sent session_reset to ${envelope.fromPubKey.take(8)} (reason=${failed.reason})")
    }

    /**
     * Fetch the current signed group snapshot directly from the relay. The
     * subscription to group events is in place before the request is sent.
     * Returns null when no snapshot arrives within 15s or the matching event
     * is not a snapshot.
     */
    private suspend fun fetchGroupStateFor(groupId: String, relay: RelayConnection): Pair<String, String>? =
        withTimeoutOrNull(15_000) {
            // The shared flow keeps no replay, so a snapshot emitted before collection starts
            // would be lost. Sending the join from onSubscription means the reply cannot arrive
            // before the collector is listening.
            val ev = groupRelayEventsFlow
                .asSharedFlow()
                .onSubscription { requestGroupState(relay, groupId) }
                .first { ev -> isGroupEventFor(ev, groupId) }
            // A matching Error ends the wait at once with null instead of running out the 15s
            // timeout.
            if (ev is GroupRelayEvent.Snapshot) ev.snapshotJson to ev.sigB64 else null
        }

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
        // the record has been solved, signed and sent.
        kotlinx.coroutines.runBlocking {
            reregisterUsernameWithIdentity(identity, username, relay)
        }
    }

    private suspend fun reregisterUsernameWithIdentity(
        identity: com.jalrivan.app.model.Identity,
        username: String,
        relay: com.jalrivan.app.network.RelayConnection,
    ) {
        ReregisterUsernameTask(identity, username, relay).reregister()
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
            LookupResultAwaiter(relay, username)(this)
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
        resetAllState()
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
            myPubB64 = identity.identityKey.encodedPublicKey(),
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
        // `identity` is loaded once, when the orchestrator is built. Signing and the key
        // always use that snapshot.
        val groupIdentity = GroupIdentityFromIdentity(identity, this)
        // Every orchestrator gets a read-only view of the same process-wide flow, so each
        // collector receives every event.
        val groupRelayEvents = groupRelayEventsFlow.asSharedFlow()
        val groupRelay = GroupRelayFromConnection(relay, this, groupRelayEvents)
        // SKDM delivery goes through `groupRelay`, so it uses the same relay connection as group
        // sends.
        val skdm = SkdmDistributor({ toPubKey, skdmBytes -> distributeSkdm(groupRelay, toPubKey, skdmBytes) })
        return GroupOrchestrator(
            store = groupStore,
            keys = senderKeyManager,
            skdm = skdm,
            relay = groupRelay,
            identity = groupIdentity,
        )
    }

    /** Mirrors [newGroupOrchestrator] for channels. */
    fun newChannelOrchestrator(relay: RelayConnection): ChannelOrchestrator {
        val identity = keyStore.loadIdentity()
            ?: error("newChannelOrchestrator called before onboarding")
        val selfIdentity = ChannelIdentityFromIdentity(identity)
        val channelRelayEvents = channelRelayEventsFlow.asSharedFlow()
        // Unlike group sends, channel payloads go straight to `relay` instead of through
        // `outboundSender`.
        val channelRelay = ChannelRelayFromConnection(relay, channelRelayEvents)
        // Built fresh on each call. The stores are shared across instances, and only the relay
        // wiring differs.
        return ChannelOrchestrator(
            store = channelStore,
            relay = channelRelay,
            identity = selfIdentity,
            handleRelay = relay,
        )
    }

    /** A [MediaUploader] wired to the given relay connection, signing with
     *  this device's long-term identity key. */
    fun newMediaUploader(relay: RelayConnection): MediaUploader = MediaUploader(
        relay = relay,
        signer = { msg ->
            val identity = keyStore.loadIdentity()!!
            identity.identityKey.sign(msg)
        },
    )

    /** A [MediaFetcher] wired to the given relay connection, this device's
     *  long-term identity key and the process-wide [mediaCache]. */
    fun newMediaFetcher(relay: RelayConnection): MediaFetcher = MediaFetcher(
        relay = relay,
        cache = mediaCache,
        signer = { msg ->
            val identity = keyStore.loadIdentity()!!
            identity.identityKey.sign(msg)
        },
    )
}
