/*
 * Turns a picked gallery image into Compose state: a decoded account card goes to pendingCard, any
 * failure sets an error string resource, and the reading flag is cleared last.
 */
package com.pelrobex.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.pelrobex.app.R
import com.pelrobex.app.account.AccountQrCode
import java.util.concurrent.CancellationException

// Decodes an account QR code from a picked gallery image; any failure or empty result is reported as an invalid image.
private suspend fun readGalleryQrImage(
    context: Context,
    uri: Uri?,
    scanner: BarcodeScanner,
    pendingCard: MutableState<AccountQrCode?>,
    localError: MutableIntState,
    reading: MutableState<Boolean>,
) {
    try {
        val decoded = readAccountQrImage(context, uri!!, scanner)
        // A null result also overwrites any earlier pending card.
        pendingCard.value = decoded
        if (decoded == null) localError.intValue = R.string.qr_image_invalid
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as an invalid image by the
        // catch below.
        throw e
    } catch (_: Exception) {
        localError.intValue = R.string.qr_image_invalid
    } finally {
        // Runs on every path, cancellation included.
        reading.value = false
    }
}
