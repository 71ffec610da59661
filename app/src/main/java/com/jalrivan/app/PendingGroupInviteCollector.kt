/*
 * Takes group invite strings from a pending-invite flow and passes each one to handleGroupInvite
 * on the IO dispatcher.
 */
package com.jalrivan.app

import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

internal class PendingGroupInviteCollector(
    private val container: AppContainer,
    private val context: android.content.Context,
    private val navController: NavHostController,
    private val pendingGroupInvite: MutableStateFlow<String?>,
) : kotlinx.coroutines.flow.FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null) return
        // The invite is reset first so it is not handled twice. With no identity, or a context
        // that is not a MainActivity, it is then silently discarded.
        pendingGroupInvite.value = null
        if (!container.keyStore.hasIdentity()) return
        val activity = context as? MainActivity ?: return
        withContext(Dispatchers.IO) { handleGroupInvite(activity, value, context, navController) }
    }
}
