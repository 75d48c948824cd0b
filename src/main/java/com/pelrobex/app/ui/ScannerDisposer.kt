/*
 * Closes the wrapped ML Kit scanner as the cleanup step of a Compose DisposableEffect.
 */
package com.pelrobex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner

// Releases the barcode scanner when the effect leaves the composition.
private class ScannerDisposer(private val scanner: BarcodeScanner) : DisposableEffectResult {
    override fun dispose() = scanner.close()
}
