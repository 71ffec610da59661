/*
 * Builds and checks signatures over a device list record. sigInput turns the owner's public key,
 * the version, the timestamp and the devices into one canonical byte string. sign signs those
 * bytes with an IdentityKey and wraps the result in a DeviceListRecordWire, and verify rebuilds
 * the same bytes from a received record and checks the signature. Both sides must produce
 * identical sigInput bytes, so any change to its layout breaks verification of records signed
 * earlier.
 */
package com.jalrivan.app.crypto

import com.jalrivan.app.protocol.DeviceEntryWire
import com.jalrivan.app.protocol.DeviceListRecordWire
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.text.Charsets

object DeviceListCodec {

    fun sigInput(pubkeyB64: String, devices: List<DeviceEntryWire>, version: Long, tsMs: Long): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("jalrivan/device-list/v1".toByteArray(Charsets.UTF_8))
        out.write(IdentityKey.decodePublicKey(pubkeyB64))
        out.write(be64(version))
        out.write(be64(tsMs))
        // Sorting by deviceId makes the bytes independent of list order; sortedBy is stable, so
        // duplicate IDs keep their input order.
        val sorted = devices.sortedBy { it.deviceId }
        out.write(be32(sorted.size))
        for (d in sorted) {
            val idBytes = d.deviceId.toByteArray(Charsets.UTF_8)
            out.write(be32(idBytes.size))
            out.write(idBytes)
            out.write(be64(d.addedAtMs))
            // A null label and an empty label encode the same way, as a zero length with no bytes.
            val labelBytes = (d.label ?: "").toByteArray(Charsets.UTF_8)
            out.write(be32(labelBytes.size))
            out.write(labelBytes)
        }
        return out.toByteArray()
    }

    fun sign(
        key: IdentityKey,
        pubkeyB64: String,
        devices: List<DeviceEntryWire>,
        version: Long,
        tsMs: Long,
    ): DeviceListRecordWire {
        val mi = sigInput(pubkeyB64, devices, version, tsMs)
        val sig = Base64.getEncoder().encodeToString(key.sign(mi))
        return DeviceListRecordWire(pubkeyB64, devices, version, tsMs, sig)
    }

    fun verify(r: DeviceListRecordWire): Boolean {
        val edPub: ByteArray
        val sig: ByteArray
        try {
            edPub = IdentityKey.decodePublicKey(r.pubkey)
            sig = Base64.getDecoder().decode(r.sigB64)
        } catch (_: Exception) {
            return false
        }
        val mi = sigInput(r.pubkey, r.devices, r.version, r.tsMs)
        return IdentityKey.verify(edPub, mi, sig)
    }

    private fun be32(v: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(v).array()
    private fun be64(v: Long): ByteArray = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(v).array()
}
