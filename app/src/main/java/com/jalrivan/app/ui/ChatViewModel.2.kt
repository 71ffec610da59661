package com.jalrivan.app.ui

import org.signal.libsignal.protocol.state.PreKeyBundle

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
        preKeyRecord?.id ?: 0,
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
