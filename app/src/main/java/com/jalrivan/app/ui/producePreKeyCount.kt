/*
 * Publishes the stored pre-key count into a produceState holder.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off-main-thread load of [countPreKeys]. */
internal suspend fun ProduceStateScope<Int>.producePreKeyCount(container: AppContainer) {
    // Counting runs on IO, and the holder keeps its initial value until the count finishes.
    value = withContext(Dispatchers.IO) { countPreKeys(container) }
}
