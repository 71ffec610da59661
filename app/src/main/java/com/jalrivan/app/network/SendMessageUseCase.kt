package com.jalrivan.app.network

import com.jalrivan.app.invite.InviteManager
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.pow.HashcashSolver
import com.jalrivan.app.protocol.AcceptReceiptWire
import com.jalrivan.app.protocol.Envelope
import com.jalrivan.app.protocol.PowTokenWire
import com.jalrivan.app.protocol.QrInviteTokenWire
import com.jalrivan.app.protocol.SendMessageWire
import com.jalrivan.app.receipts.AcceptReceiptStore
import com.jalrivan.app.signal.SignalResult
import com.jalrivan.app.signal.SignalSessionManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.signal.libsignal.protocol.SignalProtocolAddress

/**
 * Shapes a send_message frame.
 *
 * This use case packages the encrypted payload together with an
 * authorization token. If a claim is queued in [InviteManager] for this
 * recipient, it is embedded so the first message rides the path of
 * least resistance.
 *
 * If the caller scanned a QR code, [attachScannedQr] stashes the QR
 * wire so the next send to that owner carries it.
 */
class SendMessageUseCase(
    private val identity: Identity,
    private val relay: RelayConnection,
    private val signalSessionManager: SignalSessionManager,
    private val receiptStore: AcceptReceiptStore,
    private val inviteManager: com.jalrivan.app.invite.InviteManager,
) {
    /** Observable state so the UI can show a "solving…" indicator. */
    sealed class Progress {
        object Idle : Progress()
        data class Solving(val difficulty: Int) : Progress()
        object Sending : Progress()
        data class Failed(val reason: String) : Progress()
    }

    private val _progress = MutableStateFlow<Progress>(Progress.Idle)
    val progress: StateFlow<Progress> = _progress

    /**
     * Per-recipient pending QR scan. Populated by [attachScannedQr]
     * and consumed by the next send to that recipient.
     */
    private val pendingQr = ConcurrentHashMap<String, QrInviteTokenWire>()

    /** Stash a QR scan record to be attached to the next send to [ownerPub]. */
    fun attachScannedQr(ownerPub: String, token: QrInviteTokenWire) {
        // A later scan for the same owner replaces the earlier one. The key must match the
        // recipient's identityPubKey for send to find it.
        pendingQr[ownerPub] = token
    }

    /**
     * Send [plaintext] to [to]. Encryption goes through
     * [SignalSessionManager].
     *
     * @return [Result] success when the relay accepted the frame, failure
     *         with [Throwable] describing the reason otherwise.
     */
    suspend fun send(to: Contact, plaintext: String): Result<Unit> {
        // Clears any Failed left over from an earlier send before this one starts.
        _progress.value = Progress.Idle
        val ownerPub = identity.identityKey.encodedPublicKey()
        val recipientPub = to.identityPubKey
        val recipientEncodedBytes = recipientPub
        val recipientPublicKey =
            org.signal.libsignal.protocol.SignalProtocolAddress(recipientPub, 1)

        val encrypted = signalSessionManager.encrypt(recipientPublicKey, null, plaintext)
        if (encrypted !is SignalResult.Success<ByteArray>) {
            _progress.value = Progress.Failed("encrypt_failed")
            return Result.failure(IllegalStateException("encrypt failed: $encrypted"))
        }
        val ciphertextBlob = encrypted.value
        // A fresh id on every call, so retrying the same plaintext yields a different msg_id.
        val msgId = UUID.randomUUID().toString()
        // Whole seconds, truncated: 12_345_678 ms becomes 12_345.
        val nowSec = System.currentTimeMillis() / 1000L
        val envelope = Envelope(id = msgId, toPubKey = recipientEncodedBytes, fromPubKey = ownerPub, encPayload = ciphertextBlob, timestamp = nowSec)

        // Pick the authorization token. Priority order:
        //   1. Received AcceptReceipt stored for this recipient — use
        //      the receipt.
        //   2. A pending claim in InviteManager for this recipient — use
        //      claim token so the first message rides the fast path.
        //   3. Pending QR scan for this recipient — use qr token.
        //   4. Otherwise mine a PoW via HashcashSolver (difficulty 18).
        val storedReceipt = receiptStore.loadReceived(recipientPub, ownerPub)
        val claim = inviteManager.takePending(recipientPub)
        // remove() runs only when no receipt or claim is used, so a stashed QR token stays for a
        // later send otherwise.
        val qr = if (storedReceipt == null && claim == null) pendingQr.remove(recipientPub) else null

        val wire: SendMessageWire =
            when {
                storedReceipt != null -> {
                    val acceptWire = AcceptReceiptWire(
                        receiverPub = storedReceipt.receiver_pub,
                        senderPub = storedReceipt.sender_pub,
                        issuedAt = storedReceipt.issued_at,
                        signature = storedReceipt.signature,
                    )
                    SendMessageWire(envelope = envelope, acceptReceipt = acceptWire)
                }
                claim != null ->
                    SendMessageWire(envelope = envelope, inviteClaim = claim)
                qr != null ->
                    SendMessageWire(envelope = envelope, qrInvite = qr)
                else -> {
                    // Solving is set only on the proof-of-work path, so the indicator shows only
                    // while mining.
                    _progress.value = Progress.Solving(18)
                    val pow = HashcashSolver.solve(ownerPub, recipientPub, 18)
                    // The token carries the solver's own ts, not the envelope's nowSec.
                    val powWire = PowTokenWire(sender_pub = ownerPub, recipient_pub = recipientPub, ts = pow.ts, nonce = pow.nonce)
                    SendMessageWire(envelope = envelope, powToken = powWire)
                }
            }

        _progress.value = Progress.Sending
        val ok = relay.sendSendMessage(wire)
        if (!ok && qr != null) pendingQr.putIfAbsent(recipientPub, qr)
        // Reset to Idle whether or not the relay accepted the frame. A relay failure shows up only
        // in the returned Result, never as Progress.Failed.
        _progress.value = Progress.Idle
        return if (ok) Result.success(Unit) else Result.failure(IllegalStateException("relay_send_failed"))
    }
}
