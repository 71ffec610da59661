/*
 * Implements SignalIdentityDao over the signal_identities table. It binds entity fields to
 * prepared SQLite statements and reads rows back by column index. Every call goes through the
 * shared RoomDatabase handle: writes run through performBlocking inside a write transaction, point
 * reads use a read-only connection, and observeFirstSeen builds a Flow that re-runs its query
 * whenever signal_identities changes. Booleans are stored as 0/1 integers and identity keys as
 * blobs. Each prepared statement is closed in a finally block, so a failing step or column lookup
 * does not leave it open.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = arrayOf("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"))
class SignalIdentityDao_Impl(
  __db: RoomDatabase,
) : SignalIdentityDao {
  /**
   * Database handle shared by every method; the insert adapter and all queries get their
   * connections through it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call.
   */
  private val __insertAdapterOfSignalIdentityEntity: EntityInsertAdapter<SignalIdentityEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSignalIdentityEntity = object : EntityInsertAdapter<SignalIdentityEntity>() {
      // INSERT OR REPLACE replaces the whole row when remote_pubkey (the primary key) already
      // exists, so first_seen_at is overwritten too; a caller that wants to keep the first-seen
      // time must pass the old value back in.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `signal_identities` (`remote_pubkey`,`identity_key`,`verified`,`first_seen_at`,`last_changed_at`) VALUES (?,?,?,?,?)"

      // Placeholder positions 1 to 5 must follow the column order listed in createQuery.
      protected override fun bind(statement: SQLiteStatement, entity: SignalIdentityEntity) {
        statement.bindText(1, entity.remotePubkey)
        statement.bindBlob(2, entity.identityKey)
        // true is stored as 1 and false as 0; load turns any nonzero value back into true.
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.firstSeenAt)
        statement.bindLong(5, entity.lastChangedAt)
      }
    }
  }

  /**
   * The arguments false and true ask for a writable connection and a transaction, so the insert
   * runs on a writer connection.
   */
  public override fun upsert(entity: SignalIdentityEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSignalIdentityEntity.insert(_connection, entity)
  }

  /**
   * remote_pubkey is the primary key, so at most one row can match; a pub with no row gives null.
   */
  public override fun load(pub: String): SignalIdentityEntity? {
    val _sql: String = "SELECT * FROM signal_identities WHERE remote_pubkey = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pub)
        // With SELECT * the column order comes from the table schema, so indexes are looked up by
        // name; a missing column throws instead of reading the wrong slot.
        val _columnIndexOfRemotePubkey: Int = getColumnIndexOrThrow(_stmt, "remote_pubkey")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identity_key")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfFirstSeenAt: Int = getColumnIndexOrThrow(_stmt, "first_seen_at")
        val _columnIndexOfLastChangedAt: Int = getColumnIndexOrThrow(_stmt, "last_changed_at")
        val _result: SignalIdentityEntity?
        if (_stmt.step()) {
          val _tmpRemotePubkey: String
          _tmpRemotePubkey = _stmt.getText(_columnIndexOfRemotePubkey)
          val _tmpIdentityKey: ByteArray
          _tmpIdentityKey = _stmt.getBlob(_columnIndexOfIdentityKey)
          val _tmpVerified: Boolean
          val _tmp: Int
          // Any nonzero integer means verified, e.g. 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpFirstSeenAt: Long
          _tmpFirstSeenAt = _stmt.getLong(_columnIndexOfFirstSeenAt)
          val _tmpLastChangedAt: Long
          _tmpLastChangedAt = _stmt.getLong(_columnIndexOfLastChangedAt)
          _result = SignalIdentityEntity(_tmpRemotePubkey,_tmpIdentityKey,_tmpVerified,_tmpFirstSeenAt,_tmpLastChangedAt)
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
   * createFlow watches the signal_identities table and re-runs the query after each change to it,
   * emitting a fresh list; an empty table emits an empty list, and without ORDER BY the row order
   * is not fixed.
   */
  public override fun observeFirstSeen(): Flow<List<FirstSeenRow>> {
    val _sql: String = "SELECT remote_pubkey, first_seen_at FROM signal_identities"
    return createFlow(__db, false, arrayOf("signal_identities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed indexes work here because the SELECT names exactly these two columns in this
        // order.
        val _columnIndexOfRemotePubkey: Int = 0
        val _columnIndexOfFirstSeenAt: Int = 1
        val _result: MutableList<FirstSeenRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FirstSeenRow
          val _tmpRemotePubkey: String
          _tmpRemotePubkey = _stmt.getText(_columnIndexOfRemotePubkey)
          val _tmpFirstSeenAt: Long
          _tmpFirstSeenAt = _stmt.getLong(_columnIndexOfFirstSeenAt)
          _item = FirstSeenRow(_tmpRemotePubkey,_tmpFirstSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only the verified column changes; last_changed_at is left as it was. An unknown pub matches no
   * row and raises no error, since the affected row count is never checked.
   */
  public override fun setVerified(pub: String, verified: Boolean) {
    val _sql: String = "UPDATE signal_identities SET verified = ? WHERE remote_pubkey = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (verified) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, pub)
        // Runs the UPDATE; the step result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the identity row for pub; an unknown pub changes nothing.
   */
  public override fun delete(pub: String) {
    val _sql: String = "DELETE FROM signal_identities WHERE remote_pubkey = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pub)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text, blob or integer, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
