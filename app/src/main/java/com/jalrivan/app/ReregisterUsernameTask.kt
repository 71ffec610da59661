/*
 * Builds a signed user record for a fixed username and sends it over the given relay, solving a
 * fresh hashcash proof of work on each call. Any failure, including the send, is logged and
 * swallowed, so callers see no error.
 */
package com.jalrivan.app

import android.util.Log
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.pow.HashcashSolver
import com.jalrivan.app.protocol.UserRecord
import java.util.Base64
import kotlin.text.Charsets

internal class ReregisterUsernameTask(
    private val identity: Identity,
    private val username: String,
    private val relay: RelayConnection,
) {
    suspend fun reregister() =
        try {
            // The same seconds value goes into the puzzle input, the signed string and the record.
            val ts = System.currentTimeMillis() / 1000
            val signalPub = identity.signalIdentity.encodedIdentityPub
            val identityPub = identity.identityKey.encodedPublicKey()

            val solveInput = "$username|$identityPub|$ts".toByteArray(Charsets.UTF_8)
            // Difficulty 22 also appears in the signed string and in pow_difficulty, so all three
            // must change together.
            val nonceBytes = HashcashSolver.solveBytes(solveInput, 22)
            val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes)

            // The signed string joins its fields with '|' in this order and covers the solved
            // nonce.
            val signingInput =
                "$username|$identityPub|$signalPub|$ts|22|$nonce"
                    .toByteArray(Charsets.UTF_8)
            val signature = identity.identityKey.sign(signingInput)
            // The nonce is URL-safe Base64 without padding, whereas the signature uses standard
            // padded Base64.
            val record =
                UserRecord(
                    username = username,
                    pubkey = identityPub,
                    x25519_pub = signalPub,
                    home_nodes = emptyList(),
                    ts = ts,
                    pow_difficulty = 22,
                    pow_nonce = nonce,
                    sig = Base64.getEncoder().encodeToString(signature),
                )
            Log.w("AppContainer", "re-registering username @$username on connect (fresh PoW)")
            relay.sendRegisterUser(record)
        } catch (e: Throwable) {
            Log.w("AppContainer", "reregisterUsername failed: ${e.message}")
        }
}
