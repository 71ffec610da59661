/*
 * Stores and reads channel posts in the channel_posts table through Room, turning each row into a
 * ChannelPostEntity and back. Writes go through one insert adapter built in init, so init must
 * finish before any call. Reads prepare a statement on a connection that either performBlocking
 * hands over once or createFlow hands over again whenever channel_posts changes. Each read binds
 * its argument, looks up column indexes by name, steps the rows and closes the statement in a
 * finally block. The deleted flag is stored as 0 or 1, and attachmentJson and editedAtMs map
 * between Kotlin null and SQL NULL.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ChannelPostDao_Impl(
  __db: RoomDatabase,
) : ChannelPostDao {
  /**
   * The database every method hands to performBlocking or createFlow. The constructor parameter
   * has the same name, so init has to assign it through this.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call, so each insert does not have to rebuild
   * the SQL text.
   */
  private val __insertAdapterOfChannelPostEntity: EntityInsertAdapter<ChannelPostEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChannelPostEntity = object : EntityInsertAdapter<ChannelPostEntity>() {
      // INSERT OR REPLACE deletes any existing row that clashes on a unique or primary key and
      // writes the new one in its place; which columns clash depends on the table's keys. The
      // eleven placeholders must stay in the same order as the bind indexes below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `channel_posts` (`postId`,`channelId`,`version`,`authorPubKey`,`text`,`attachmentJson`,`createdAtMs`,`editedAtMs`,`deleted`,`signedByPubKey`,`rawJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes start at 1 and follow the column list in the INSERT text, so adding a column
      // means changing the SQL and these indexes together.
      protected override fun bind(statement: SQLiteStatement, entity: ChannelPostEntity) {
        statement.bindText(1, entity.postId)
        statement.bindText(2, entity.channelId)
        statement.bindLong(3, entity.version)
        statement.bindText(4, entity.authorPubKey)
        statement.bindText(5, entity.text)
        // Copying the nullable property into a local lets the null check and the bind use the same
        // value; null is written as SQL NULL rather than as text.
        val _tmpAttachmentJson: String? = entity.attachmentJson
        if (_tmpAttachmentJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAttachmentJson)
        }
        statement.bindLong(7, entity.createdAtMs)
        // editedAtMs uses the same null rule as attachmentJson: null becomes SQL NULL and any
        // other value is bound as a long.
        val _tmpEditedAtMs: Long? = entity.editedAtMs
        if (_tmpEditedAtMs == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpEditedAtMs)
        }
        // The Boolean is stored as an integer: true becomes 1 and false becomes 0, and the readers
        // below turn it back the same way.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.signedByPubKey)
        statement.bindText(11, entity.rawJson)
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction, so a failed insert does not leave a
   * partial change.
   */
  public override fun upsert(p: ChannelPostEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfChannelPostEntity.insert(_connection, p)
  }

  /**
   * Returns the post with the given postId, or null when no row matches. Only the first row
   * stepped is read; any further matches are ignored.
   */
  public override fun get(id: String): ChannelPostEntity? {
    val _sql: String = "SELECT * FROM channel_posts WHERE postId = ?"
    // A read-only, one-shot query with no transaction; the lambda's result becomes the method's
    // result.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by name, not position, because SELECT * returns columns in table
        // order. A missing column throws here, before any row is read.
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfAuthorPubKey: Int = getColumnIndexOrThrow(_stmt, "authorPubKey")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSignedByPubKey: Int = getColumnIndexOrThrow(_stmt, "signedByPubKey")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: ChannelPostEntity?
        if (_stmt.step()) {
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpAuthorPubKey: String
          _tmpAuthorPubKey = _stmt.getText(_columnIndexOfAuthorPubKey)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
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
          // Any non-zero stored value reads as true. For example, 1 and 2 both give deleted =
          // true, and only 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpSignedByPubKey: String
          _tmpSignedByPubKey = _stmt.getText(_columnIndexOfSignedByPubKey)
          val _tmpRawJson: String
          _tmpRawJson = _stmt.getText(_columnIndexOfRawJson)
          // The arguments are positional and must match the order of ChannelPostEntity's
          // constructor parameters.
          _result = ChannelPostEntity(_tmpPostId,_tmpChannelId,_tmpVersion,_tmpAuthorPubKey,_tmpText,_tmpAttachmentJson,_tmpCreatedAtMs,_tmpEditedAtMs,_tmpDeleted,_tmpSignedByPubKey,_tmpRawJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every post in the channel, oldest createdAtMs first, including posts whose deleted
   * flag is set. It returns an empty list when the channel has none.
   */
  public override fun listByChannel(ch: String): List<ChannelPostEntity> {
    val _sql: String = "SELECT * FROM channel_posts WHERE channelId = ? ORDER BY createdAtMs ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ch)
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfAuthorPubKey: Int = getColumnIndexOrThrow(_stmt, "authorPubKey")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSignedByPubKey: Int = getColumnIndexOrThrow(_stmt, "signedByPubKey")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ChannelPostEntity> = mutableListOf()
        // Each step moves to the next row, and the loop ends when step() returns false, so each
        // matching row adds exactly one entity.
        while (_stmt.step()) {
          val _item: ChannelPostEntity
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpAuthorPubKey: String
          _tmpAuthorPubKey = _stmt.getText(_columnIndexOfAuthorPubKey)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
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
          _item = ChannelPostEntity(_tmpPostId,_tmpChannelId,_tmpVersion,_tmpAuthorPubKey,_tmpText,_tmpAttachmentJson,_tmpCreatedAtMs,_tmpEditedAtMs,_tmpDeleted,_tmpSignedByPubKey,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same rows as listByChannel but newest first. createFlow runs the query again and emits a new
   * list each time channel_posts is changed, not only when this channel's rows change.
   */
  public override fun observeByChannel(ch: String): Flow<List<ChannelPostEntity>> {
    val _sql: String = "SELECT * FROM channel_posts WHERE channelId = ? ORDER BY createdAtMs DESC"
    // false means the query block does not run inside a transaction, and the array names the table
    // whose changes trigger a fresh emission.
    return createFlow(__db, false, arrayOf("channel_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ch)
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfAuthorPubKey: Int = getColumnIndexOrThrow(_stmt, "authorPubKey")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSignedByPubKey: Int = getColumnIndexOrThrow(_stmt, "signedByPubKey")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ChannelPostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelPostEntity
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpAuthorPubKey: String
          _tmpAuthorPubKey = _stmt.getText(_columnIndexOfAuthorPubKey)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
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
          _item = ChannelPostEntity(_tmpPostId,_tmpChannelId,_tmpVersion,_tmpAuthorPubKey,_tmpText,_tmpAttachmentJson,_tmpCreatedAtMs,_tmpEditedAtMs,_tmpDeleted,_tmpSignedByPubKey,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLatestPerChannel(): Flow<List<ChannelPostEntity>> {
    // The correlated subquery keeps, for each channel, the rows whose createdAtMs equals that
    // channel's maximum. Channel A with posts at 100 and 200 yields only the 200 post. Channel B
    // with two posts both at 50 yields both, so ties give more than one row per channel. Deleted
    // posts are included, and with no ORDER BY the row order is not fixed.
    val _sql: String = "SELECT * FROM channel_posts cp WHERE createdAtMs = (SELECT MAX(createdAtMs) FROM channel_posts WHERE channelId = cp.channelId)"
    return createFlow(__db, false, arrayOf("channel_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // No argument is bound because the query has no placeholder; the column lookup and row
        // mapping match the other list readers.
        val _columnIndexOfPostId: Int = getColumnIndexOrThrow(_stmt, "postId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfAuthorPubKey: Int = getColumnIndexOrThrow(_stmt, "authorPubKey")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSignedByPubKey: Int = getColumnIndexOrThrow(_stmt, "signedByPubKey")
        val _columnIndexOfRawJson: Int = getColumnIndexOrThrow(_stmt, "rawJson")
        val _result: MutableList<ChannelPostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelPostEntity
          val _tmpPostId: String
          _tmpPostId = _stmt.getText(_columnIndexOfPostId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpAuthorPubKey: String
          _tmpAuthorPubKey = _stmt.getText(_columnIndexOfAuthorPubKey)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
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
          _item = ChannelPostEntity(_tmpPostId,_tmpChannelId,_tmpVersion,_tmpAuthorPubKey,_tmpText,_tmpAttachmentJson,_tmpCreatedAtMs,_tmpEditedAtMs,_tmpDeleted,_tmpSignedByPubKey,_tmpRawJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits lightweight channel, author and time triples for posts whose deleted flag is 0. It
   * re-runs on every change to channel_posts, like the other flows.
   */
  public override fun observeStamps(): Flow<List<ChannelStamp>> {
    // deleted = 0 relies on the 0/1 encoding used in bind, so rows written by upsert with deleted
    // = true are left out.
    val _sql: String = "SELECT channelId, authorPubKey, createdAtMs FROM channel_posts WHERE deleted = 0"
    return createFlow(__db, false, arrayOf("channel_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ChannelStamp> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelStamp
          val _tmpChannelId: String
          // Columns are read by position because the SELECT lists exactly three in a fixed order:
          // 0 is channelId, 1 is authorPubKey and 2 is createdAtMs. Reordering the SELECT would
          // swap these values.
          _tmpChannelId = _stmt.getText(0)
          val _tmpAuthorPubKey: String
          _tmpAuthorPubKey = _stmt.getText(1)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(2)
          _item = ChannelStamp(_tmpChannelId,_tmpAuthorPubKey,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every post in the channel, whatever its deleted flag. A channel with no rows is a
   * no-op.
   */
  public override fun deleteByChannel(ch: String) {
    val _sql: String = "DELETE FROM channel_posts WHERE channelId = ?"
    // Runs as a write inside a transaction, the same as upsert.
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ch)
        // A single step executes the DELETE. Its return value is ignored because a DELETE yields
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because no column needs a type converter; every field is a String,
     * Long, Long?, String? or Boolean that is handled inline above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
