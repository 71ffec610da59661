/*
 * Holds folders as one JSON list in private shared preferences and mirrors it in a StateFlow; each
 * change copies the current list, edits it, then persist saves and publishes the whole list.
 */
package com.jalrivan.app.folders

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class FolderStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("conversation_folders", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(Folder.serializer())

    private val _folders = MutableStateFlow(load())
    val folders: StateFlow<List<Folder>> = _folders

    private fun load(): List<Folder> {
        return prefs.getString("folders_json", null)?.let {
            // Undecodable JSON yields null, so a corrupt entry loads as an empty list.
            runCatching { json.decodeFromString(serializer, it) }.getOrNull()
        } ?: emptyList()
    }

    private fun persist(list: List<Folder>) {
        // apply writes in the background, so observers can see the new list before it reaches
        // disk.
        prefs.edit().putString("folders_json", json.encodeToString(serializer, list)).apply()
        _folders.value = list
    }

    fun get(folderId: String): Folder? = _folders.value.find { it.id == folderId }

    fun upsert(folder: Folder) {
        val list = _folders.value.toMutableList()
        val idx = list.indexOfFirst { it.id == folder.id }
        // A folder with the same id is replaced in place, keeping order; otherwise it is appended
        // at the end.
        if (idx >= 0) list[idx] = folder else list.add(folder)
        persist(list)
    }

    fun delete(folderId: String) {
        persist(_folders.value.filter { it.id != folderId })
    }
}
