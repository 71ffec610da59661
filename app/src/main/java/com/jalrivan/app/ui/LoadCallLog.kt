/*
 * Suspends while the message database's call-log DAO runs its all() query, then returns the entity
 * list.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.CallLogEntity

internal suspend fun loadCallLog(container: AppContainer): List<CallLogEntity> {
    return container.messageDatabase.callLogDao().all()
}
