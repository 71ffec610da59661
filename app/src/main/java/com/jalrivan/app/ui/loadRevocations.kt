package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.receipts.RevocationEntity

/** Reads the stored revocations for [myPub]; empty when there is no key yet. */
internal suspend fun loadRevocations(
    container: AppContainer,
    myPub: String,
): List<RevocationEntity> =
    if (myPub.isEmpty()) emptyList() else container.revocationStore.loadAll(myPub)
