/*
 * Maps each ThemePalette to fixed background, primary and gradient colors, and turns the chosen
 * palette plus a light or dark decision into a Material 3 theme. PelrobexTheme looks up the
 * palette's spec and resolves dark mode from ThemeMode. It then derives a ColorScheme through
 * colors, tints the window's system bars to the scheme background, and wraps content in
 * MaterialTheme with the shared typography and shapes. It also provides PelrobexThemeTokens
 * through LocalPelrobexThemeTokens, so descendants can read the palette, its gradient and the dark
 * flag. PaletteSpecs is the one lookup table that both the theme and themePaletteGradient read.
 */
package com.pelrobex.app.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

// PaletteSpec arguments: light background, dark background, light primary, dark primary, gradient
private val PaletteSpecs = mapOf(
    ThemePalette.Aurora to PaletteSpec(
        Color(0xFFF6F7FC), Color(0xFF090B16), Color(0xFF6657E8), Color(0xFF8B7CFF),
        listOf(Color(0xFF0F766E), Color(0xFF3658D4), Color(0xFF7E22CE)),
    ),
    ThemePalette.Ocean to PaletteSpec(
        Color(0xFFF3F8FF), Color(0xFF07111F), Color(0xFF2563EB), Color(0xFF60A5FA),
        listOf(Color(0xFF0369A1), Color(0xFF1D4ED8), Color(0xFF4338CA)),
    ),
    ThemePalette.Sakura to PaletteSpec(
        Color(0xFFFFF6FA), Color(0xFF190B15), Color(0xFFC0266D), Color(0xFFF472B6),
        listOf(Color(0xFFBE185D), Color(0xFFBE123C), Color(0xFF7E22CE)),
    ),
    ThemePalette.Mint to PaletteSpec(
        Color(0xFFF3FBF8), Color(0xFF071511), Color(0xFF047857), Color(0xFF34D399),
        listOf(Color(0xFF047857), Color(0xFF0F766E), Color(0xFF3F6212)),
    ),
    ThemePalette.Sunset to PaletteSpec(
        Color(0xFFFFF7F2), Color(0xFF1A0D0A), Color(0xFFC2410C), Color(0xFFFB923C),
        listOf(Color(0xFFC2410C), Color(0xFFBE123C), Color(0xFF7E22CE)),
    ),
    ThemePalette.Cyber to PaletteSpec(
        Color(0xFFF7F5FF), Color(0xFF080717), Color(0xFF6D28D9), Color(0xFFA78BFA),
        listOf(Color(0xFF0E7490), Color(0xFF6D28D9), Color(0xFFBE185D)),
    ),
    ThemePalette.Graphite to PaletteSpec(
        Color(0xFFF5F6F8), Color(0xFF0D1117), Color(0xFF334155), Color(0xFF94A3B8),
        listOf(Color(0xFF334155), Color(0xFF1D4ED8), Color(0xFF4338CA)),
    ),
    ThemePalette.Champagne to PaletteSpec(
        Color(0xFFFFFAF0), Color(0xFF171108), Color(0xFFA16207), Color(0xFFFBBF24),
        listOf(Color(0xFFA16207), Color(0xFFB45309), Color(0xFF92400E)),
    ),
)

/**
 * This default applies only where no PelrobexTheme is above the caller. Because it is static, a
 * changed value recomposes the whole provided subtree, not just its readers.
 */
val LocalPelrobexThemeTokens = staticCompositionLocalOf {
    // Its dark flag is fixed at false, so callers outside a theme get light-mode tokens even when
    // the system is dark.
    PelrobexThemeTokens(
        ThemePalette.Aurora,
        PaletteSpecs.getValue(ThemePalette.Aurora).gradient,
        false,
    )
}

/**
 * Like PelrobexTheme, this throws for a palette that has no spec.
 */
fun themePaletteGradient(palette: ThemePalette): List<Color> = PaletteSpecs.getValue(palette).gradient

/**
 * Reads the nearest provided tokens; under PelrobexTheme they match the palette and dark decision
 * used for the MaterialTheme colors.
 */
@Composable
fun pelrobexThemeTokens(): PelrobexThemeTokens = LocalPelrobexThemeTokens.current

/**
 * Only five text styles are set here; every other Typography slot keeps the Material 3 default.
 */
private val PelrobexTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 30.sp,
        letterSpacing = (-0.6).sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
    ),
)

/**
 * extraSmall and extraLarge are not passed, so they keep Material 3 defaults.
 */
private val PelrobexShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(28.dp),
)

