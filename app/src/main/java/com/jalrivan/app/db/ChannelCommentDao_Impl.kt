/*
 * Implements ChannelCommentDao on a RoomDatabase over the channel_comments table: it writes whole
 * comment rows, reads one by commentId, lists or observes the comments of one channel and parent
 * post oldest first, and deletes all comments of a channel. Writes share a single insert adapter
 * built in init, whose statement replaces any row whose key conflicts with the new one. Each read
 * prepares a statement, binds its arguments, looks up the eleven column indexes by name, maps rows
 * into ChannelCommentEntity, and closes the statement in finally. One-shot calls run synchronously
 * through performBlocking, while observeByPost returns a Flow that re-runs its query whenever
 * channel_comments changes, so upsert and deleteByChannel both make it emit again.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(
    names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"],
)
/**
 * Takes the database it will run against at construction, and never replaces it afterwards.
 */
public class ChannelCommentDao_Impl(
    __db: RoomDatabase,
) : ChannelCommentDao {
    /**
     * The database that every query and write in this class goes through, assigned once in init.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every upsert call instead of being rebuilt per insert.
     */
    private val __insertAdapterOfChannelCommentEntity: EntityInsertAdapter<ChannelCommentEntity>
    init {
        this.__db = __db
        // INSERT OR REPLACE makes a key conflict delete the old row and insert the new one. The
        // stored row is then exactly the new entity, with no merging of old column values.
        this.__insertAdapterOfChannelCommentEntity = object : EntityInsertAdapter<ChannelCommentEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `channel_comments` (`commentId`,`channelId`,`parentPostId`,`version`,`authorPubKey`,`text`,`createdAtMs`,`editedAtMs`,`deleted`,`signedByPubKey`,`rawJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

            // Binding positions 1 to 11 must follow the column list in createQuery. If one side is
            // reordered without the other, values are written into the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: ChannelCommentEntity) {
                statement.bindText(1, entity.commentId)
                statement.bindText(2, entity.channelId)
                statement.bindText(3, entity.parentPostId)
                statement.bindLong(4, entity.version)
                statement.bindText(5, entity.authorPubKey)
                statement.bindText(6, entity.text)
                statement.bindLong(7, entity.createdAtMs)
                // A null editedAtMs is stored as SQL NULL rather than 0, so the readers below can
                // return it as null again.
                val _tmpEditedAtMs: Long? = entity.editedAtMs
                if (_tmpEditedAtMs == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpEditedAtMs)
                }
                // The Boolean is stored as an integer: true becomes 1 and false becomes 0.
                val _tmp: Int = if (entity.deleted) 1 else 0
                statement.bindLong(9, _tmp.toLong())
                statement.bindText(10, entity.signedByPubKey)
                statement.bindText(11, entity.rawJson)
            }
        }
    }

    /**
     * Runs the adapter insert on a writable connection (read-only false) inside a transaction
     * (true), and blocks the calling thread until it finishes.
     */
    public override fun upsert(c: ChannelCommentEntity): Unit {
        performBlocking(this.__db, false, true) { _connection ->
            __insertAdapterOfChannelCommentEntity.insert(_connection, c)
        }
    }

    /**
     * Returns the row whose commentId equals id, or null when none matches. Only the first result
     * row is read, so any further matches are ignored.
     */
    public override fun get(id: String): ChannelCommentEntity? {
        val _sql: String = "SELECT * FROM channel_comments WHERE commentId = ?"
        // Runs on a read-only connection outside a transaction, and blocks until the mapped result
        // is returned.
        return performBlocking(this.__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                // Column positions are resolved by name from the statement's result columns, not
                // assumed from the table order. A missing column throws here before any row is
                // read.
                val _columnIndexOfCommentId: Int = getColumnIndexOrThrow(_stmt, "commentId")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                val _columnIndexOfParentPostId: Int = getColumnIndexOrThrow(_stmt, "parentPostId")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfAuthorPubKey: Int = getColumnIndexOrThrow(_stmt, "authorPubKey")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
                val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfSignedByPubKey: Int = getColumnIndexOrThrow(_stmt, "signedByPubKey")
                val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
                val _result: ChannelCommentEntity?
                if (_stmt.step()) {
                    val _tmpCommentId: String
                    _tmpCommentId = _stmt.getText(_columnIndexOfCommentId)
                    val _tmpChannelId: String
                    _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    val _tmpParentPostId: String
                    _tmpParentPostId = _stmt.getText(_columnIndexOfParentPostId)
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpAuthorPubKey: String
                    _tmpAuthorPubKey = _stmt.getText(_columnIndexOfAuthorPubKey)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpEditedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
                        _tmpEditedAtMs = null
                    } else {
                        _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
                    }
                    val _tmpDeleted: Boolean
                    val _tmp: Int
                    // Any nonzero stored value maps to true. For example, 1 gives true and 0 gives
                    // false.
                    _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
                    _tmpDeleted = _tmp != 0
                    val _tmpSignedByPubKey: String
                    _tmpSignedByPubKey = _stmt.getText(_columnIndexOfSignedByPubKey)
                    val _tmpRawJson: String
                    _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
                    // Arguments are positional, so their order must match the ChannelCommentEntity
                    // constructor.
                    _result = ChannelCommentEntity(_tmpCommentId,_tmpChannelId,_tmpParentPostId,_tmpVersion,_tmpAuthorPubKey,_tmpText,_tmpCreatedAtMs,_tmpEditedAtMs,_tmpDeleted,_tmpSignedByPubKey,_tmpRawJson)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or a read
                // throws.
                _stmt.close()
            }
        }
    }

    /**
     * Returns the comments whose channelId equals ch and whose parentPostId equals p, ordered by
     * createdAtMs ascending, or an empty list when none match. The query sets no order among rows
     * with equal createdAtMs.
     */
    public override fun listByPost(ch: String, p: String): List<ChannelCommentEntity> {
        val _sql: String = "SELECT * FROM channel_comments WHERE channelId = ? AND parentPostId = ? ORDER BY createdAtMs ASC"
        return performBlocking(this.__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, ch)
                // The second placeholder is parentPostId, so p must be bound at index 2. Swapping
                // ch and p would match nothing, or match the wrong rows.
                _argIndex = 2
                _stmt.bindText(_argIndex, p)
                val _columnIndexOfCommentId: Int = getColumnIndexOrThrow(_stmt, "commentId")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                val _columnIndexOfParentPostId: Int = getColumnIndexOrThrow(_stmt, "parentPostId")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfAuthorPubKey: Int = getColumnIndexOrThrow(_stmt, "authorPubKey")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
                val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfSignedByPubKey: Int = getColumnIndexOrThrow(_stmt, "signedByPubKey")
                val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
                val _result: MutableList<ChannelCommentEntity> = mutableListOf()
                // Each step moves to the next row until it returns false, and each row becomes one
                // new entity appended in query order.
                while (_stmt.step()) {
                    val _item: ChannelCommentEntity
                    val _tmpCommentId: String
                    _tmpCommentId = _stmt.getText(_columnIndexOfCommentId)
                    val _tmpChannelId: String
                    _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    val _tmpParentPostId: String
                    _tmpParentPostId = _stmt.getText(_columnIndexOfParentPostId)
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpAuthorPubKey: String
                    _tmpAuthorPubKey = _stmt.getText(_columnIndexOfAuthorPubKey)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpEditedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
                        _tmpEditedAtMs = null
                    } else {
                        _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
                    }
                    val _tmpDeleted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
                    _tmpDeleted = _tmp != 0
                    val _tmpSignedByPubKey: String
                    _tmpSignedByPubKey = _stmt.getText(_columnIndexOfSignedByPubKey)
                    val _tmpRawJson: String
                    _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
                    _item = ChannelCommentEntity(_tmpCommentId,_tmpChannelId,_tmpParentPostId,_tmpVersion,_tmpAuthorPubKey,_tmpText,_tmpCreatedAtMs,_tmpEditedAtMs,_tmpDeleted,_tmpSignedByPubKey,_tmpRawJson)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same query and mapping as listByPost, but delivered as a Flow. Each emission is a fresh full
     * list taken from a new run of the query.
     */
    public override fun observeByPost(ch: String, p: String): Flow<List<ChannelCommentEntity>> {
        val _sql: String = "SELECT * FROM channel_comments WHERE channelId = ? AND parentPostId = ? ORDER BY createdAtMs ASC"
        // The first argument false means the query runs outside a transaction. The Flow is tied to
        // channel_comments, so any write to that table re-runs the query, even a write to another
        // channel or post, and emits the full list again.
        return createFlow(this.__db, false, arrayOf("channel_comments")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The statement is prepared and closed within each run of this block, so every re-run
            // gets its own statement.
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, ch)
                _argIndex = 2
                _stmt.bindText(_argIndex, p)
                val _columnIndexOfCommentId: Int = getColumnIndexOrThrow(_stmt, "commentId")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                val _columnIndexOfParentPostId: Int = getColumnIndexOrThrow(_stmt, "parentPostId")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfAuthorPubKey: Int = getColumnIndexOrThrow(_stmt, "authorPubKey")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
                val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfSignedByPubKey: Int = getColumnIndexOrThrow(_stmt, "signedByPubKey")
                val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
                val _result: MutableList<ChannelCommentEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ChannelCommentEntity
                    val _tmpCommentId: String
                    _tmpCommentId = _stmt.getText(_columnIndexOfCommentId)
                    val _tmpChannelId: String
                    _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    val _tmpParentPostId: String
                    _tmpParentPostId = _stmt.getText(_columnIndexOfParentPostId)
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpAuthorPubKey: String
                    _tmpAuthorPubKey = _stmt.getText(_columnIndexOfAuthorPubKey)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpEditedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
                        _tmpEditedAtMs = null
                    } else {
                        _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
                    }
                    val _tmpDeleted: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
                    _tmpDeleted = _tmp != 0
                    val _tmpSignedByPubKey: String
                    _tmpSignedByPubKey = _stmt.getText(_columnIndexOfSignedByPubKey)
                    val _tmpRawJson: String
                    _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
                    _item = ChannelCommentEntity(_tmpCommentId,_tmpChannelId,_tmpParentPostId,_tmpVersion,_tmpAuthorPubKey,_tmpText,_tmpCreatedAtMs,_tmpEditedAtMs,_tmpDeleted,_tmpSignedByPubKey,_tmpRawJson)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Permanently removes every comment with this channelId, across all parent posts. It returns
     * nothing, so callers cannot tell how many rows were removed.
     */
    public override fun deleteByChannel(ch: String) {
        val _sql: String = "DELETE FROM channel_comments WHERE channelId = ?"
        // Runs on a writable connection inside a transaction, so observers of channel_comments are
        // notified and emit again.
        performBlocking(this.__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, ch)
                // A single step executes the DELETE; it produces no result rows to read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports the type converter classes this implementation needs.
     */
    public companion object {
        /**
         * The list is empty because every column maps directly to a String, a Long or an integer
         * flag without a converter.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
