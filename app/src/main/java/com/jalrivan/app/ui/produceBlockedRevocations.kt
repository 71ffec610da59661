/*
 * Fills a produceState holder with the stored revocations for myPub.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.ProduceStateScope
import com.jalrivan.app.AppContainer
import com.jalrivan.app.receipts.RevocationEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off-main-thread load of [loadRevocations]. */
internal suspend fun ProduceStateScope<List<RevocationEntity>>.produceBlockedRevocations(
    container: AppContainer,
    myPub: String,
) {
    // The read runs on IO, and the value is set only after withContext returns, so the initial
    // value shows until then.
    value = withContext(Dispatchers.IO) { loadRevocations(container, myPub) }
}
