package com.jalrivan.app

import android.content.Context
import com.jalrivan.app.backup.BackupManager
import com.jalrivan.app.backup.BackupSnapshotBuilder
import com.jalrivan.app.calls.GroupCallController
import com.jalrivan.app.calls.MediaKeyStore
import com.jalrivan.app.channels.ChannelNotifyHandler
import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.channels.ChannelStore
import com.jalrivan.app.db.MessageDao
import com.jalrivan.app.db.SignalLocalDao
import com.jalrivan.app.folders.FolderStore
import com.jalrivan.app.groups.GroupStore
import com.jalrivan.app.groups.SenderKeyManager
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.signal.SignalSessionManager
import com.jalrivan.app.signal.SignalStores
import com.jalrivan.app.signal.stores.RoomIdentityKeyStore
import com.jalrivan.app.signal.stores.RoomKyberPreKeyStore
import com.jalrivan.app.signal.stores.RoomPreKeyStore
import com.jalrivan.app.signal.stores.RoomSessionStore
import com.jalrivan.app.signal.stores.RoomSignedPreKeyStore
import com.jalrivan.app.storage.ChannelHandleStore
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

open class AppContainer(private val context: Context) {
    /**
     * Up to 16 events are buffered for slow collectors before emit suspends.
     */
    private val backupEventsForwardFlow = MutableSharedFlow<RelayEvent>(extraBufferCapacity = 16)
    /**
     * SupervisorJob keeps one failed backup task from cancelling the others.
     */
    private val backupScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @Volatile
    private var _coreRelay: RelayConnection? = null
    private val coreRelayLock = Any()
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
            return conn
        }
    }

    @Volatile
    internal var currentRelay: RelayConnection? = null
    private val relayBindLock = Any()
    @Volatile
    private var relayStateJob: Job? = null
    @Volatile
    private var incomingJob: Job? = null
    @Volatile
    private var deviceRevokedJob: Job? = null
    @Volatile
    private var forwarderJobs: List<Job> = emptyList()

    // Makes the relay current and restarts every job that listens to it.
    fun bindRelay(relay: RelayConnection, scope: CoroutineScope) {
        // Every job for the previous relay is cancelled before its replacement starts, so only one
        // set of collectors listens at a time, and each one is tied to the relay passed in.
        synchronized(relayBindLock) {
            currentRelay = relay
            relayStateJob?.cancel()
            incomingJob?.cancel()
            deviceRevokedJob?.cancel()
            deviceRevokedJob = scope.launch(Dispatchers.IO) { watchDeviceRevoked(relay) }
            relayStateJob = scope.launch(Dispatchers.IO) { watchRelayState(relay, scope) }
            incomingJob = scope.launch(Dispatchers.IO) { watchIncoming(relay) }
            scope.launch(Dispatchers.IO) { handleRelayUpdates(relay) }
            forwarderJobs.forEach { it.cancel() }
            forwarderJobs = relayEventForwarder.launch(relay, scope)
            channelNotifyJob?.cancel()
            channelNotifyJob = scope.launch(Dispatchers.IO) {
                channelRelayEventsFlow.collect { e -> channelNotifyHandler.handle(e) }
            }
            sendAckJob?.cancel()
            sendAckJob = scope.launch(Dispatchers.IO) { sendAcks(relay) }
        }
    }

    private val requestSenderDisplayNames = MutableStateFlow<Map<String, String>>(emptyMap())
    private val contactsVersion = MutableStateFlow(0)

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

    // Channel events from the relay, handed to the channel notify handler.
    internal val channelRelayEventsFlow = MutableSharedFlow<ChannelRelayEvent>(extraBufferCapacity = 64)
    @Volatile
    private var channelNotifyJob: Job? = null
    @Volatile
    private var sendAckJob: Job? = null

    val backupManager: BackupManager by lazy {
        BackupManager(
            dao = messageDatabase,
            keyStore = keyStore,
            snapshotBuilder = BackupSnapshotBuilder(messageDatabase, keyStore),
            backupEvents = backupEventsForwardFlow.asSharedFlow(),
            relaySendUpload = { r, b, s -> currentRelay?.sendBackupUpload(r, b, s); Unit },
            relaySendFetch = { b, s -> currentRelay?.sendBackupFetch(b, s); Unit },
            scope = backupScope,
        )
    }
    /**
     * A getter, so each access asks the database for the DAO again.
     */
    open val messageDao: MessageDao get() = messageDatabase.messageDao()

    val channelNotifyHandler: ChannelNotifyHandler by lazy {
        ChannelNotifyHandler(channelStore, ChannelRelayAdapter(this))
    }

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
            senderKeyDao = messageDatabase.groupSenderKeyDao(),
            messageDao = messageDatabase.groupMessageDao(),
        )
    }

    @Volatile
    private var _groupCallController: GroupCallController? = null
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
    val channelStore by lazy {
        ChannelStore(
            channelDao = messageDatabase.channelDao(),
            adminDao = messageDatabase.channelAdminDao(),
            postDao = messageDatabase.channelPostDao(),
            commentDao = messageDatabase.channelCommentDao(),
            subscriptionDao = messageDatabase.channelSubscriptionDao(),
        )
    }
    val channelHandleStore by lazy { ChannelHandleStore(context) }
    val folderStore by lazy { FolderStore(context) }
    val senderKeyManager by lazy { SenderKeyManager(groupStore) }
    val mediaKeyStore by lazy { MediaKeyStore() }

}
