/*
 * Defines the theme, palette and language choices and turns stored strings back into them. Null or
 * unknown strings fall back to System, Aurora and SimplifiedChinese. The chosen language is
 * applied through AppCompat's per-app locales.
 */
package com.pelrobex.app.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

enum class ThemeMode { System, Light, Dark }

enum class ThemePalette { Aurora, Ocean, Sakura, Mint, Sunset, Cyber, Graphite, Champagne }

enum class LanguageMode(val languageTag: String) {
    SimplifiedChinese("zh-CN"),
    English("en");

    companion object {
        /** The first tag's language decides; an empty list (no per-app locale) gives null. */
        fun fromLanguageTags(tags: String): LanguageMode? {
            // For example, "en-US,zh-CN" reduces to "en", which matches English.
            val language = tags.substringBefore(',').substringBefore('-')
            return entries.firstOrNull { it.languageTag.substringBefore('-') == language }
        }
    }
}

internal fun parseThemeMode(value: String?): ThemeMode =
    runCatching { ThemeMode.valueOf(value.orEmpty()) }.getOrDefault(ThemeMode.System)

internal fun parseThemePalette(value: String?): ThemePalette =
    runCatching { ThemePalette.valueOf(value.orEmpty()) }.getOrDefault(ThemePalette.Aurora)

internal fun parseLanguageMode(value: String?): LanguageMode =
    runCatching { LanguageMode.valueOf(value.orEmpty()) }
        .getOrDefault(LanguageMode.SimplifiedChinese)

internal fun applyApplicationLanguage(language: LanguageMode) {
    val locales = LocaleListCompat.forLanguageTags(language.languageTag)
    // Comparing first skips setApplicationLocales when the locales already match, since setting
    // them can recreate activities.
    if (AppCompatDelegate.getApplicationLocales() != locales) {
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
