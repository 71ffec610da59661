package com.jalrivan.app.folders

import kotlinx.serialization.Serializable

/**
 * A single member reference inside a [Folder], described by its [kind] and [id].
 */
@Serializable
data class FolderMember(val kind: String, val id: String)
