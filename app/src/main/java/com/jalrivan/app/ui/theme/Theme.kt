/*
 * Applies the app's look from a single darkTheme flag. JalriVanTheme picks the matching Material
 * colour scheme and MeshColors pair. It sets the status and navigation bar icon contrast on the
 * host window. It then wraps a MaterialTheme with MeshShapes and meshTypography inside a
 * LocalMeshColors provider. Content reads chat colours through LocalMeshColors.current and
 * standard colours through MaterialTheme.colorScheme.
 */
package com.jalrivan.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The light colours serve as the fallback when no JalriVanTheme is above the caller. Changing a
 * static local recomposes the whole subtree below it.
 */
val LocalMeshColors = staticCompositionLocalOf { MeshColors(ChatBgLight, BubbleInLight, BubbleOutLight, TickReadLight) }

/**
 * Slots not set here keep the Material 3 baseline values. The outgoing bubble colour doubles as
 * primaryContainer, so editing it also recolours components that use that slot.
 */
private val LightScheme = lightColorScheme(
    primary = AccentLight,
    onPrimary = Color.White,
    primaryContainer = BubbleOutLight,
    onPrimaryContainer = OnSurfaceLight,
    background = BgLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = OnSurfaceVariantLight
)

private val DarkScheme = darkColorScheme(
    primary = AccentDark,
    onPrimary = Color(0xFF06233F),
    primaryContainer = BubbleOutDark,
    onPrimaryContainer = Color(0xFFEAF2FB),
    background = BgDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark
)

@Composable
fun JalriVanTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val scheme = if (darkTheme) DarkScheme else LightScheme
    val view = LocalView.current
    // In the layout preview there is no real Activity window to adjust, so this step is skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar appearance is applied
        // again whenever darkTheme changes.
        SideEffect {
            // If the context is not an Activity, the cast gives null and the bars are left
            // unchanged.
            val activity = view.context as? Activity
            activity?.window?.let { window ->
                WindowInsetsControllerCompat(window, view).apply {
                    // A light appearance means dark icons, so the light theme gets dark bar icons
                    // for contrast.
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = !darkTheme
                }
            }
        }
    }
    // This must follow the same flag as scheme so that bubbles and Material colours switch
    // together.
    val colors = if (darkTheme) MeshColors(ChatBgDark, BubbleInDark, BubbleOutDark, TickReadDark) else MeshColors(ChatBgLight, BubbleInLight, BubbleOutLight, TickReadLight)
    CompositionLocalProvider(LocalMeshColors provides colors) {
        MaterialTheme(colorScheme = scheme, shapes = MeshShapes, typography = meshTypography, content = content)
    }
}
