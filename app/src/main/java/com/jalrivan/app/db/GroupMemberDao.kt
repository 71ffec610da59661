/*
 * Room DAO for group_members, with each query scoped by groupId. insertAll replaces rows that
 * conflict, and deleteAll clears one group's whole member list.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
public interface GroupMemberDao {
  @Query("SELECT * FROM group_members WHERE groupId = :groupId")
  public suspend fun list(groupId: String): List<GroupMemberEntity>

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun insertAll(members: List<GroupMemberEntity>)

  @Query("DELETE FROM group_members WHERE groupId = :groupId")
  public suspend fun deleteAll(groupId: String)
}
