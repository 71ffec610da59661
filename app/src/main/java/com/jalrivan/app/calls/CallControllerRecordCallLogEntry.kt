/*
 * Runs the given recorder on the entry and swallows any exception it throws.
 */
package com.jalrivan.app.calls

import com.jalrivan.app.db.CallLogEntity

internal suspend fun recordCallLogEntry(rec: suspend (CallLogEntity) -> Unit, entry: CallLogEntity) {
    runCatching { rec(entry) }
}
