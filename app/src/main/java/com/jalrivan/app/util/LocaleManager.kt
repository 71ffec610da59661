package com.jalrivan.app.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app language chosen in Settings: "system", "en" or "ru". It is applied to each activity's
 * base context, so a change takes effect when the activity is recreated.
 */
object LocaleManager {
    // Same preference file as the theme.
    private const val PREFS = "phase4"
    private const val KEY = "app_language"

    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "system") ?: "system"

    fun set(ctx: Context, language: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language).apply()
    }

    /** Returns [base] with the chosen language applied; "system" leaves it unchanged. */
    fun wrap(base: Context): Context {
        val language = get(base)
        if (language == "system") return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        return base.createConfigurationContext(config)
    }
}
