package com.pelrobex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

class UiPreferencesStore(context: Context) {
    val values: SharedPreferences = context.getSharedPreferences("pelrobex-ui", Context.MODE_PRIVATE)

    /**
     * With nothing stored, uses simplified Chinese, the System theme and the Aurora palette.
     */
    fun load(): UiPreferences {
        val storedLanguage = values.getString("language", null)
        val platformLanguage = LanguageMode.fromLanguageTags(
            AppCompatDelegate.getApplicationLocales().toLanguageTags()
        )
        // A per-app locale set by the system takes precedence over the stored language.
        val language =
            if (platformLanguage != null && platformLanguage.name != storedLanguage) {
                platformLanguage
            } else if (storedLanguage != null) {
                storedLanguage.parseLanguageMode()
            } else {
                LanguageMode.SimplifiedChinese
            }
        val preferences = UiPreferences(
            language = language,
            themeMode = values.getString("themeMode", "System").parseThemeMode(),
            themePalette = values.getString("themePalette", "Aurora")
                .parseThemePalette()
        )
        // Writing back persists the defaults and any platform locale, so the next load finds the
        // stored name equal to the platform one.
        save(preferences)
        return preferences
    }

    fun save(preferences: UiPreferences) {
        // apply() updates memory at once and writes to disk in the background, so load() does not
        // block on this.
        values.edit()
            .putString("language", preferences.language.name)
            .putString("themeMode", preferences.themeMode.name)
            .putString("themePalette", preferences.themePalette.name)
            .apply()
    }
}
