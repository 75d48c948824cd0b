/*
 * Robolectric tests for UI settings. They cover how UiPreferencesStore saves, reloads and defaults
 * its values, why the platform per-app locale takes precedence over the stored language, the
 * length and match rules for new passwords, and how the theme composable resolves System mode from
 * the device's night qualifier.
 */
package com.pelrobex.app.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.core.os.LocaleListCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UiSettingsTest {
    @Test
    fun storeDefaultsRoundTripAndUnknownNames() {
        val store = UiPreferencesStore(RuntimeEnvironment.getApplication())
        // A store with nothing saved loads the defaults: SimplifiedChinese, System and Aurora.
        assertEquals(UiPreferences(LanguageMode.SimplifiedChinese, ThemeMode.System, ThemePalette.Aurora), store.load())
        store.setThemeMode("Dark")
        store.setThemePalette("Champagne")
        store.setLanguage("English")
        // A second store instance reads the same saved values, which shows they are persisted and
        // not only held in the first object.
        val reloaded = UiPreferencesStore(RuntimeEnvironment.getApplication()).load()
        assertEquals(UiPreferences(LanguageMode.English, ThemeMode.Dark, ThemePalette.Champagne), reloaded)
        // An unknown mode name falls back to System. setThemeMode returns the updated preferences,
        // so the result can be read directly.
        assertEquals(ThemeMode.System, store.setThemeMode("Sepia").themeMode)
    }

    @Test
    fun perAppLocaleFromThePlatformWinsOverTheStoredLanguage() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val store = UiPreferencesStore(controller.get())
        store.save(UiPreferences(LanguageMode.SimplifiedChinese, ThemeMode.Light, ThemePalette.Ocean))
        // The platform locale is set after Chinese was saved. load must report English and also
        // write "English" back into the stored values.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en-US"))
        assertEquals(UiPreferences(LanguageMode.English, ThemeMode.Light, ThemePalette.Ocean), store.load())
        assertEquals("English", store.values.getString("language", null))
        // Switching the application language back through applyApplicationLanguage changes what
        // the next load returns.
        applyApplicationLanguage(LanguageMode.SimplifiedChinese)
        assertEquals(LanguageMode.SimplifiedChinese, store.load().language)
        controller.pause().stop().destroy()
    }

    @Test
    fun newPasswordLimits() {
        // Seven characters is too short. Length is checked before the match, so 65 equal
        // characters still give InvalidLength.
        assertEquals(PasswordValidation.InvalidLength, validateNewPassword("1234567", "other"))
        assertEquals(PasswordValidation.InvalidLength, validateNewPassword("a".repeat(65), "a".repeat(65)))
        // 64 code points of 4 UTF-8 bytes each: 128 UTF-16 chars, 256 bytes, still valid.
        val faces = "\uD83D\uDE00".repeat(64)
        assertEquals(PasswordValidation.Valid, validateNewPassword(faces, faces))
        // The lengths are valid and the values differ only in the last character, so the result is
        // Mismatch.
        assertEquals(PasswordValidation.Mismatch, validateNewPassword("12345678", "12345679"))
    }

    @Test
    @Config(qualifiers = "night")
    fun systemModeFollowsTheDeviceAndThePaletteSetsTheScheme() {
        // Computes the gradient for every palette so that any entry that throws fails the test.
        ThemePalette.entries.forEach(::themePaletteGradient)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var tokens: PelrobexThemeTokens? = null
        var background = Color.Unspecified
        activity.setContent {
            PelrobexTheme(ThemeMode.System, ThemePalette.Mint) {
                tokens = pelrobexThemeTokens()
                background = MaterialTheme.colorScheme.background
            }
        }
        // Idling the main looper runs the composition, which fills tokens and background before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // The dark flag is true because System mode follows the night qualifier set on this test.
        assertEquals(PelrobexThemeTokens(ThemePalette.Mint, themePaletteGradient(ThemePalette.Mint), true), tokens)
        // The Material background must be the dark colour of the Mint palette.
        assertEquals(Color(0xFF071511), background)
    }
}
