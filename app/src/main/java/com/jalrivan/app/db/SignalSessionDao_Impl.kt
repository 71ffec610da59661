/*
 * Implements SignalSessionDao for signal_sessions, whose rows are keyed by the pair remote_pubkey
 * and device_id. upsert and the three delete variants run through performBlocking in a write
 * transaction, while load and listDeviceIds read without one. Each method prepares a statement on
 * the given connection, binds parameters by position and closes the statement in finally.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL"
)
public class SignalSessionDao_Impl(
  __db: RoomDatabase,
) : SignalSessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSignalSessionEntity: EntityInsertAdapter<SignalSessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSignalSessionEntity = object : EntityInsertAdapter<SignalSessionEntity>() {
      // The composite primary key makes REPLACE overwrite the session of one pubkey and device
      // pair, leaving that pubkey's other devices untouched.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `signal_sessions` (`remote_pubkey`,`device_id`,`record`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignalSessionEntity) {
        statement.bindText(1, entity.remotePubkey)
        statement.bindLong(2, entity.deviceId.toLong())
        statement.bindBlob(3, entity.record)
      }
    }
  }

  public override fun upsert(entity: SignalSessionEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSignalSessionEntity.insert(_connection, entity)
  }

  public override fun load(pub: String, deviceId: Int): SignalSessionEntity? {
    val _sql: String = "SELECT * FROM signal_sessions WHERE remote_pubkey = ? AND device_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pub)
        // Placeholders are 1-based and bound in SQL order: the pubkey first, then the device id.
        _argIndex = 2
        _stmt.bindLong(_argIndex, deviceId.toLong())
        val _columnIndexOfRemotePubkey: Int = getColumnIndexOrThrow(_stmt, "remote_pubkey")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: SignalSessionEntity?
        if (_stmt.step()) {
          val _tmpRemotePubkey: String
          _tmpRemotePubkey = _stmt.getText(_columnIndexOfRemotePubkey)
          val _tmpDeviceId: Int
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = SignalSessionEntity(_tmpRemotePubkey,_tmpDeviceId,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun listDeviceIds(pub: String): List<Int> {
    val _sql: String = "SELECT device_id FROM signal_sessions WHERE remote_pubkey = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pub)
        val _result: MutableList<Int> = mutableListOf()
        // Reads column 0 because the query selects only device_id, and a pubkey with no sessions
        // gives an empty list. Matching is exact, so rows named like pub/device are not included.
        while (_stmt.step()) {
          val _item: Int
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(pub: String, deviceId: Int): Unit {
    val _sql: String = "DELETE FROM signal_sessions WHERE remote_pubkey = ? AND device_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pub)
        _argIndex = 2
        _stmt.bindLong(_argIndex, deviceId.toLong())
        // Removes one device's session; other devices of the same pubkey stay.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll(pub: String): Unit {
    val _sql: String = "DELETE FROM signal_sessions WHERE remote_pubkey = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pub)
        // Exact match only: unlike deleteAllFor, this keeps rows whose remote_pubkey is pub
        // followed by a slash.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAllFor(pub: String): Unit {
    // The prefix test compares the first length(pub)+1 characters with pub plus a slash. Example:
    // for pub abc it compares the first 4 characters with abc/, so abc/2 is deleted while abcd and
    // ab/1 are kept, and the first clause removes abc itself.
    val _sql: String = "DELETE FROM signal_sessions WHERE remote_pubkey = ? OR substr(remote_pubkey, 1, length(?) + 1) = ? || '/'"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same pub is bound three times because the SQL has three separate placeholders: the
        // exact match, the length and the prefix.
        _stmt.bindText(_argIndex, pub)
        _argIndex = 2
        _stmt.bindText(_argIndex, pub)
        _argIndex = 3
        _stmt.bindText(_argIndex, pub)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
