/*
 * One Room database holds the messages, the Signal protocol stores, the call log, groups, channels
 * and receipt tables, with a DAO accessor for each. getInstance builds it once per process from
 * the application context. Callers then share that instance and reach every table through its
 * accessors.
 */
package com.jalrivan.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.jalrivan.app.receipts.AcceptReceiptDao
import com.jalrivan.app.receipts.AcceptReceiptEntity
import com.jalrivan.app.receipts.RevocationDao
import com.jalrivan.app.receipts.RevocationEntity

/**
 * Raising version needs a registered migration from the previous one. Without it,
 * fallbackToDestructiveMigration below wipes the file.
 */
@Database(
    entities = [
        MessageEntity::class, SignalSessionEntity::class,
        SignalIdentityEntity::class, SignalPreKeyEntity::class,
        SignalSignedPreKeyEntity::class, SignalLocalEntity::class,
        SignalKyberPreKeyEntity::class,
        CallLogEntity::class,
        GroupEntity::class, GroupMemberEntity::class,
        GroupSenderKeyEntity::class, GroupMessageEntity::class,
        ChannelEntity::class, ChannelPostEntity::class,
        ChannelAdminEntity::class, ChannelCommentEntity::class,
        ChannelSubscriptionEntity::class,
        AcceptReceiptEntity::class, RevocationEntity::class,
    ],
    version = 12,
    exportSchema = false,
)
abstract class MessageDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun signalSessionDao(): SignalSessionDao
    abstract fun signalIdentityDao(): SignalIdentityDao
    abstract fun signalPreKeyDao(): SignalPreKeyDao
    abstract fun signalSignedPreKeyDao(): SignalSignedPreKeyDao
    abstract fun signalLocalDao(): SignalLocalDao
    abstract fun signalKyberPreKeyDao(): SignalKyberPreKeyDao
    abstract fun callLogDao(): CallLogDao
    abstract fun groupDao(): GroupDao
    abstract fun groupMemberDao(): GroupMemberDao
    abstract fun groupSenderKeyDao(): GroupSenderKeyDao
    abstract fun groupMessageDao(): GroupMessageDao
    abstract fun channelDao(): ChannelDao
    abstract fun channelPostDao(): ChannelPostDao
    abstract fun channelAdminDao(): ChannelAdminDao
    abstract fun channelCommentDao(): ChannelCommentDao
    abstract fun channelSubscriptionDao(): ChannelSubscriptionDao
    abstract fun acceptReceiptDao(): AcceptReceiptDao
    abstract fun revocationDao(): RevocationDao

    companion object {
        @Volatile
        private var INSTANCE: MessageDatabase? = null

        /**
         * Double-checked locking. The volatile read skips the lock once the database is built. The
         * second null check inside synchronized stops two racing threads from each building one.
         */
        fun getInstance(context: Context): MessageDatabase =
            INSTANCE ?: synchronized(this) {
                // A version 9 file runs 9→10, 10→11 and 11→12 in order. A version with no
                // registered path to 12 is dropped and recreated empty, which loses messages and
                // Signal keys alike.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MessageDatabase::class.java,
                    "jalrivan_messages.db"
                ).addMigrations(
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                )
                    .fallbackToDestructiveMigration()
                    .build().also { INSTANCE = it }
            }
    }
}
