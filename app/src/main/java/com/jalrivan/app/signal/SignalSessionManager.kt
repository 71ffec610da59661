package com.jalrivan.app.signal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle

/**
 * Thin wrapper around libsignal's [SessionCipher] / [SessionBuilder].
 *
 * It works in terms of a libsignal [SignalProtocolAddress] for the peer and opaque
 * ciphertext bytes. The libsignal exceptions it expects are caught here and folded
 * into [SignalResult]; an untrusted identity becomes [SignalResult.UntrustedIdentity].
 *
 * Threading: the crypto work runs on [Dispatchers.IO].
 */
class SignalSessionManager(private val stores: SignalStores) {
    // libsignal's SessionCipher loads and stores the session record without a lock, so encrypt and
    // decrypt each hold the stores: a send and a receive at once would otherwise lose a ratchet step.

    /**
     * Encrypt [plaintext] to the peer at [address].
     *
     * If [bundle] is provided and no session exists yet for [address], a session is
     * established first from [bundle], then the message is encrypted.
     *
     * @return [Success] with the serialized ciphertext, [UntrustedIdentity] if the
     *   peer's key doesn't match a previously trusted key, [Undecryptable] when no
     *   session exists, or [TransportError] on an invalid key or key id.
     */
    suspend fun encrypt(
        address: SignalProtocolAddress,
        bundle: PreKeyBundle?,
        plaintext: String,
    ): SignalResult<ByteArray> = withContext(Dispatchers.IO) { synchronized(stores) {
        try {
            // An existing session always wins over a supplied bundle, so a stale session is reused
            // until replaceTrustedIdentity deletes it. With no bundle and no session, encrypt ends
            // in NoSessionException.
            if (bundle != null && !stores.sessions.containsSession(address)) {
                SessionBuilder(stores, address).process(bundle)
            }
            val cipher = SessionCipher(stores, address)
            // Both ends must use UTF-8, because decrypt and decryptPreKey decode with the same
            // charset.
            val message = cipher.encrypt(plaintext.toByteArray(Charsets.UTF_8))
            // After a session is built from a bundle, libsignal emits a PreKeySignalMessage until
            // the peer answers. The bytes may be either form, and the receiver's decryptAuto
            // accepts both.
            SignalResult.Success(message.serialize())
        } catch (e: UntrustedIdentityException) {
            // Only the address name is reported; the device id is not included.
            SignalResult.UntrustedIdentity(address.name)
        } catch (e: NoSessionException) {
            SignalResult.Undecryptable("no_session")
        } catch (e: InvalidKeyException) {
            SignalResult.TransportError(e)
        } catch (e: InvalidKeyIdException) {
            SignalResult.TransportError(e)
        }
    } }

    /**
     * Decrypt a serialized [SignalMessage].
     *
     * A corrupted or invalid message yields [SignalResult.Undecryptable].
     */
    suspend fun decrypt(
        address: SignalProtocolAddress,
        bytes: ByteArray,
    ): SignalResult<String> = withContext(Dispatchers.IO) { synchronized(stores) {
        try {
            // Parsing happens before any session lookup. Prekey bytes therefore fail here with
            // invalid_message, which is what lets decryptAuto fall back.
            val message = SignalMessage(bytes)
            val cipher = SessionCipher(stores, address)
            val plain = cipher.decrypt(message)
            SignalResult.Success(String(plain, Charsets.UTF_8))
        } catch (e: NoSessionException) {
            SignalResult.Undecryptable("no_session")
        } catch (e: InvalidMessageException) {
            SignalResult.Undecryptable("invalid_message")
        } catch (e: DuplicateMessageException) {
            SignalResult.Undecryptable("duplicate")
        } catch (e: LegacyMessageException) {
            SignalResult.Undecryptable("legacy_version")
        } catch (e: UntrustedIdentityException) {
            SignalResult.UntrustedIdentity(address.name)
        }
    } }

    /**
     * Decrypt a serialized [PreKeySignalMessage] — the session initiation message.
     *
     * libsignal processes it internally to establish the session, then decrypts.
     */
    suspend fun decryptPreKey(
        address: SignalProtocolAddress,
        bytes: ByteArray,
    ): SignalResult<String> = withContext(Dispatchers.IO) { synchronized(stores) {
        try {
            val message = PreKeySignalMessage(bytes)
            val cipher = SessionCipher(stores, address)
            val plain = cipher.decrypt(message)
            SignalResult.Success(String(plain, Charsets.UTF_8))
        } catch (e: InvalidMessageException) {
            SignalResult.Undecryptable("invalid_prekey_message")
        } catch (e: InvalidKeyIdException) {
            // The referenced prekey is not in the store.
            SignalResult.Undecryptable("missing_prekey")
        } catch (e: InvalidKeyException) {
            SignalResult.Undecryptable("invalid_key")
        } catch (e: UntrustedIdentityException) {
            SignalResult.UntrustedIdentity(address.name)
        } catch (e: DuplicateMessageException) {
            SignalResult.Undecryptable("duplicate")
        } catch (e: LegacyMessageException) {
            SignalResult.Undecryptable("legacy_version")
        }
    } }

