package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A group chat's local copy, including its signed, versioned state. */
@Entity(tableName = "groups")
public data class GroupEntity(
  @PrimaryKey val groupId: String,
  val name: String,
  val createdAtMs: Long,
  /** Public key of the group's creator. */
  val createdByPubKey: String,
  /** Serialized group state as JSON. */
  val stateJson: String,
  /** Signature over [stateJson], Base64-encoded. */
  val stateSigB64: String,
  val stateVersion: Long,
  /** This user's role in the group. */
  val myRole: String,
  /** Soft-delete flag; set by markDeleted and excluded by listAll. */
  val deleted: Boolean = false,
)
