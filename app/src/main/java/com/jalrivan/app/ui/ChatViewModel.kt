package com.jalrivan.app.ui

import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.db.applyMessageStatus
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.model.ReadReceiptWire
import com.jalrivan.app.network.ConnectionState
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.pow.HashcashSolver
import com.jalrivan.app.protocol.AcceptReceiptWire
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.protocol.PowTokenWire
import com.jalrivan.app.protocol.SendMessageWire
import com.jalrivan.app.signal.ControlMessage
import com.jalrivan.app.signal.SignalResult
import com.jalrivan.app.signal.SignalSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.state.PreKeyBundle

@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(
    internal val container: AppContainer,
    internal val identity: Identity,
    internal val contact: Contact,
    internal val relay: RelayConnection,
) : ViewModel() {

    companion object {
        // Pagination page size; older pages are loaded by raising the
        // message window by this amount.
        const val PAGE_SIZE = 50

        // Preference file holding the read-receipt setting and the
        // per-conversation read high-water marks.
        const val SETTINGS_PREFS_NAME = "phase4"
    }

    internal val myPubKey = identity.identityKey.encodedPublicKey()

    /**
     * Number of messages to show. Starts at [PAGE_SIZE] and grows via
     * [loadOlderMessages]. Materialized to a conversation-scoped Flow via
     * flatMapLatest so only the newest N rows ever leave the DAO.
     */
    private val _windowSize = MutableStateFlow(PAGE_SIZE)

    /**
     * flatMapLatest cancels the previous DAO query whenever the window changes. Only the query for
     * the current limit stays active.
     */
    val messages: Flow<List<MessageEntity>> = _windowSize.transformLatest { size ->
        emitConversationWindow(this, size)
    }

    /** Total persisted rows in this conversation. Used to show/hide "load older". */
    private val totalCount: Flow<Int> = container.messageDao.countConversation(
        myPubKey = myPubKey,
        theirPubKey = contact.identityPubKey,
    )

    /** True when more messages exist than the current page window shows. */
    val hasOlderMessages: Flow<Boolean> = combine(
        _windowSize, totalCount,
    ) { size, total -> hasOlderMessagesCheck(size, total) }

    /**
     * Grow the page window by [PAGE_SIZE]; the DAO re-query will materialize
     * the next older batch.
     */
    fun loadOlderMessages() {
        // The window only ever grows here. Each call adds 50 rows, so the limit goes 50, 100, 150
        // and so on.
        _windowSize.value += PAGE_SIZE
    }

    /**
     * Messages and call-log entries for this contact, merged into a single
     * list ordered by timestamp.
     */
    val timeline: Flow<List<ChatTimelineItem>> = combine(
        messages,
        container.messageDatabase.callLogDao().observeForPeer(contact.identityPubKey),
    ) { msgs, calls ->
        // sortedBy is stable. On equal timestamps, messages stay ahead of call entries because
        // they are added first.
        buildTimeline(msgs, calls)
    }

    // Connection state of the shared relay connection
    val connectionState: Flow<ConnectionState> = relay.state

    /**
     * With no subscriber and no replay, emit returns at once and the event is lost. With a slow
     * subscriber, emit suspends once the 16 buffered slots are full.
     */
    internal val _uiEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)
    val uiEvents: SharedFlow<UiEvent> = _uiEvents.asSharedFlow()

    // Pending payload JSON strings waiting for a bundle. Keyed by contact pubkey
    // so we can resume after fetch; payloads list applied in order when drained.
    private val pending = mutableMapOf<String, List<String>>()
    private val pendingPayloads = mutableMapOf<String, List<ChatPayload>>()

    /**
     * The contact pubkey is used as the Signal address name with device id 1, so every encrypt and
     * decrypt targets that single device.
     */
    private val addr = SignalProtocolAddress(contact.identityPubKey, 1)

    // Whether the contact's identity has been verified; seeded on init.
    internal val _contactVerified = MutableStateFlow(false)
    val contactVerified: StateFlow<Boolean> = _contactVerified.asStateFlow()

    init {
        observeRelayEvents()
        observeVerifiedState()
        observeUntrustedIdentities()
    }

    // Omit default values when encoding ChatPayload and ignore unknown keys
    // when decoding.
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    // Per-conversation read high-water mark timestamps and the global
    // read-receipts gate.
    private val receiptPrefs: SharedPreferences by lazy {
        // Because this is lazy, the preferences file is opened on first use in markChatRead, which
        // runs on the IO dispatcher.
        container.context.getSharedPreferences(SETTINGS_PREFS_NAME, android.content.Context.MODE_PRIVATE)
    }

    /**
     * Seed [_contactVerified] from the identity store on the IO dispatcher.
     */
    private fun observeVerifiedState() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // This is read once at construction. Later changes to the identity store do not
                // update this flow from within this class.
                VerifiedStateUpdate(this@ChatViewModel).run()
            }
        }
    }

    /**
     * Sends and receives run in the container (OutboundSender, processIncomingEnvelope). An
     * untrusted identity of this contact found there raises the blocking banner here.
     */
    private fun observeUntrustedIdentities() {
        container.untrustedIdentities
            .onEach { pub -> if (pub == contact.identityPubKey) _uiEvents.emit(UiEvent.UntrustedIdentity(pub)) }
            .launchIn(viewModelScope)
    }

    /**
     * Accept a new safety number for [remotePubKey] and drop any queued
     * payloads that were waiting on the old identity.
     */
    suspend fun acceptNewIdentity(remotePubKey: String) {
        container.signalSessionManager.replaceTrustedIdentity(remotePubKey)
        // Dropping the queued JSON keeps payloads waiting on the old identity from being sent when
        // a bundle arrives.
        pending.remove(remotePubKey)
    }

    /**
     * Send a chat message. At least one of [text] / [attachmentUri] must be
     * non-blank. When the attachment upload fails, nothing is sent and an
     * [UiEvent.SendFailed] event is raised.
     */
    fun sendMessage(
        text: String?,
        attachmentUri: Uri? = null,
        attachmentMime: String? = null,
    ) {
        // Whitespace-only text counts as absent. Returning before launch avoids starting a
        // coroutine when there is neither text nor attachment.
        val trimmed = text?.takeIf { it.isNotBlank() }
        if (trimmed == null && attachmentUri == null) return
        android.util.Log.w("ChatViewModel", "sendMessage called, text=${trimmed?.length} hasAttach=${attachmentUri != null}")
        // Upload, optimistic row and send all go through the container's OutboundSender path,
        // which addresses every device of the contact as "pub/deviceId".
        viewModelScope.launch(Dispatchers.IO) {
            performSendMessage(attachmentUri, attachmentMime, trimmed.orEmpty())
        }
    }

    /**
     * Fetch + decrypt an incoming attachment on demand. Result surfaces via
     * [UiEvent.AttachmentReady] or [UiEvent.AttachmentFailed].
     */
    fun fetchAttachment(messageId: String, ref: AttachmentRefWire) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A fresh fetcher is created per request. A null result means not found or
                // decryption failed and is reported as such; any thrown error is reported with its
                // message.
                val fetcher = container.newMediaFetcher(relay)
                val bytes = fetcher.fetch(
                    mediaId = ref.mediaId,
                    keyB64 = ref.keyB64,
                    mimeType = ref.mimeType,
                    sizeBytes = ref.sizeBytes,
                )
                if (bytes != null) {
                    _uiEvents.emit(UiEvent.AttachmentReady(messageId, ref.mimeType, bytes))
                } else {
                    _uiEvents.emit(UiEvent.AttachmentFailed(messageId, "not_found_or_decrypt_failed"))
                }
            } catch (e: Throwable) {
                android.util.Log.w("ChatViewModel", "fetchAttachment error", e)
                _uiEvents.emit(UiEvent.AttachmentFailed(messageId, e.message ?: "unknown"))
            }
        }
    }

    private suspend fun sendWithSession(payloadJson: String, chatPayload: ChatPayload) {
        // No bundle is passed, so encryption relies on existing session state. Without a session
        // the result is NoBundle, which only raises a UI event here.
        val r = container.signalSessionManager.encrypt(addr, null, payloadJson)
        handleEncryptResult(payloadJson, chatPayload, r)
    }

    private suspend fun sendWithBundle(payloadJson: String, chatPayload: ChatPayload, bundle: PreKeyBundle) {
        val r = container.signalSessionManager.encrypt(addr, bundle, payloadJson)
        handleEncryptResult(payloadJson, chatPayload, r)
    }

    /**
     * @param messageId stable id reused for both the optimistic local row and the wire.
     *
     * Each outgoing message carries an `AcceptReceipt` when the contact has
     * returned one; otherwise it carries a proof-of-work token.
     */
    private suspend fun buildAndSendEnvelopeWithId(messageId: String, encPayload: ByteArray): Boolean {
        val myPub = identity.identityKey.encodedPublicKey()
        // Unix time in seconds; for example, 1700000000123 ms becomes 1700000000.
        val now = System.currentTimeMillis() / 1000L

        val envelope = Envelope(
            id = messageId,
            fromPubKey = myPub,
            toPubKey = contact.identityPubKey,
            encPayload = encPayload,
            timestamp = now,
        )

        // Look up any AcceptReceipt the contact sent us. null → attach a PoW
        // token instead.
        val receivedReceipt = container.acceptReceiptStore.loadReceived(contact.identityPubKey, myPub)
        // Exactly one of acceptReceipt and powToken is set on the wire. A stored receipt replaces
        // the proof-of-work solve entirely.
        val wire = if (receivedReceipt != null) {
            SendMessageWire(
                envelope = envelope,
                powToken = null,
                acceptReceipt = AcceptReceiptWire(
                    receiverPub = receivedReceipt.receiver_pub,
                    senderPub = receivedReceipt.sender_pub,
                    issuedAt = receivedReceipt.issued_at,
                    signature = receivedReceipt.signature,
                ),
            )
        } else {
            // 18-bit Hashcash solve for this sender/receiver pair.
            val token = HashcashSolver.solve(
                from = myPub,
                to = contact.identityPubKey,
                difficulty = 18,
            )
            SendMessageWire(
                envelope = envelope,
                powToken = PowTokenWire(
                    sender_pub = myPub,
                    recipient_pub = contact.identityPubKey,
                    ts = token.ts,
                    nonce = token.nonce,
                ),
                acceptReceipt = null,
            )
        }

        android.util.Log.w("ChatViewModel", "buildAndSendEnvelopeWithId sending id=$messageId")
        return relay.sendSendMessage(wire)
    }

    /**
     * Send a read receipt for every message received from the contact since
     * the stored high-water mark, then advance the mark on success.
     */
    fun markChatRead() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!receiptPrefs.getBoolean("send_read_receipts", true)) return@launch
            val myPub = identity.identityKey.encodedPublicKey()
            // The mark is per contact and holds receivedAt values, which are local arrival times
            // in milliseconds. The default of 0 means the first call covers every received message
            // in the conversation.
            val hwm = receiptPrefs.getLong("read_hwm_" + contact.identityPubKey, 0L)
            val unread = container.messageDao.findConversationOnce(myPub, contact.identityPubKey)
                .filter { !it.isSentByMe && it.receivedAt > hwm }
            if (unread.isEmpty()) return@launch
            val payloadJson = json.encodeToString(
                ChatPayload.serializer(),
                ChatPayload(readReceipt = ReadReceiptWire(unread.map { it.id })),
            )
            val ok = container.sendDirectChatPayload(contact.identityPubKey, payloadJson, relay)
            // The mark advances only when the send succeeded. After a failure, the next call
            // resends receipts for the same ids.
            if (ok) {
                receiptPrefs.edit()
                    .putLong("read_hwm_" + contact.identityPubKey, unread.maxOf { it.receivedAt })
                    .apply()
            }
        }
    }

    private suspend fun handleEncryptResult(
        payloadJson: String,
        chatPayload: ChatPayload,
        result: SignalResult<ByteArray>,
    ) {
        android.util.Log.w("ChatViewModel", "handleEncryptResult result=${result::class.simpleName}")
        when (result) {
            is SignalResult.Success -> {
                // Optimistic insert — the row goes in with status "sending"
                // before the envelope is sent, so failure leaves a visible
                // "failed" bubble instead of a silently-dropped message.
                val messageId = java.util.UUID.randomUUID().toString()
                val selfPub = identity.identityKey.encodedPublicKey()
                // timestamp is in seconds, like the envelope timestamp, while receivedAt on the
                // same row is in milliseconds.
                val sentAtSec = System.currentTimeMillis() / 1000L
                container.messageDao.insert(
                    MessageEntity(
                        id = messageId,
                        fromPubKey = selfPub,
                        toPubKey = contact.identityPubKey,
                        plaintext = chatPayload.text ?: "",
                        timestamp = sentAtSec,
                        isSentByMe = true,
                        receivedAt = System.currentTimeMillis(),
                        attachmentJson = chatPayload.attachment?.let {
                            json.encodeToString(AttachmentRefWire.serializer(), it)
                        },
                        status = "sending",
                    ),
                )
                // The same messageId is used for the local row and the envelope id. The status
                // update below therefore targets the row just inserted.
                val ok = buildAndSendEnvelopeWithId(messageId, result.value)
                // Mark the row "sent" or "failed" depending on whether the
                // relay write succeeded.
                val newStatus = if (ok) "sent" else "failed"
                applyMessageStatus(container.messageDao, messageId, newStatus)
            }
            is SignalResult.UntrustedIdentity -> {
                // Identity problems during encryption are only surfaced as events. No row is
                // inserted, so nothing appears in the timeline for this send.
                _uiEvents.emit(UiEvent.UntrustedIdentity(result.remotePubKey))
            }
            is SignalResult.NoBundle -> {
                _uiEvents.emit(UiEvent.NoBundle(result.remotePubKey))
            }
            is SignalResult.Undecryptable -> {
                _uiEvents.emit(UiEvent.Undecryptable(result.reason))
            }
            is SignalResult.TransportError -> {
                android.util.Log.w("ChatViewModel", "transport: ${result.cause.message}")
            }
        }
    }

    private fun observeRelayEvents() {
        relay.events
            .onEach { event ->
                android.util.Log.w("ChatViewModel", "relay event: $event")
                // Only prekey bundle events matter here. A bundle that arrives while nothing is
                // queued for this contact is ignored.
                if (event !is RelayEvent.PreKeyBundleReceived) return@onEach
                if (!pending.containsKey(contact.identityPubKey)) return@onEach
                // Abort if the identity key returned by the relay differs from
                // the one known for this contact.
                val response = event.response
                // The mismatch test runs only when the relay found a bundle. A not-found response
                // falls through to the NoBundle branch below. If the stored signalIdentityPub is
                // null, any non-null identityPub counts as a mismatch.
                if (response.found && response.identityPub != contact.signalIdentityPub) {
                    android.util.Log.w(
                        "ChatViewModel",
                        "identity mismatch for ${contact.identityPubKey.take(8)}: " +
                            "expected=${contact.signalIdentityPub?.take(8)} actual=${response.identityPub?.take(8)}",
                    )
                    // Every abort path clears both queues for this contact. The queued payloads
                    // are then dropped, not retried when a later bundle arrives.
                    pending.remove(contact.identityPubKey)
                    pendingPayloads.remove(contact.identityPubKey)
                    _uiEvents.emit(UiEvent.Undecryptable("identity_mismatch"))
                    return@onEach
                }
                if (!response.found) {
                    pending.remove(contact.identityPubKey)
                    pendingPayloads.remove(contact.identityPubKey)
                    _uiEvents.emit(UiEvent.NoBundle(contact.identityPubKey))
                    return@onEach
                }
                val bundle = try {
                    response.toPreKeyBundle()
                } catch (e: Exception) {
                    android.util.Log.w("ChatViewModel", "Failed to build PreKeyBundle: ${e.message}")
                    pending.remove(contact.identityPubKey)
                    pendingPayloads.remove(contact.identityPubKey)
                    _uiEvents.emit(UiEvent.NoBundle(contact.identityPubKey))
                    return@onEach
                }
                val queued = pending[contact.identityPubKey]
                android.util.Log.w("ChatViewModel", "bundle built ok, queued=${queued?.size}")
                // remove both takes the queued list and clears the entry. A second bundle event
                // for the same contact finds nothing and returns, so each queued payload is sent
                // at most once.
                val plaintexts = pending.remove(contact.identityPubKey) ?: run {
                    android.util.Log.w("ChatViewModel", "queued is null after remove — already drained?")
                    return@onEach
                }
                // With no stored ChatPayload list, each queued JSON string is paired with an empty
                // ChatPayload. The local row then gets empty text and no attachment, while the
                // wire still carries the full JSON.
                val payloads = pendingPayloads.remove(contact.identityPubKey)
                    ?: List(plaintexts.size) { ChatPayload() }
                android.util.Log.w("ChatViewModel", "sending ${plaintexts.size} queued messages")
                // zip stops at the shorter list, so payloads without a partner are not sent. The
                // rest are encrypted and sent in queue order, one after another.
                plaintexts.zip(payloads).forEach { (payloadJson, payload) ->
                    sendWithBundle(payloadJson, payload, bundle)
                }
            }
            .flowOn(Dispatchers.IO)
            .launchIn(viewModelScope)
    }

    private fun observeIncomingEnvelopes() {
        relay.incomingEnvelopes
            .onEach { env ->
                android.util.Log.w(
                    "ChatViewModel",
                    "incoming envelope id=${env.id} from=${env.fromPubKey.take(8)} to=${env.toPubKey.take(8)}",
                )
                // Only process messages addressed to us from the contact we're chatting with
                if (env.toPubKey != identity.identityKey.encodedPublicKey()) return@onEach
                // Envelopes from any other sender are skipped, even when addressed to us. Another
                // conversation's view model handles them.
                if (env.fromPubKey != contact.identityPubKey) return@onEach

                // Masking with 0xff prints the first byte as 0..ff instead of a negative value. An
                // empty payload logs -1 as the first byte.
                android.util.Log.w(
                    "ChatViewModel",
                    "incoming decrypt start: firstByte=0x${(env.encPayload.firstOrNull()?.toInt()?.and(0xff) ?: -1).toString(16)} payloadLen=${env.encPayload.size}",
                )
                when (val decrypted = container.signalSessionManager.decryptAutoTyped(addr, env.encPayload)) {
                    is SignalSessionManager.DecryptedPayload.Chat -> {
                        android.util.Log.w("ChatViewModel", "incoming decrypt ok plaintextLen=${decrypted.text.length}")
                        val parsedPayload = try {
                            // Any decode failure falls back to using the whole plaintext as
                            // message text. Non-JSON plaintexts are then still stored.
                            json.decodeFromString(ChatPayload.serializer(), decrypted.text)
                        } catch (e: Throwable) {
                            // Not a JSON payload: treat the whole string as
                            // the message text.
                            ChatPayload(text = decrypted.text)
                        }
                        container.messageDao.insert(
                            MessageEntity(
                                id = env.id,
                                fromPubKey = env.fromPubKey,
                                toPubKey = env.toPubKey,
                                plaintext = parsedPayload.text ?: "",
                                timestamp = env.timestamp,
                                isSentByMe = false,
                                receivedAt = System.currentTimeMillis(),
                                attachmentJson = parsedPayload.attachment?.let {
                                    json.encodeToString(AttachmentRefWire.serializer(), it)
                                },
                            )
                        )
                    }
                    is SignalSessionManager.DecryptedPayload.Control -> {
                        android.util.Log.w(
                            "ChatViewModel",
                            "incoming control: ${decrypted.message::class.simpleName}",
                        )
                        when (val msg = decrypted.message) {
                            is ControlMessage.AcceptReceipt -> {
                                // Store the contact's AcceptReceipt so our next
                                // outgoing message carries it to the relay.
                                container.acceptReceiptStore.saveReceived(
                                    receiverPub = msg.receiver,
                                    senderPub = msg.sender,
                                    issuedAt = msg.issuedAt,
                                    signature = java.util.Base64.getDecoder().decode(msg.sig),
                                )
                            }
                        }
                    }
                    is SignalSessionManager.DecryptedPayload.Failure -> {
                        // Surface the actual failure reason.
                        when (decrypted.reason) {
                            "duplicate" -> {
                                // Duplicates are dropped silently.
                            }
                            "untrusted_identity" -> {
                                android.util.Log.w(
                                    "ChatViewModel",
                                    "incoming decrypt untrusted remote=${contact.identityPubKey.take(8)}",
                                )
                                _uiEvents.emit(
                                    UiEvent.UntrustedIdentity(contact.identityPubKey),
                                )
                            }
                            else -> {
                                android.util.Log.w(
                                    "ChatViewModel",
                                    "incoming decrypt undecryptable reason=${decrypted.reason}",
                                )
                                _uiEvents.emit(
                                    UiEvent.Undecryptable(decrypted.reason),
                                )
                            }
                        }
                    }
                }
            }
            .flowOn(Dispatchers.IO)
            .launchIn(viewModelScope)
    }

}

