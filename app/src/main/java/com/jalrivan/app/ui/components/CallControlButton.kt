/*
 * Draws a round FilledIconButton for call screens, picking the circle and icon colours from
 * background and active. A given background is used as is, with a white icon whatever active is.
 * Without one, the inactive button is 15% white with a white icon, and the active one is solid
 * white with the hard-coded Color value for the icon.
 */
package com.jalrivan.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Round call-screen button. Without a [background] it is translucent on the dark call screens and
 * turns solid white while [active] (muted, camera off, sharing, speaker on).
 */
@Composable
fun CallControlButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    background: Color? = null,
    size: Dp = 56.dp,
) {
    val container = background ?: if (active) Color.White else Color.White.copy(alpha = 0.15f)
    val content = if (background == null && active) Color(0xFF17212B) else Color.White
    FilledIconButton(
        onClick = onClick,
        modifier = modifier.size(size),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = container, contentColor = content),
    ) {
        // The icon is scaled to 45% of the button, so the default 56 dp button gets a 25.2 dp
        // icon.
        Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(size * 0.45f))
    }
}