/**
 * Container, surface and outline colors come from laying a translucent color over the opaque
 * background with compositeOver, so the result stays opaque and follows the palette. Per channel
 * the result is alpha times the top plus (1 - alpha) times the bottom: with alpha 0.12, a top
 * channel of 200 over a bottom of 10 gives 24 + 8.8, about 33.
 */
private fun colors(spec: PaletteSpec, dark: Boolean): ColorScheme =
    if (dark) {
        // In dark mode secondary reuses the dark primary, and surface, surfaceVariant and
        // outlineVariant are the background lifted by white at 6, 10 and 15 percent.
        darkColorScheme(
            primary = spec.darkPrimary,
            onPrimary = Color(0xFF090B16),
            primaryContainer = spec.darkPrimary.copy(alpha = 0.12f).compositeOver(spec.darkBackground),
            onPrimaryContainer = Color(0xFFF6F7FB),
            secondary = spec.darkPrimary,
            secondaryContainer = spec.darkPrimary.copy(alpha = 0.18f).compositeOver(spec.darkBackground),
            onSecondaryContainer = Color(0xFFF6F7FB),
            tertiary = spec.gradient.last(),
            background = spec.darkBackground,
            onBackground = Color(0xFFF6F7FB),
            surface = Color.White.copy(alpha = 0.06f).compositeOver(spec.darkBackground),
            onSurface = Color(0xFFF6F7FB),
            surfaceVariant = Color.White.copy(alpha = 0.10f).compositeOver(spec.darkBackground),
            onSurfaceVariant = Color(0xFFADB5C7),
            outlineVariant = Color.White.copy(alpha = 0.15f).compositeOver(spec.darkBackground),
            error = Color(0xFFFF7188),
        )
    } else {
        // In light mode secondary is the gradient's first color instead, surface is plain white,
        // and the variants are the light primary at low alpha over the background. In both
        // branches tertiary is gradient.last(), which throws on an empty gradient.
        lightColorScheme(
            primary = spec.lightPrimary,
            onPrimary = Color.White,
            primaryContainer = spec.lightPrimary.copy(alpha = 0.12f).compositeOver(spec.lightBackground),
            onPrimaryContainer = Color(0xFF141827),
            secondary = spec.gradient.first(),
            secondaryContainer = spec.lightPrimary.copy(alpha = 0.10f).compositeOver(spec.lightBackground),
            onSecondaryContainer = Color(0xFF141827),
            tertiary = spec.gradient.last(),
            background = spec.lightBackground,
            onBackground = Color(0xFF141827),
            surface = Color.White,
            onSurface = Color(0xFF141827),
            surfaceVariant = spec.lightPrimary.copy(alpha = 0.05f).compositeOver(spec.lightBackground),
            onSurfaceVariant = Color(0xFF687086),
            outlineVariant = spec.lightPrimary.copy(alpha = 0.14f).compositeOver(spec.lightBackground),
            error = Color(0xFFF04461),
        )
    }

@Composable
fun PelrobexTheme(
    mode: ThemeMode = ThemeMode.System,
    palette: ThemePalette = ThemePalette.Aurora,
    content: @Composable () -> Unit,
) {
    // getValue throws NoSuchElementException when the palette has no entry in PaletteSpecs, so
    // every ThemePalette passed here needs a spec.
    val spec = PaletteSpecs.getValue(palette)
    // This when is an expression with no else branch, so a new ThemeMode value will not compile
    // until it gets a branch here.
    val dark = when (mode) {
        // isSystemInDarkTheme reads the current configuration, so a system theme switch recomposes
        // this with the new value.
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // The scheme is rebuilt on each recomposition; nothing here caches it.
    val scheme = colors(spec, dark)
    val view = LocalView.current

    // isInEditMode is true in layout previews, where there is no real window to change, so the bar
    // update is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bars change only once the new
        // scheme is committed. If the view's context is not itself an Activity, the safe cast
        // yields null and the bars are left untouched.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                window.statusBarColor = scheme.background.toArgb()
                window.navigationBarColor = scheme.background.toArgb()
                WindowCompat.getInsetsController(window, view).apply {
                    // A light-appearance bar draws dark icons, which suit the light background, so
                    // both flags are the inverse of dark.
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
        }
    }

    // The tokens carry the same palette and dark flag that built scheme, so drawing that reads
    // pelrobexThemeTokens stays consistent with the Material colors.
    CompositionLocalProvider(
        LocalPelrobexThemeTokens provides PelrobexThemeTokens(
            palette,
            spec.gradient,
            dark,
        ),
    ) {
        // MaterialTheme sits inside the provider, so content sees both the Material theme and the
        // tokens.
        MaterialTheme(
            colorScheme = scheme,
            typography = PelrobexTypography,
            shapes = PelrobexShapes,
            content = content,
        )
    }
}
