package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupSenderKeyDao {

    /**
     * The key is (groupId, senderPubKey, senderDeviceId, keyId), so a new keyId gets its own row
     * and the device's older keys stay readable.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: GroupSenderKeyEntity)

    /**
     * Returns null when this device has no row with this keyId.
     */
    @Query("SELECT * FROM group_sender_keys WHERE groupId = :groupId AND senderPubKey = :senderPubKey AND senderDeviceId = :senderDeviceId AND keyId = :keyId LIMIT 1")
    suspend fun get(
        groupId: String,
        senderPubKey: String,
        senderDeviceId: String,
        keyId: Int,
    ): GroupSenderKeyEntity?

    // The highest-keyId sender key for our own identity on the given device
    // that still holds its signing private key.
    @Query("SELECT * FROM group_sender_keys WHERE groupId = :groupId AND senderPubKey = :ownPub AND senderDeviceId = :senderDeviceId AND signaturePrivKeyB64 IS NOT NULL ORDER BY keyId DESC LIMIT 1")
    suspend fun latestOwn(
        groupId: String,
        ownPub: String,
        senderDeviceId: String,
    ): GroupSenderKeyEntity?
}
