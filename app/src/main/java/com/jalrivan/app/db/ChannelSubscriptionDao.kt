/*
 * Declares blocking Room operations on the channel_subscriptions table, each keyed by channelId
 * except listAll.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChannelSubscriptionDao {
    /**
     * REPLACE means saving an existing channelId overwrites the stored row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) fun upsert(s: ChannelSubscriptionEntity)
    @Query("SELECT * FROM channel_subscriptions WHERE channelId = :id") fun get(id: String): ChannelSubscriptionEntity?
    @Query("SELECT * FROM channel_subscriptions") fun listAll(): List<ChannelSubscriptionEntity>
    @Query("DELETE FROM channel_subscriptions WHERE channelId = :id") fun delete(id: String)
}
