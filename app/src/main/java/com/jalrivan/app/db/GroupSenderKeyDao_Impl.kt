/*
 * Implements GroupSenderKeyDao on a RoomDatabase, reading and writing the group_sender_keys table.
 * upsert hands each entity to an insert adapter built once in init, which binds all seven columns
 * into an INSERT OR REPLACE statement. get and latestOwn each prepare a SELECT, bind their
 * arguments, step at most once and map the row, if any, to a GroupSenderKeyEntity. They return
 * null when nothing matches. All three run inside performSuspending, the queries as read-only and
 * the upsert as a write inside a transaction.
 */
package com.jalrivan.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GroupSenderKeyDao_Impl(
  __db: RoomDatabase,
) : GroupSenderKeyDao {
  /**
   * The one database that every method here runs against; set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every upsert call, so the insert SQL is defined in one place.
   */
  private val __insertAdapterOfGroupSenderKeyEntity: EntityInsertAdapter<GroupSenderKeyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupSenderKeyEntity = object : EntityInsertAdapter<GroupSenderKeyEntity>() {
      // On a clash of the four-part primary key (groupId, senderPubKey, senderDeviceId, keyId), OR
      // REPLACE drops the old row and writes the new one whole. The column order fixes bind
      // indexes 1 to 7 below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_sender_keys` (`groupId`,`senderPubKey`,`senderDeviceId`,`keyId`,`chainKeyB64`,`signaturePubKeyB64`,`signaturePrivKeyB64`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupSenderKeyEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.senderPubKey)
        statement.bindText(3, entity.senderDeviceId)
        // SQLite binds integers as Long, so the Int keyId is widened here and narrowed again with
        // toInt when read.
        statement.bindLong(4, entity.keyId.toLong())
        statement.bindText(5, entity.chainKeyB64)
        statement.bindText(6, entity.signaturePubKeyB64)
        // A null private key must be stored as SQL NULL, because latestOwn filters on IS NOT NULL
        // to skip rows that lack one.
        val _tmpSignaturePrivKeyB64: String? = entity.signaturePrivKeyB64
        if (_tmpSignaturePrivKeyB64 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSignaturePrivKeyB64)
        }
      }
    }
  }

  /**
   * A REPLACE that hits an existing key overwrites all columns, including setting
   * signaturePrivKeyB64 to NULL if the new entity has none.
   */
  public override suspend fun upsert(entity: GroupSenderKeyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupSenderKeyEntity.insert(_connection, entity)
  }

  public override suspend fun get(
    groupId: String,
    senderPubKey: String,
    senderDeviceId: String,
    keyId: Int,
  ): GroupSenderKeyEntity? {
    // Placeholders are bound in this order: groupId, senderPubKey, senderDeviceId, keyId.
    val _sql: String = "SELECT * FROM group_sender_keys WHERE groupId = ? AND senderPubKey = ? AND senderDeviceId = ? AND keyId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding, lookup or reading throws.
      try {
        _stmt.bindText(1, groupId)
        _stmt.bindText(2, senderPubKey)
        _stmt.bindText(3, senderDeviceId)
        _stmt.bindLong(4, keyId.toLong())
        // Indexes are looked up by column name, so the column order of SELECT * does not matter; a
        // missing column throws here.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSenderPubKey: Int = getColumnIndexOrThrow(_stmt, "senderPubKey")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _columnIndexOfChainKeyB64: Int = getColumnIndexOrThrow(_stmt, "chainKeyB64")
        val _columnIndexOfSignaturePubKeyB64: Int = getColumnIndexOrThrow(_stmt, "signaturePubKeyB64")
        val _columnIndexOfSignaturePrivKeyB64: Int = getColumnIndexOrThrow(_stmt, "signaturePrivKeyB64")
        val _result: GroupSenderKeyEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSenderPubKey: String
          _tmpSenderPubKey = _stmt.getText(_columnIndexOfSenderPubKey)
          val _tmpSenderDeviceId: String
          _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpChainKeyB64: String
          _tmpChainKeyB64 = _stmt.getText(_columnIndexOfChainKeyB64)
          val _tmpSignaturePubKeyB64: String
          _tmpSignaturePubKeyB64 = _stmt.getText(_columnIndexOfSignaturePubKeyB64)
          val _tmpSignaturePrivKeyB64: String?
          if (_stmt.isNull(_columnIndexOfSignaturePrivKeyB64)) {
            _tmpSignaturePrivKeyB64 = null
          } else {
            _tmpSignaturePrivKeyB64 = _stmt.getText(_columnIndexOfSignaturePrivKeyB64)
          }
          // Arguments are positional and must follow the entity's constructor order.
          _result = GroupSenderKeyEntity(_tmpGroupId,_tmpSenderPubKey,_tmpSenderDeviceId,_tmpKeyId,_tmpChainKeyB64,_tmpSignaturePubKeyB64,_tmpSignaturePrivKeyB64)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestOwn(
    groupId: String,
    ownPub: String,
    senderDeviceId: String,
  ): GroupSenderKeyEntity? {
    // ORDER BY keyId DESC LIMIT 1 picks the newest key that still has its private half. For
    // example, if keyIds 1 and 2 have a private key and keyId 3 has none, this returns keyId 2.
    val _sql: String = "SELECT * FROM group_sender_keys WHERE groupId = ? AND senderPubKey = ? AND senderDeviceId = ? AND signaturePrivKeyB64 IS NOT NULL ORDER BY keyId DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, groupId)
        // ownPub is matched against the senderPubKey column.
        _stmt.bindText(2, ownPub)
        _stmt.bindText(3, senderDeviceId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSenderPubKey: Int = getColumnIndexOrThrow(_stmt, "senderPubKey")
        val _columnIndexOfSenderDeviceId: Int = getColumnIndexOrThrow(_stmt, "senderDeviceId")
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _columnIndexOfChainKeyB64: Int = getColumnIndexOrThrow(_stmt, "chainKeyB64")
        val _columnIndexOfSignaturePubKeyB64: Int = getColumnIndexOrThrow(_stmt, "signaturePubKeyB64")
        val _columnIndexOfSignaturePrivKeyB64: Int = getColumnIndexOrThrow(_stmt, "signaturePrivKeyB64")
        val _result: GroupSenderKeyEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSenderPubKey: String
          _tmpSenderPubKey = _stmt.getText(_columnIndexOfSenderPubKey)
          val _tmpSenderDeviceId: String
          _tmpSenderDeviceId = _stmt.getText(_columnIndexOfSenderDeviceId)
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpChainKeyB64: String
          _tmpChainKeyB64 = _stmt.getText(_columnIndexOfChainKeyB64)
          val _tmpSignaturePubKeyB64: String
          _tmpSignaturePubKeyB64 = _stmt.getText(_columnIndexOfSignaturePubKeyB64)
          val _tmpSignaturePrivKeyB64: String?
          if (_stmt.isNull(_columnIndexOfSignaturePrivKeyB64)) {
            _tmpSignaturePrivKeyB64 = null
          } else {
            _tmpSignaturePrivKeyB64 = _stmt.getText(_columnIndexOfSignaturePrivKeyB64)
          }
          _result = GroupSenderKeyEntity(_tmpGroupId,_tmpSenderPubKey,_tmpSenderDeviceId,_tmpKeyId,_tmpChainKeyB64,_tmpSignaturePubKeyB64,_tmpSignaturePrivKeyB64)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is a String, Int or nullable String, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
