/*
 * Holds the fixed colours for the light and dark themes, covering backgrounds, surfaces, text,
 * chat background, incoming and outgoing bubbles and read ticks, plus an avatar palette.
 * JalriVanTheme sorts them into Material schemes and MeshColors by the dark flag.
 */
package com.jalrivan.app.ui.theme

import androidx.compose.ui.graphics.Color

val AccentLight = Color(0xFF3390EC)
val AccentDark = Color(0xFF5AA7F0)
val BgLight = Color(0xFFFFFFFF)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFEEF1F4)
val OnSurfaceLight = Color(0xFF0F1419)
val OnSurfaceVariantLight = Color(0xFF707579)
val ChatBgLight = Color(0xFFEEF1F4)
val BubbleInLight = Color(0xFFFFFFFF)
val BubbleOutLight = Color(0xFFCFE9FF)
/**
 * The light read tick reuses the accent, so changing AccentLight also changes the ticks.
 */
val TickReadLight = AccentLight
val BgDark = Color(0xFF0E1621)
val SurfaceDark = Color(0xFF17212B)
val SurfaceVariantDark = Color(0xFF232E3C)
val OnSurfaceDark = Color(0xFFE9EDF2)
val OnSurfaceVariantDark = Color(0xFF8A97A3)
val ChatBgDark = Color(0xFF0E1621)
val BubbleInDark = Color(0xFF182533)
val BubbleOutDark = Color(0xFF2B5278)
val TickReadDark = Color(0xFF7FD0FF)
/**
 * Eight avatar colours, shared by both themes.
 */
val AvatarPalette: List<Color> = listOf(Color(0xFFF56A6A), Color(0xFFF5A623), Color(0xFF7C6DF5), Color(0xFF3EC6A0), Color(0xFF3390EC), Color(0xFFE060C0), Color(0xFF6DBE45), Color(0xFFF57C00))
