package com.jalrivan.app.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Formats a [epochSeconds] timestamp as "HH:mm" if it falls on the current day,
// or "MM/dd" for messages from a prior day.
fun formatTimestamp(epochSeconds: Long): String {
    // Seconds to milliseconds, e.g. 1_700_000_000 becomes 1_700_000_000_000.
    val date = Date(epochSeconds * 1000L)
    return if (isSameDay(date, Date())) {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    } else {
        SimpleDateFormat("MM/dd", Locale.getDefault()).format(date)
    }
}

/**
 * Compares year and day of year in the default time zone, so the same instant can differ across
 * zones.
 */
private fun isSameDay(d1: Date, d2: Date): Boolean {
    val c1 = Calendar.getInstance().apply { time = d1 }
    val c2 = Calendar.getInstance().apply { time = d2 }
    return c1[Calendar.YEAR] == c2[Calendar.YEAR] &&
            c1[Calendar.DAY_OF_YEAR] == c2[Calendar.DAY_OF_YEAR]
}

// Classifies an epoch-seconds timestamp into a [DaySeparator] kind for the list separator.
fun daySeparatorKind(epochSeconds: Long): DaySeparator {
    val date = Date(epochSeconds * 1000L)
    return when {
        isSameDay(date, Date()) -> DaySeparator.TODAY
        // Calendar rolls the year back, so on the first day of a year, yesterday is the last day
        // of the previous year.
        isSameDay(date, Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time) ->
            DaySeparator.YESTERDAY
        else -> DaySeparator.DATE
    }
}

// Returns true when [a] and [b] (both epoch-seconds) fall on the same calendar day.
fun sameCalendarDaySeconds(a: Long, b: Long): Boolean {
    // Both values are read in the default time zone, like isSameDay.
    val isSameYr = Calendar.getInstance().apply { timeInMillis = a * 1_000L }
    val bCal = Calendar.getInstance().apply { timeInMillis = b * 1_000L }
    return isSameYr[Calendar.YEAR] == bCal[Calendar.YEAR] &&
            isSameYr[Calendar.DAY_OF_YEAR] == bCal[Calendar.DAY_OF_YEAR]
}

// Formats an epoch-seconds timestamp as "d MMM" (e.g. "4 Apr") for the current year,
// or "d MMM yyyy" for previous years.
fun formatDaySeparatorDate(epochSeconds: Long): String {
    val date    = Date(epochSeconds * 1_000L)
    val dateCal = Calendar.getInstance().apply { time = date }
    val nowCal  = Calendar.getInstance()
    val pattern = if (dateCal[Calendar.YEAR] == nowCal[Calendar.YEAR]) "d MMM" else "d MMM yyyy"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
