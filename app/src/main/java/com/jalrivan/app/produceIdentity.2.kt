package com.jalrivan.app

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.model.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Identity>.produceIdentity(container: AppContainer) {
    // Moves the identity load off the composition's main thread onto the IO dispatcher.
    value = withContext(Dispatchers.IO) {
        container.keyStore.loadIdentity()
    }
}
