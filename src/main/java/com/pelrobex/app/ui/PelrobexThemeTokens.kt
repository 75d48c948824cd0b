/*
 * Combines a chosen palette, its gradient colors and a dark-mode flag.
 */
package com.pelrobex.app.ui

import androidx.compose.ui.graphics.Color

data class PelrobexThemeTokens(
    val palette: ThemePalette,
    val gradient: List<Color>,
    val dark: Boolean,
)
