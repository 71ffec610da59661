/*
 * Carries a pub string with its firstSeen Long as one row.
 */
package com.jalrivan.app.db

data class FirstSeenRow(val pub: String, val firstSeen: Long)
