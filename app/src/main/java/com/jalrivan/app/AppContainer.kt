package com.jalrivan.app

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.jalrivan.app.backup.BackupManager
import com.jalrivan.app.calls.CallController
import com.jalrivan.app.calls.CallSignaling
import com.jalrivan.app.calls.CallSignalingApi
import com.jalrivan.app.calls.GroupCallController
import com.jalrivan.app.calls.PeerConnectionFactoryHolder
import com.jalrivan.app.calls.TurnCredentialsClient
import com.jalrivan.app.calls.TurnRelayApi
import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.db.MessageDatabase
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.media.E2EAttachment
import com.jalrivan.app.mute.MuteStore
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.push.CallNotificationPresenter
import com.jalrivan.app.push.NotificationPresenter
import com.jalrivan.app.storage.KeyStore
import com.jalrivan.app.storage.SecureKeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import java.util.concurrent.ConcurrentHashMap

// Holds every long-lived dependency. Lazy singletons so the
// first caller pays the cost; subsequent ones are essentially free.

open class AppContainer(val context: Context) {

    // Relay and per-session job state, assigned as the relay is bound.
    @Volatile private var currentRelay: RelayConnection? = null
    @Volatile private var deviceRevokedJob: Job? = null
    @Volatile private var incomingJob: Job? = null
    @Volatile private var relayStateJob: Job? = null
    @Volatile private var sendAckJob: Job? = null

    // True while the app process is started (visible).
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
    private val groupAdminScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val backupScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Relay events forwarded to the backup pipeline.
    private val backupEventsForwardFlow =
        MutableSharedFlow<RelayEvent>(extraBufferCapacity = 16)

