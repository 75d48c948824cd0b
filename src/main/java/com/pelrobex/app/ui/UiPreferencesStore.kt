/*
 * Stores UI language, theme mode and palette in a private SharedPreferences file and rebuilds them
 * as UiPreferences. load merges the stored language with the platform per-app locale and writes
 * the result back. Each setter reloads, replaces one field and saves.
 */
package com.pelrobex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

class UiPreferencesStore(context: Context) {
    val values: SharedPreferences = context.getSharedPreferences("pelrobex-ui", Context.MODE_PRIVATE)

    fun load(): UiPreferences {
        val storedLanguage = values.getString("language", null)
        val platformLanguage = LanguageMode.fromLanguageTags(
            AppCompatDelegate.getApplicationLocales().toLanguageTags()
        )
        // A per-app locale set by the system takes precedence over the stored language.
        val language =
            if (platformLanguage != null && platformLanguage.name != storedLanguage) {
                // Taken only when the platform locale maps to a mode whose name differs from the
                // stored string. An equal name falls through to parsing the stored value.
                platformLanguage
            } else if (storedLanguage != null) {
                parseLanguageMode(storedLanguage)
            } else {
                // Used when nothing is stored and no platform locale maps to a mode.
                LanguageMode.SimplifiedChinese
            }
        val preferences = UiPreferences(
            language = language,
            themeMode = parseThemeMode(values.getString("themeMode", "System")),
            themePalette = parseThemePalette(values.getString("themePalette", "Aurora"))
        )
        // Writing back keeps the platform-derived language and defaults stored after every load.
        save(preferences)
        return preferences
    }

    /**
     * Starting from load() means a changed platform locale is picked up before one field is
     * replaced.
     */
    fun setThemeMode(mode: String): UiPreferences = load().copy(themeMode = parseThemeMode(mode)).also(::save)

    fun setThemePalette(palette: String): UiPreferences =
        load().copy(themePalette = parseThemePalette(palette)).also(::save)

    fun setLanguage(language: String): UiPreferences = load().copy(language = parseLanguageMode(language)).also(::save)

    /**
     * apply() commits asynchronously. The stored strings are the name values that load passes back
     * to the parse functions.
     */
    fun save(preferences: UiPreferences) {
        values.edit()
            .putString("language", preferences.language.name)
            .putString("themeMode", preferences.themeMode.name)
            .putString("themePalette", preferences.themePalette.name)
            .apply()
    }
}