    /**
     * Unified decrypter.
     *
     * 1. Empty input yields `Undecryptable("empty")`.
     * 2. Otherwise the bytes are decrypted as a [SignalMessage].
     * 3. If that fails with "invalid_message" or "no_session", the bytes are retried
     *    as a [PreKeySignalMessage] via [decryptPreKey]; any other result is returned
     *    as is.
     */
    suspend fun decryptAuto(
        address: SignalProtocolAddress,
        bytes: ByteArray,
    ): SignalResult<String> = withContext(Dispatchers.IO) {
        if (bytes.isEmpty()) return@withContext SignalResult.Undecryptable("empty")
        // decrypt already hops to Dispatchers.IO itself, so this nested switch adds no new thread.
        // It returns only Success, Undecryptable or UntrustedIdentity.
        val asSignal = decrypt(address, bytes)
        if (asSignal is SignalResult.Success) return@withContext asSignal

        // Only these two reasons fall back to the prekey path. Duplicate, legacy_version and
        // untrusted identity results are returned unchanged and are never retried.
        if (asSignal is SignalResult.Undecryptable) {
            // A prekey message does not parse as a plain SignalMessage, and without a
            // session there is nothing to decrypt against: retry as a prekey message.
            if (asSignal.reason == "invalid_message" || asSignal.reason == "no_session") {
                return@withContext decryptPreKey(address, bytes)
            }
        }
        asSignal
    }

    /**
     * Decrypt then parse a [ControlMessage] out of the plaintext payload. Returns
     * one of:
     * - [DecryptedPayload.Control] — the payload parsed as a control message.
     * - [DecryptedPayload.Chat] — the payload was plain chat text.
     * - [DecryptedPayload.Failure] — decryption failed; the reason is kept.
     */
    suspend fun decryptAutoTyped(
        address: SignalProtocolAddress,
        bytes: ByteArray,
    ): DecryptedPayload = when (val res = decryptAuto(address, bytes)) {
        is SignalResult.Success -> {
            // Any plaintext that parseOrNull accepts is delivered as Control. Only a null result
            // makes it chat text.
            val parsed = ControlMessage.parseOrNull(res.value)
            if (parsed != null) DecryptedPayload.Control(parsed)
            else DecryptedPayload.Chat(res.value)
        }
        is SignalResult.Undecryptable -> DecryptedPayload.Failure(res.reason)
        is SignalResult.UntrustedIdentity -> DecryptedPayload.Failure("untrusted_identity")
        is SignalResult.TransportError -> DecryptedPayload.Failure("transport_error")
        is SignalResult.NoBundle -> DecryptedPayload.Failure("no_bundle")
    }

    /**
     * Encrypt a typed [ControlMessage]. It is JSON-serialized and sent through
     * [encrypt] like chat text; the recipient's [decryptAutoTyped] classifies it.
     */
    suspend fun encryptControl(
        address: SignalProtocolAddress,
        bundle: PreKeyBundle?,
        message: ControlMessage,
    ): SignalResult<ByteArray> {
        // encodeDefaults writes fields that still hold their default values, so every field
        // appears in the JSON.
        val json = Json { encodeDefaults = true }
        // Because this when produces a value, every ControlMessage subtype needs its own branch
        // here.
        val text = when (message) {
            is ControlMessage.AcceptReceipt ->
                json.encodeToString(ControlMessage.AcceptReceipt.serializer(), message)
        }
        return encrypt(address, bundle, text)
    }

    /**
     * Typed outcome of [decryptAutoTyped]. The failure branch keeps the reason.
     */
    sealed class DecryptedPayload {
        data class Chat(val text: String) : DecryptedPayload()
        data class Control(val message: ControlMessage) : DecryptedPayload()
        data class Failure(val reason: String) : DecryptedPayload()
    }

    /**
     * Forget the trusted identity for [remotePubKey] and delete its sessions.
     */
    suspend fun replaceTrustedIdentity(remotePubKey: String) {
        withContext(Dispatchers.IO) { synchronized(stores) {
            // Both steps run in one IO block. With the sessions gone, the containsSession check in
            // encrypt fails, so the next call with a bundle builds a new session.
            stores.identities.clearIdentity(remotePubKey)
            // Drop the existing sessions so the next encrypt rebuilds from a bundle.
            stores.sessions.deleteAllFor(remotePubKey)
        } }
    }
}
