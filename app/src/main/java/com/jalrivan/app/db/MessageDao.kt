/*
 * Room queries over the messages table for one-to-one chats between the local and a remote public
 * key. The conversation list and the requests inbox each keep the newest row per counterpart by
 * joining a grouped MAX subquery back to the table. isRequest decides which view a row shows in,
 * and markFromSenderAsChat or deleteRequestsFrom move rows out of the inbox. Flow queries re-emit
 * on table changes, and the non-suspend calls block the caller.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /** Recent conversations, one newest row per peer, requests excluded. */
    @Query("""
        SELECT m1.* FROM messages m1
        INNER JOIN (
            SELECT CASE WHEN isSentByMe = 1 THEN toPubKey ELSE fromPubKey END AS peer,
                   MAX(timestamp) AS max_ts
            FROM messages
            WHERE (toPubKey = :myPubKey OR fromPubKey = :myPubKey)
              AND isRequest = 0
            GROUP BY peer
        ) m2 ON (
            CASE WHEN m1.isSentByMe = 1 THEN m1.toPubKey ELSE m1.fromPubKey END = m2.peer
            AND m1.timestamp = m2.max_ts
        )
        WHERE (m1.toPubKey = :myPubKey OR m1.fromPubKey = :myPubKey)
          AND m1.isRequest = 0
        ORDER BY m1.timestamp DESC
    """)
    fun getRecentConversations(myPubKey: String): Flow<List<MessageEntity>>

    /** Number of rows in the conversation between the two keys. */
    @Query("""
        SELECT COUNT(*) FROM messages
        WHERE (fromPubKey = :myPubKey AND toPubKey = :theirPubKey)
           OR (fromPubKey = :theirPubKey AND toPubKey = :myPubKey)
    """)
    /**
     * Counts both directions, request rows included.
     */
    fun countConversation(myPubKey: String, theirPubKey: String): Flow<Int>

    /** Distinct requests-inbox senders. */
    @Query("""
        SELECT COUNT(DISTINCT fromPubKey) FROM messages
        WHERE isRequest = 1 AND fromPubKey != :myPub AND toPubKey = :myPub
    """)
    fun countRequestSenders(myPub: String): Flow<Int>

    @Query("""
        SELECT * FROM messages
        WHERE (fromPubKey = :myPubKey AND toPubKey = :theirPubKey)
           OR (fromPubKey = :theirPubKey AND toPubKey = :myPubKey)
        ORDER BY timestamp ASC
    """)
    /**
     * Oldest first. Rows with equal timestamps have no defined order here, unlike
     * getConversationWindow.
     */
    fun getConversation(myPubKey: String, theirPubKey: String): Flow<List<MessageEntity>>

    /** One-shot snapshot of a conversation. */
    @Query("""
        SELECT * FROM messages
        WHERE (fromPubKey = :myPubKey AND toPubKey = :theirPubKey)
           OR (fromPubKey = :theirPubKey AND toPubKey = :myPubKey)
    """)
    suspend fun findConversationOnce(myPubKey: String, theirPubKey: String): List<MessageEntity>

    /**
     * A row with an existing id is replaced whole, so its status and every other field take the
     * new row's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity)

    /** One-shot snapshot of every row. */
    @Query("SELECT * FROM messages")
    fun findAll(): List<MessageEntity>

    /** Bulk variant of [insert]. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(rows: List<MessageEntity>)

    @Query("DELETE FROM messages")
    fun deleteAll()

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM messages WHERE fromPubKey = :peer OR toPubKey = :peer")
    suspend fun deleteAllWith(peer: String)

    @Query("DELETE FROM messages WHERE isRequest = 1 AND fromPubKey = :senderPubKey AND toPubKey = :myPubKey")
    suspend fun deleteRequestsFrom(senderPubKey: String, myPubKey: String)

    @Query("""
        UPDATE messages SET isRequest = 0
        WHERE isRequest = 1 AND fromPubKey = :senderPubKey AND toPubKey = :myPubKey
    """)
    /**
     * The sender's request rows become chat rows. They then show in getRecentConversations and
     * leave observeRequests and countRequestSenders.
     */
    suspend fun markFromSenderAsChat(senderPubKey: String, myPubKey: String)

    /** Requests-inbox feed, newest row per sender, newest first. */
    @Query("""
        SELECT m1.* FROM messages m1
        INNER JOIN (
            SELECT fromPubKey, MAX(receivedAt) AS max_ts FROM messages
            WHERE isRequest = 1 AND fromPubKey != :myPub AND toPubKey = :myPub
            GROUP BY fromPubKey
        ) m2 ON m1.fromPubKey = m2.fromPubKey AND m1.receivedAt = m2.max_ts
        WHERE m1.isRequest = 1 AND m1.toPubKey = :myPub
        ORDER BY m1.receivedAt DESC
    """)
    /**
     * The subquery excludes my own key as sender, so the join drops self-sent rows. Ties on the
     * max receivedAt return every tied row.
     */
    fun observeRequests(myPub: String): Flow<List<MessageEntity>>

    /**
     * Writes with no check. applyMessageStatus reads through findById and calls this only when
     * nextStatus changes the value.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun setStatus(id: String, status: String)

    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): MessageEntity?

    /** Newest [limit] rows of a conversation, newest first. */
    @Query("""
        SELECT * FROM messages
        WHERE (fromPubKey = :myPubKey AND toPubKey = :theirPubKey)
           OR (fromPubKey = :theirPubKey AND toPubKey = :myPubKey)
        ORDER BY timestamp DESC, id DESC LIMIT :limit
    """)
    /**
     * id DESC keeps the cut stable when timestamps tie. With 200 rows and limit 50, the latest 50
     * come back. A limit of 0 returns none.
     */
    fun getConversationWindow(myPubKey: String, theirPubKey: String, limit: Int): Flow<List<MessageEntity>>

    /** Latest incoming timestamp per peer, requests included. */
    @Query("""
        SELECT peer, MAX(timestamp) AS receivedAt FROM (
            SELECT fromPubKey AS peer, timestamp FROM messages
            WHERE isSentByMe = 0 AND toPubKey = :myPubKey
        ) GROUP BY peer
    """)
    /**
     * Only rows addressed to me and not sent by me are counted. The receivedAt alias carries
     * MAX(timestamp), which Room maps into IncomingStamp by name.
     */
    fun incomingStamps(myPubKey: String): Flow<List<IncomingStamp>>
}
