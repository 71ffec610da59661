package com.jalrivan.app.folders

import kotlinx.serialization.Serializable

/**
 * A named folder identified by [id], holding its [members].
 */
@Serializable
data class Folder(
    val id: String,
    val name: String,
    val members: List<FolderMember> = emptyList(),
)
