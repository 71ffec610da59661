/*
 * Draws a full-width, centered day divider whose label depends on the timestamp: a localized today
 * or yesterday string, or else a formatted date. The label sits in a small rounded pill tinted
 * with the theme's surface-variant colors, with 6 dp of vertical space around the row.
 */
package com.jalrivan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalrivan.app.R
import com.jalrivan.app.ui.DaySeparator
import com.jalrivan.app.ui.daySeparatorKind
import com.jalrivan.app.ui.formatDaySeparatorDate

@Composable
fun DaySeparatorChip(timestamp: Long) {
    val label = when (daySeparatorKind(timestamp)) {
        DaySeparator.TODAY -> stringResource(R.string.day_today)
        DaySeparator.YESTERDAY -> stringResource(R.string.day_yesterday)
        DaySeparator.DATE -> formatDaySeparatorDate(timestamp)
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The background comes before the padding in the modifier chain, so the rounded fill
        // covers the text plus 12 dp on each side and 3 dp above and below, which forms the pill.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 3.dp),
        )
    }
}
