/*
 * Stores the theme choice as a string in private SharedPreferences and mirrors it in a StateFlow.
 * Call init before relying on theme, or the flow reports "system".
 */
package com.jalrivan.app.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ThemeManager {
    private const val PREFS = "phase4"
    private const val KEY = "app_theme"
    private val _theme = MutableStateFlow("system")
    val theme: StateFlow<String> = _theme

    fun init(ctx: Context) {
        _theme.value = read(ctx)
    }

    fun set(ctx: Context, value: String) {
        // apply writes in the background, while the flow updates at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, value).apply()
        _theme.value = value
    }

    /**
     * The elvis covers getString's nullable return type.
     */
    private fun read(ctx: Context): String = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "system") ?: "system"
}
