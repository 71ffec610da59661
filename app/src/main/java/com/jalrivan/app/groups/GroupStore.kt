package com.jalrivan.app.groups

import com.jalrivan.app.db.GroupDao
import com.jalrivan.app.db.GroupEntity
import com.jalrivan.app.db.GroupMemberDao
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.db.GroupMessageDao
import com.jalrivan.app.db.GroupMessageEntity
import com.jalrivan.app.db.GroupSenderKeyDao
import com.jalrivan.app.db.GroupSenderKeyEntity
import com.jalrivan.app.db.GroupStamp
import kotlinx.coroutines.flow.Flow

/**
 * Store for the groups feature. Thin wrapper over the group DAOs,
 * exposing Flow / suspend functions — no parsing, no envelope handling.
 */
class GroupStore(
    private val groupDao: GroupDao,
    private val memberDao: GroupMemberDao,
    private val skDao: GroupSenderKeyDao,
    private val msgDao: GroupMessageDao,
) {

    fun observeGroups(): Flow<List<GroupEntity>> = groupDao.observeAll()
    fun observeGroup(id: String): Flow<GroupEntity?> = groupDao.observeById(id)
    suspend fun getGroup(id: String): GroupEntity? = groupDao.get(id)
    suspend fun upsertGroup(e: GroupEntity) = groupDao.upsert(e)
    /**
     * Removes only the group row. Member rows stay, unlike in deleteGroupLocal.
     */
    suspend fun deleteGroup(id: String) = groupDao.delete(id)

    /**
     * Full local group delete. Drops every member row first, then the
     * parent group row.
     */
    suspend fun deleteGroupLocal(id: String) {
        // Member rows go first, then the group row. Messages and sender keys for the group are not
        // touched here.
        memberDao.deleteAll(id)
        groupDao.delete(id)
    }

    /**
     * Marks the group row as deleted without removing it.
     */
    suspend fun markGroupDeleted(id: String) = groupDao.markDeleted(id)

    suspend fun listMembers(groupId: String): List<GroupMemberEntity> =
        memberDao.list(groupId)

    suspend fun replaceMembers(groupId: String, members: List<GroupMemberEntity>) {
        // Clears by groupId, then inserts the rows as given, so an empty list leaves the group
        // with no members. The new rows' own group ids are not checked against groupId.
        memberDao.deleteAll(groupId)
        memberDao.insertAll(members)
    }

    suspend fun putSenderKey(e: GroupSenderKeyEntity) = skDao.upsert(e)

    /**
     * Keys are looked up per group, sender, device and keyId, and a missing combination yields
     * null.
     */
    suspend fun getSenderKey(
        groupId: String,
        senderPubKey: String,
        senderDeviceId: String,
        keyId: Int,
    ): GroupSenderKeyEntity? =
        skDao.get(groupId, senderPubKey, senderDeviceId, keyId)

    /**
     * Scoped to this device's own keys under its own pubkey and device id.
     */
    suspend fun latestOwnSenderKey(
        groupId: String, ownPubKey: String, ownDeviceId: String,
    ): GroupSenderKeyEntity? =
        skDao.latestOwn(groupId, ownPubKey, ownDeviceId)

    suspend fun appendMessage(e: GroupMessageEntity) = msgDao.insert(e)

    /**
     * Normalises legacy messages whose timestamps were stored in
     * seconds rather than millis.
     */
    suspend fun normalizeLegacyTimestamps() =
        msgDao.normalizeLegacySecondTimestamps()

    fun observeMessages(groupId: String): Flow<List<GroupMessageEntity>> =
        msgDao.observe(groupId)

    /**
     * Bounded message window of at most [limit] rows.
     */
    fun observeMessageWindow(groupId: String, limit: Int): Flow<List<GroupMessageEntity>> =
        msgDao.observeWindow(groupId, limit)

    /** Number of messages in the group. */
    fun observeMessageCount(groupId: String): Flow<Int> = msgDao.countMessages(groupId)

    fun observeLatestMessages(): Flow<List<GroupMessageEntity>> =
        msgDao.observeLatestPerGroup()

    /** Message stamps across all groups — see GroupMessageDao.observeStamps. */
    fun observeMessageStamps(): Flow<List<GroupStamp>> = msgDao.observeStamps()
}
