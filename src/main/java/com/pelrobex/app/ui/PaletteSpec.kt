/*
 * Pairs light and dark background and primary colors with a gradient color list.
 */
package com.pelrobex.app.ui

import androidx.compose.ui.graphics.Color

internal data class PaletteSpec(
    val lightBackground: Color,
    val darkBackground: Color,
    val lightPrimary: Color,
    val darkPrimary: Color,
    val gradient: List<Color>,
)
