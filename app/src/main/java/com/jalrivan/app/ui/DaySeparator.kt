/*
 * daySeparatorKind maps a timestamp to one of these three kinds.
 */
package com.jalrivan.app.ui

enum class DaySeparator { TODAY, YESTERDAY, DATE }
