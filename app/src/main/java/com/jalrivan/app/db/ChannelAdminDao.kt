/*
 * Declares blocking Room access to channel_admins: a replacing insert of one admin row, and
 * listing or deleting every row that shares a channelId.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChannelAdminDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(a: ChannelAdminEntity)

    @Query("SELECT * FROM channel_admins WHERE channelId = :id")
    fun listByChannel(id: String): List<ChannelAdminEntity>

    @Query("DELETE FROM channel_admins WHERE channelId = :id")
    fun deleteByChannel(id: String)
}