/** Convert relay wire response to libsignal PreKeyBundle (with 0x05 prefix for identity). */
private fun com.jalrivan.app.protocol.PreKeyBundleResponse.toPreKeyBundle(
    remoteRegistrationId: Int = 0
): PreKeyBundle {
    val identityRaw = java.util.Base64.getUrlDecoder().decode(identityPub!!)
    // libsignal's serialized identity key starts with the 0x05 type byte, which the relay omits.
    val identityWithPrefix = byteArrayOf(0x05.toByte()) + identityRaw
    val identityKey = org.signal.libsignal.protocol.IdentityKey(identityWithPrefix, 0)

    val signedPreKeyRecord = org.signal.libsignal.protocol.state.SignedPreKeyRecord(
        signedPreKey!!.blob
    )
    val preKeyRecord = oneTimePreKey?.let {
        org.signal.libsignal.protocol.state.PreKeyRecord(it.blob)
    }

    // A missing Kyber prekey throws rather than building a bundle without it.
    val kyberEntry = signedKyberPreKey
        ?: error("PQXDH: relay returned bundle without signed_kyber_prekey — reject")
    val kyberRecord = org.signal.libsignal.protocol.kem.KEMPublicKey(kyberEntry.publicKey)

    return PreKeyBundle(
        remoteRegistrationId,
        1, // deviceId
        preKeyRecord?.id ?: PreKeyBundle.NULL_PRE_KEY_ID,
        preKeyRecord?.keyPair?.publicKey,
        signedPreKeyRecord.id,
        signedPreKeyRecord.keyPair.publicKey,
        signedPreKeyRecord.signature,
        identityKey,
        kyberEntry.keyId,
        kyberRecord,
        kyberEntry.signature
    )
}
