/*
 * Three conversation kinds: CHAT, GROUP and CHANNEL.
 */
package com.jalrivan.app.ui

enum class ConvKind { CHAT, GROUP, CHANNEL }
