/*
 * Hands plaintext to the group relay's per-peer device send and returns its result.
 */
package com.jalrivan.app

suspend fun distributeSkdm(groupRelay: GroupRelayFromConnection, peerPubKey: String, plaintext: ByteArray) = groupRelay.sendToPeerDevices(peerPubKey, plaintext)
