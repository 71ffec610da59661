package com.jalrivan.app.signal.stores

import java.util.UUID
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.groups.state.SenderKeyStore

/**
 * No-op [SenderKeyStore]: groups use the app's own SenderKeyManager, not libsignal sender keys, so
 * nothing is kept and nothing is found.
 */
class StubSenderKeyStore : SenderKeyStore {

    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) = Unit

    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? = null
}