    // ---- Group events from the relay ----
    private val groupRelayEventsFlow =
        MutableSharedFlow<GroupRelayEvent>(
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    // ---- Channel events from the relay ----
    private val channelRelayEventsFlow =
        MutableSharedFlow<ChannelRelayEvent>(
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    /**
     * Uses the default overflow policy, so once all 64 slots are full, emit suspends and tryEmit
     * returns false; nothing is dropped.
     */
    private val sfuEventsFlow =
        MutableSharedFlow<RelayEvent>(extraBufferCapacity = 64)

    val outboundSender: OutboundSender by lazy { createOutboundSender() }

    /**
     * Read-only view; collectors cannot emit into the group flow.
     */
    fun groupRelayEventsForInvite(): SharedFlow<GroupRelayEvent> = groupRelayEventsFlow.asSharedFlow()

    fun sfuEvents(): SharedFlow<RelayEvent> = sfuEventsFlow.asSharedFlow()

    // One forwarder fanning relay events out to the per-feature flows.
    private val relayEventForwarder: RelayEventForwarder by lazy {
        // Every per-feature flow is filled only through this forwarder.
        RelayEventForwarder(
            backupEvents = backupEventsForwardFlow,
            groupEvents = groupRelayEventsFlow,
            channelEvents = channelRelayEventsFlow,
            sfuEvents = sfuEventsFlow,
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
    class InboundCallSignal(val fromPubKey: String, val payloadJson: String)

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
    private val coreRelayLock = Any()
    /**
     * Kept apart from coreRelayLock so binding and core-relay access do not block each other.
     */
    private val relayBindLock = Any()

    // An event flow that never emits.
    private val emptyEventsFlow: SharedFlow<RelayEvent> =
        MutableSharedFlow<RelayEvent>().asSharedFlow()

    @Volatile private var channelNotifyJob: Job? = null

    private val channelNotifyHandler: ChannelNotifyHandler by lazy {
        createChannelNotifyHandler()
    }

    // ────────────────────────────────────────────────────────────────────────────
    // backup_* envelope handling
    // ────────────────────────────────────────────────────────────────────────────

    val backupManager: BackupManager by lazy {
        val adapter = com.jalrivan.app.backup.DriveBackupAdapter(
            appContext = context,
            passphrase = com.jalrivan.app.backup.BackupPassphrase(keyStore = keyStore)
        )
        BackupManager(
            context = context,
            db = messageDatabase,
            mediaCache = mediaCache,
            ourPubKey = (keyStore.getIdentityOrNull()?.pubKeyB64 ?: ""),
            ourBackupPin = { defaultBackupPinProvider() },
            outboundEncryptor = outboundSender,
            adapter = adapter,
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
            backupManager.events.collect { evt ->
                if (evt is BackupManager.Event.Disconnected) {
                    // no-op
                }
            }
        }
    }

    val signalLocalDao: SignalLocalDao by lazy { SignalLocalDao(context) }

    val signalStores: SignalStores by lazy { SignalStores(context) }

    val signalSessionManager: SignalSessionManager by lazy { SignalSessionManager(context) }

    val groupStore: GroupStore by lazy { GroupStore(context) }

    val channelStore: ChannelStore by lazy { ChannelStore(context) }

    val channelHandleStore: ChannelHandleStore by lazy { ChannelHandleStore(context) }

    val folderStore: FolderStore by lazy { FolderStore(context) }

    val senderKeyManager: SenderKeyManager by lazy { SenderKeyManager(context) }

    val mediaKeyStore: MediaKeyStore by lazy { MediaKeyStore() }

    // Last time a session reset was sent, per peer.
    private val lastSessionResetSent = ConcurrentHashMap<String, Long>()

    /** Maps pubkey -> display name for the request feed. */
    val requestSenderDisplayNames = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Counter bumped when contacts change so other view models can
     *  re-query contacts. */
    val contactsVersion = MutableStateFlow(0)

    // ────────────────────────────────────────────────────────────────────────────
    // Cross-VM signals: QR router → AddContactViewModel
    // ────────────────────────────────────────────────────────────────────────────

    /** Set by QR scan, consumed once by the add-contact screen. */
    val pendingAddUsername = MutableStateFlow<String?>(null)

    val e2ePendingAttachment = MutableStateFlow<E2EAttachment?>(null)

    // ────────────────────────────────────────────────────────────────────────────
    // Join-request inbox.
    // ────────────────────────────────────────────────────────────────────────────

    class PendingJoin(
        val id: String,
        val fromPubKey: String,
        val groupName: String,
        val timestampMs: Long,
    )
    /**
     * Replace the whole list on change so StateFlow emits; mutating it in place would not notify
     * collectors.
     */
    val pendingJoinRequests = MutableStateFlow<List<PendingJoin>>(emptyList())

    val pushTokenProvider: com.jalrivan.app.push.PushTokenProvider by lazy {
        AppPushTokenProvider(
            context = context,
            productionFlavor = BuildConfig.FLAVOR == "production",
        )
    }

    val pushTokenSyncer: com.jalrivan.app.push.PushTokenSyncer by lazy {
        com.jalrivan.app.push.PushTokenSyncer(
            api = RelayRepository,
            tokenProvider = pushTokenProvider,
            scope = backupScope,
        )
    }

    val acceptReceiptStore: AcceptReceiptStore by lazy { AcceptReceiptStore(context) }

    val revocationStore: RevocationStore by lazy { RevocationStore(context) }

    val qrUsageCache: QrUsageCache by lazy { QrUsageCache() }

    val mediaCache: MediaCache by lazy { MediaCache(context) }

    val preKeyManager: PreKeyManager by lazy { PreKeyManager(context) }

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
                credentials = TurnCredentialsClient(object : TurnRelayApi {
                    // Yields null whenever no relay is bound at the moment of the request.
                    override suspend fun requestTurnCredentials(): String? =
                        currentRelay?.requestTurnCredentials()
                }),
                scope = CoroutineScope(Dispatchers.Main + SupervisorJob()),
                eglContext = eglBase.eglBaseContext,
                logCallEvent = { log ->
                    messageDatabase.callLogDao().insert(log)
                },
            ).also { _callController = it }
        }
}
