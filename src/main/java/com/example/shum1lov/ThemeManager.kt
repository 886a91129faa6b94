/*
 * Keeps the chosen theme in private SharedPreferences and maps it to an AppCompatDelegate night
 * mode. applySavedTheme applies the stored choice at startup, and toggleTheme switches between the
 * two themes, saves the result and applies it at once.
 */
package com.example.shum1lov

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object ThemeManager {

    private const val PREFS_NAME = "theme_prefs"
    private const val KEY_THEME = "theme"

    /**
     * prefValue is the string stored in preferences, and nightMode is the AppCompat constant
     * applied for it.
     */
    enum class AppTheme(val prefValue: String, val nightMode: Int) {
        Night("night", AppCompatDelegate.MODE_NIGHT_YES),
        Urban("urban", AppCompatDelegate.MODE_NIGHT_NO)
    }

    fun applySavedTheme(context: Context) {
        val theme = currentTheme(context)
        AppCompatDelegate.setDefaultNightMode(theme.nightMode)
    }

    /**
     * A missing key and any unrecognised string both resolve to Night, so a stored "day" gives
     * Night.
     */
    fun currentTheme(context: Context): AppTheme {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_THEME, AppTheme.Night.prefValue)

        // The legacy "amoled" value maps to Urban.
        if (stored == "amoled") return AppTheme.Urban
        return AppTheme.entries.firstOrNull { it.prefValue == stored } ?: AppTheme.Night
    }

    fun toggleTheme(context: Context): AppTheme {
        val current = currentTheme(context)
        val next = when (current) {
            AppTheme.Night -> AppTheme.Urban
            AppTheme.Urban -> AppTheme.Night
        }

        // apply() writes in the background, but the in-memory preferences change at once, so an
        // immediate currentTheme call already returns next.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME, next.prefValue)
            .apply()

        AppCompatDelegate.setDefaultNightMode(next.nightMode)
        return next
    }

    fun isDarkMode(context: Context): Boolean = true
}
