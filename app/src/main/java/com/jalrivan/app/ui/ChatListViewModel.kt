package com.jalrivan.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrivan.app.AppContainer
import com.jalrivan.app.LookupResultAwaiter
import com.jalrivan.app.crypto.Canonical
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.protocol.UserRecord
import com.jalrivan.app.revokeContactAndDeleteMessages
import com.jalrivan.app.signal.ControlMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import java.util.Base64

/**
 * Feeds the chat list: one unified list of 1:1 chats, groups and channels with previews and
 * unread counts, the message-request inbox and the stored contacts. Also runs the request
 * actions (accept, decline, block) and the add-contact lookup.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatListViewModel(private val container: AppContainer) : ViewModel() {

    private val myPub = MutableStateFlow<String?>(null)

    /**
     * Contacts and read marks live in preferences, which have no change flow, so the screen bumps
     * this on resume to re-read them.
     */
    private val refreshTick = MutableStateFlow(0)

    /** Read high-water marks written by the chat and group screens ("seen_hwm_", "group_read_hwm_"). */
    private val readPrefs: SharedPreferences by lazy {
        container.context.getSharedPreferences(ChatViewModel.SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val json = Json { ignoreUnknownKeys = true }

    fun init(myPubKey: String) {
        myPub.value = myPubKey
    }

    fun refresh() {
        refreshTick.value += 1
    }

    val contacts: StateFlow<List<Contact>> =
        combine(refreshTick, container.contactsVersion) { _, _ -> container.keyStore.loadContacts() }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Text shown under a row: the message text, or the attachment's name for media-only rows. */
    private fun previewOf(text: String, attachmentJson: String?): String =
        text.ifEmpty {
            attachmentJson?.let {
                runCatching { json.decodeFromString(AttachmentRefWire.serializer(), it).displayName }.getOrNull()
            } ?: ""
        }

    private val chatItems: Flow<List<UnifiedItem>> = myPub.filterNotNull().flatMapLatest { me ->
        combine(
            container.messageDao.getRecentConversations(me),
            container.messageDao.incomingStamps(me),
            contacts,
            refreshTick,
        ) { rows, stamps, contacts, _ ->
            val byPub = contacts.associateBy { it.identityPubKey }
            // Request rows belong to the Requests tab, and a row with ourselves as peer is a
            // self-sync copy, not a conversation.
            rows.filter { !it.isRequest }.mapNotNull { m ->
                val peer = if (m.isSentByMe) m.toPubKey else m.fromPubKey
                if (peer == me) return@mapNotNull null
                val contact = byPub[peer]
                val hwm = readPrefs.getLong("seen_hwm_$peer", 0L)
                UnifiedItem(
                    id = peer,
                    kind = ConvKind.CHAT,
                    title = contact?.let { it.profileName ?: it.displayName } ?: peer.take(8),
                    avatarKey = peer,
                    avatarRef = null,
                    preview = previewOf(m.plaintext, m.attachmentJson),
                    timestamp = m.receivedAt,
                    unread = stamps.count { it.peer == peer && it.receivedAt > hwm },
                    route = Screen.Chat.createRoute(peer),
                )
            }
        }
    }

    private val groupItems: Flow<List<UnifiedItem>> = combine(
        container.groupStore.observeGroups(),
        container.groupStore.observeLatestMessages(),
        container.groupStore.observeMessageStamps(),
        myPub,
        refreshTick,
    ) { groups, latest, stamps, me, _ ->
        val lastByGroup = latest.associateBy { it.groupId }
        groups.map { g ->
            val last = lastByGroup[g.groupId]
            val hwm = readPrefs.getLong("group_read_hwm_${g.groupId}", 0L)
            UnifiedItem(
                id = g.groupId,
                kind = ConvKind.GROUP,
                title = g.name,
                avatarKey = g.groupId,
                avatarRef = null,
                preview = last?.let { previewOf(it.plaintext, it.attachmentJson) } ?: "",
                timestamp = last?.tsMs ?: g.createdAtMs,
                unread = stamps.count { it.groupId == g.groupId && it.senderPubKey != me && it.tsMs > hwm },
                route = Screen.GroupChat.createRoute(g.groupId),
                deleted = g.deleted,
            )
        }
    }

    private val channelItems: Flow<List<UnifiedItem>> = combine(
        container.channelStore.observeChannels(),
        container.channelStore.observeLatestPosts(),
        container.channelStore.observePostStamps(),
        myPub,
        refreshTick,
    ) { channels, latest, stamps, me, _ ->
        val lastByChannel = latest.associateBy { it.channelId }
        channels.map { c ->
            val last = lastByChannel[c.channelId]
            val hwm = readPrefs.getLong("channel_read_hwm_${c.channelId}", 0L)
            UnifiedItem(
                id = c.channelId,
                kind = ConvKind.CHANNEL,
                title = c.name,
                avatarKey = c.channelId,
                avatarRef = c.avatarRef,
                preview = last?.takeIf { !it.deleted }?.let { previewOf(it.text, it.attachmentJson) } ?: "",
                timestamp = last?.createdAtMs ?: c.createdAtMs,
                unread = stamps.count { it.channelId == c.channelId && it.authorPubKey != me && it.createdAtMs > hwm },
                route = Screen.ChannelFeed.createRoute(c.channelId),
                deleted = c.deleted,
            )
        }
    }

    /** Chats, groups and channels together, newest first. */
    val unified: StateFlow<List<UnifiedItem>> =
        combine(chatItems, groupItems, channelItems) { chats, groups, channels ->
            (chats + groups + channels).sortedByDescending { it.timestamp }
        }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Message requests, one row per sender, newest sender first. */
    val requests: StateFlow<List<RequestRow>> = myPub.filterNotNull().flatMapLatest { me ->
        combine(
            container.messageDao.observeRequests(me),
            container.requestSenderDisplayNames,
        ) { rows, names ->
            rows.groupBy { it.fromPubKey }.map { (sender, msgs) ->
                val first = msgs.minBy { it.timestamp }
                RequestRow(
                    senderPub = sender,
                    senderDisplay = names[sender] ?: sender.take(8),
                    firstPreview = previewOf(first.plaintext, first.attachmentJson),
                    latestTs = msgs.maxOf { it.receivedAt },
                    count = msgs.size,
                )
            }.sortedByDescending { it.latestTs }
        }
    }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Number of distinct request senders, for the Requests tab badge. */
    val requestCount: StateFlow<Int> = myPub.filterNotNull()
        .flatMapLatest { container.messageDao.countRequestSenders(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Accepting makes the sender a contact, moves its messages to the chats and issues a signed
     * accept receipt, sent to the sender so its later messages need no proof of work.
     */
    fun acceptRequest(identity: Identity, row: RequestRow, relay: RelayConnection) {
        viewModelScope.launch(Dispatchers.IO) {
            val me = identity.identityKey.encodedPublicKey()
            // A contact is only listed with its Signal key: the one its messages were decrypted with, in the
            // form of UserRecord.x25519_pub (the serialized key without its type byte).
            val signalPub = container.signalStores.identities.loadRaw(row.senderPub)?.identityKey
                ?.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it.copyOfRange(1, it.size)) }
            container.keyStore.saveContact(Contact(displayName = row.senderDisplay, identityPubKey = row.senderPub, signalIdentityPub = signalPub))
            container.messageDao.markFromSenderAsChat(row.senderPub, me)
            container.contactsVersion.value += 1
            val issuedAt = System.currentTimeMillis() / 1000
            val sig = identity.identityKey.sign(Canonical.acceptInput(row.senderPub, issuedAt))
            container.acceptReceiptStore.saveIssued(me, row.senderPub, issuedAt, sig)
            val receipt = ControlMessage.AcceptReceipt(
                receiver = me,
                sender = row.senderPub,
                issuedAt = issuedAt,
                sig = Base64.getEncoder().encodeToString(sig),
            )
            // "kind" has a default value, so defaults must be encoded for the peer to see a control
            // message.
            container.sendDirectChatPayload(
                row.senderPub,
                Json { encodeDefaults = true }.encodeToString(ControlMessage.AcceptReceipt.serializer(), receipt),
                relay,
            )
            // The new contact learns our name; its reply (processIncomingEnvelope) sends back its own.
            container.sendProfile(row.senderPub, relay)
        }
    }

    fun declineRequest(identity: Identity, row: RequestRow) {
        viewModelScope.launch(Dispatchers.IO) {
            container.messageDao.deleteRequestsFrom(row.senderPub, identity.identityKey.encodedPublicKey())
        }
    }

    /** Blocking stores a signed revocation for the sender and deletes its messages. */
    fun blockRequest(identity: Identity, row: RequestRow) {
        viewModelScope.launch(Dispatchers.IO) {
            revokeContactAndDeleteMessages(identity, row.senderPub, container)
        }
    }

    /** Looks [username] up on the relay; null when it is not registered or no reply came in 10 s. */
    suspend fun lookupUser(relay: RelayConnection, username: String): UserRecord? {
        val event = withTimeoutOrNull(10_000) {
            LookupResultAwaiter(relay, username)(viewModelScope)
        } as? RelayEvent.LookupResultReceived
        return if (event?.found == true) event.record else null
    }

    /** Stores the looked-up user as a contact under [displayName] ("@username" when blank). */
    suspend fun addContact(record: UserRecord, displayName: String) {
        withContext(Dispatchers.IO) {
            container.keyStore.saveContact(
                Contact(
                    displayName = displayName.trim().ifEmpty { "@${record.username}" },
                    identityPubKey = record.pubkey,
                    signalIdentityPub = record.x25519_pub,
                ),
            )
        }
        container.contactsVersion.value += 1
    }
}
