/*
 * Groups the language, theme mode and palette choices into one value.
 */
package com.pelrobex.app.ui

data class UiPreferences(
    val language: LanguageMode,
    val themeMode: ThemeMode,
    val themePalette: ThemePalette,
)
