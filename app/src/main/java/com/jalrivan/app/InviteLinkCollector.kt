package com.jalrivan.app

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class InviteLinkCollector(
    private val pendingInviteLink: MutableStateFlow<String?>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            // Resetting to null consumes the link so it is handled once; the null that follows is
            // skipped by the check above.
            pendingInviteLink.value = null
            Log.i("MainActivity", "deep-link invite received: $value")
        }
    }
}
