/*
 * Implements CallLogDao against a RoomDatabase by preparing SQLite statements directly. Writes go
 * through one insert adapter built once in the constructor and run inside a write transaction,
 * while the two snapshot reads run on a read-only connection without a transaction. All three
 * reads repeat the same row-mapping loop: resolve column indexes by name, step through rows,
 * convert the 0/1 video flag and the nullable duration, and close the statement in a finally
 * block. observeForPeer wraps that loop in a Flow that Room re-runs whenever the call_log table is
 * written.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class CallLogDao_Impl(
  __db: RoomDatabase,
) : CallLogDao {
  /**
   * Database handed in by the constructor; every method obtains its connection from it through
   * performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfCallLogEntity: EntityInsertAdapter<CallLogEntity>
  init {
    this.__db = __db
    // Built once and reused for each insert. Its SQL uses INSERT OR REPLACE, so inserting an entry
    // whose id already exists deletes the old row and writes the new one instead of failing.
    this.__insertAdapterOfCallLogEntity = object : EntityInsertAdapter<CallLogEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `call_log` (`id`,`peerPubKey`,`direction`,`outcome`,`withVideo`,`ts`,`durationMs`) VALUES (?,?,?,?,?,?,?)"

      // Placeholders are 1-based and must follow the column list in createQuery: id, peerPubKey,
      // direction, outcome, withVideo, ts, durationMs.
      protected override fun bind(statement: SQLiteStatement, entity: CallLogEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.peerPubKey)
        statement.bindText(3, entity.direction)
        statement.bindText(4, entity.outcome)
        // SQLite has no boolean type, so the flag is stored as an integer: true becomes 1, false
        // becomes 0.
        val _tmp: Int = if (entity.withVideo) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.ts)
        val _tmpDurationMs: Long? = entity.durationMs
        // A null duration is bound as SQL NULL rather than a number, which the read path later
        // maps back to null.
        if (_tmpDurationMs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDurationMs)
        }
      }
    }
  }

  /**
   * Arguments false, true ask for a writable connection inside a transaction, so the replace
   * happens atomically.
   */
  public override suspend fun insert(entry: CallLogEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCallLogEntity.insert(_connection, entry)
  }

  public override suspend fun all(): List<CallLogEntity> {
    val _sql: String = "SELECT * FROM call_log ORDER BY ts DESC"
    // Arguments true, false ask for a read-only connection without a transaction, since the query
    // only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per query rather than assumed from position, and a
        // missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerPubKey: Int = getColumnIndexOrThrow(_stmt, "peerPubKey")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfWithVideo: Int = getColumnIndexOrThrow(_stmt, "withVideo")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<CallLogEntity> = mutableListOf()
        // step() returns false once the rows run out, so an empty table yields an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: CallLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeerPubKey: String
          _tmpPeerPubKey = _stmt.getText(_columnIndexOfPeerPubKey)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpWithVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWithVideo).toInt()
          // Any non-zero stored value reads as true, so a stored 1 or, say, 5 both give a video
          // call.
          _tmpWithVideo = _tmp != 0
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          _item =
              CallLogEntity(_tmpId,_tmpPeerPubKey,_tmpDirection,_tmpOutcome,_tmpWithVideo,_tmpTs,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when an index lookup or row read
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun forPeer(peer: String): List<CallLogEntity> {
    val _sql: String = "SELECT * FROM call_log WHERE peerPubKey = ? ORDER BY ts DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? in the SQL is parameter 1; the peer key is bound as text, so it is never
        // spliced into the query string.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerPubKey: Int = getColumnIndexOrThrow(_stmt, "peerPubKey")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfWithVideo: Int = getColumnIndexOrThrow(_stmt, "withVideo")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<CallLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeerPubKey: String
          _tmpPeerPubKey = _stmt.getText(_columnIndexOfPeerPubKey)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpWithVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWithVideo).toInt()
          _tmpWithVideo = _tmp != 0
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          _item =
              CallLogEntity(_tmpId,_tmpPeerPubKey,_tmpDirection,_tmpOutcome,_tmpWithVideo,_tmpTs,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeForPeer(peer: String): Flow<List<CallLogEntity>> {
    val _sql: String = "SELECT * FROM call_log WHERE peerPubKey = ? ORDER BY ts ASC"
    // false means the block runs outside a transaction; the array names call_log as the table
    // whose writes make the Flow re-run this block and emit a fresh list.
    return createFlow(__db, false, arrayOf("call_log")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerPubKey: Int = getColumnIndexOrThrow(_stmt, "peerPubKey")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfWithVideo: Int = getColumnIndexOrThrow(_stmt, "withVideo")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<CallLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeerPubKey: String
          _tmpPeerPubKey = _stmt.getText(_columnIndexOfPeerPubKey)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpWithVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWithVideo).toInt()
          _tmpWithVideo = _tmp != 0
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          _item =
              CallLogEntity(_tmpId,_tmpPeerPubKey,_tmpDirection,_tmpOutcome,_tmpWithVideo,_tmpTs,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO needs; the list is empty because every column maps
   * directly to a String, Boolean or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
