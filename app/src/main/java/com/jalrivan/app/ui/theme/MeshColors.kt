/*
 * Holds the chat colours that Material's ColorScheme has no slot for.
 */
package com.jalrivan.app.ui.theme

import androidx.compose.ui.graphics.Color

data class MeshColors(
    val chatBackground: Color,
    val bubbleIn: Color,
    val bubbleOut: Color,
    val tickRead: Color,
)
