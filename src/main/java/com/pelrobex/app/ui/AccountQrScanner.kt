/*
 * Runs a full-screen QR login dialog in which an account code comes from either a live camera feed
 * or a picked gallery image, both decoded by one shared ML Kit QR detector. Camera frames flow
 * through AccountQrCamera and picked images through readAccountQrImage; both end in
 * scanAccountCode, which yields a code only when exactly one distinct raw value parses. A found
 * code replaces the scanning UI with AccountQrResult, which receives setters for the code, the
 * error text and the submitting flag. Submitting blocks every way of closing the dialog, and
 * picking an image pauses the camera so that only one source can set the code.
 */
package com.pelrobex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.pelrobex.app.R
import com.pelrobex.app.account.AccountQrCode
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Full-screen QR login dialog: camera scanning, gallery-image fallback and confirmation. */
@Composable
fun AccountQrScanner(dismiss: () -> Unit, login: suspend (AccountQrCode) -> Unit) {
    // Read only once, as the starting value of cameraEnabled; after that the permission launcher's
    // callback keeps that state current.
    fun cameraGranted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detector = remember {
        // One QR-only detector shared by the camera and gallery-image paths; closed on disposal.
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
        )
    }
    // The detector is created once per composition, so it is closed exactly once, when the dialog
    // leaves composition.
    DisposableEffect(detector) {
        onDispose { detector.close() }
    }
    var code by remember { mutableStateOf<AccountQrCode?>(null) }
    var readingImage by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    // Text set only through AccountQrResult's setError callback and handed back to it on each
    // recomposition.
    var safeError by remember { mutableStateOf("") }
    // Holds a string resource id, with 0 meaning no error; both the image path and the camera path
    // write to it.
    var localError by remember { mutableIntStateOf(0) }
    var cameraEnabled by remember { mutableStateOf(cameraGranted(context)) }
    // A denial sets the permission message, which then takes the place of the camera box.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraEnabled = granted
        localError = if (granted) 0 else R.string.qr_camera_permission
    }
    val hasCamera = remember {
        // The result is remembered, so the camera check runs only once per composition.
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Photo Picker needs no storage permission; the ImageOnly filter limits the selection to images.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { selected ->
        if (selected != null && !readingImage && !submitting) {
            // Clearing the code and the error first means a failed read never leaves a stale code
            // or message behind.
            code = null
            localError = 0
            // Setting this flag hides the camera box, which disposes AccountQrCamera and stops its
            // frames from setting the code during the read.
            readingImage = true
            scope.launch {
                try {
                    // The application context is used because the read outlives this composable's
                    // frame on the IO dispatcher.
                    readAccountQrImage(context.applicationContext, selected, detector)?.let { found ->
                        code = found
                    } ?: run {
                        localError = R.string.qr_image_invalid
                    }
                } catch (exception: Exception) {
                    // Cancellation is rethrown so that the read stops when the dialog's scope is
                    // cancelled; any other failure becomes the invalid-image message.
                    if (exception is CancellationException) throw exception
                    localError = R.string.qr_image_invalid
                } finally {
                    readingImage = false
                }
            }
        }
    }
    // Because the key is a remembered constant, this runs once each time the dialog enters
    // composition.
    LaunchedEffect(hasCamera) {
        // Ask for camera access once when the device has a camera and access is not granted yet.
        if (hasCamera && !cameraEnabled) {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    val danger = Color(0xFFFFBAC6)
    val surfaceColor = Color(0xFF0B1120)
    val foreground = Color(0xFFF3F6FF)
    // Copied to a plain local, because a delegated state property cannot be smart-cast to
    // non-null.
    val foundCode = code
    // The lambda reads submitting when it is called, not when it is created, so a dismiss request
    // during a login is always ignored.
    val close = remember(dismiss) { { if (!submitting) dismiss() } }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnBackPress = !submitting,
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Column(
            Modifier.fillMaxSize().background(surfaceColor).systemBarsPadding().testTag("qr-scanner"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = dismiss, enabled = !submitting) { AccountQrBackIcon(foreground) }
                Text(
                    stringResource(R.string.qr_login),
                    color = foreground,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
            ) {
                if (foundCode != null) {
                    Surface(Modifier.widthIn(max = 360.dp).fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
                        // The three lambdas let the result view replace or clear the code, set the
                        // error text, and switch the submitting flag that locks dismissal.
                        AccountQrResult(foundCode, scope, login, safeError, submitting, setCode = { code = it }, setError = { safeError = it }, setSubmitting = { submitting = it })
                    }
                } else {
                    // After a camera failure the box stays hidden until the error changes, for
                    // example when picking an image resets it to 0.
                    if (hasCamera && cameraEnabled && !readingImage && localError != R.string.qr_camera_unavailable) {
                        Box(Modifier.widthIn(max = 300.dp).fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(18.dp))) {
                            AccountQrCamera(detector, onResult = { result ->
                                if (!readingImage && code == null) {
                                    if (result != null) {
                                        localError = 0
                                        code = result
                                    } else {
                                        localError = R.string.qr_image_invalid
                                    }
                                }
                            }, onFailure = { localError = R.string.qr_camera_unavailable })
                            Canvas(Modifier.matchParentSize()) {
                                val stroke = 3.dp.toPx()
                                // Decorative viewfinder only; the complete frame is the decoder input.
                                drawRoundRect(Color(0xFF91A2FF), cornerRadius = CornerRadius(18.dp.toPx()), style = Stroke(stroke))
                            }
                        }
                        Text(stringResource(R.string.qr_camera_aim), color = foreground, textAlign = TextAlign.Center)
                    }
                    if (readingImage) {
                        CircularProgressIndicator(modifier = Modifier.size(26.dp), color = Color(0xFF91A2FF))
                    }
                    // When the device has no camera and no other error is set, the unavailable
                    // message is shown so that the empty space has an explanation.
                    if (localError != 0 || !hasCamera) {
                        Text(
                            stringResource(if (localError != 0) localError else R.string.qr_camera_unavailable),
                            color = danger,
                            textAlign = TextAlign.Center
                        )
                    }
                    // This offers a new request after a denial; it appears only while no image
                    // read is running.
                    if (hasCamera && !cameraEnabled && !readingImage) {
                        TextButton(
                            onClick = { cameraPermission.launch(Manifest.permission.CAMERA) },
                            colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFB0C0FF))
                        ) { Text("Open camera permission") }
                    }
                    OutlinedButton(
                        onClick = {
                            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        modifier = Modifier.testTag("qr-choose-image"),
                        enabled = !readingImage,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = foreground)
                    ) { Text("Choose QR image") }
                }
            }
        }
    }
}

@Composable
fun AccountQrCamera(
    scanner: BarcodeScanner,
    onResult: (AccountQrCode?) -> Unit,
    onFailure: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer and listeners are set up once in the effect below, so these holders let them
    // call the latest callbacks without rebinding the camera.
    val currentOnResult by rememberUpdatedState(onResult)
    val currentOnFailure by rememberUpdatedState(onFailure)
    val previewView = remember(context) {
        // COMPATIBLE mode uses a TextureView-based preview.
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE }
    }
    AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
    // The camera is rebound only when the lifecycle owner, the view or the detector changes; new
    // callbacks alone do not rebind it.
    DisposableEffect(lifecycleOwner, previewView, scanner) {
        val executor = ContextCompat.getMainExecutor(context)
        val cameraFuture = ProcessCameraProvider.getInstance(context)
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so at most
        // one frame waits and decoding never falls behind the camera.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Cleared on disposal, so that detector results, provider callbacks and analyzer calls
        // that arrive late do nothing after this effect ends.
        var active = true
        // Recorded before binding, so that onDispose can unbind these use cases even if binding is
        // still under way.
        var boundProvider: ProcessCameraProvider? = null
        analysis.setAnalyzer(executor) { imageProxy ->
            val mediaImage = imageProxy.image
            if (!active || mediaImage == null) {
                // Every path closes the proxy, because CameraX delivers no further frames until
                // the current one is closed.
                imageProxy.close()
            } else try {
                scanner.process(InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees))
                    // Release the frame once the detector is done with it.
                    .addOnCompleteListener(executor) { task ->
                        imageProxy.close()
                        // The else belongs to the inner if: a failed task reports failure, and a
                        // successful task with an empty barcode list is ignored, so frames with no
                        // QR code change nothing.
                        if (active) if (!task.isSuccessful) currentOnFailure()
                        else task.result.takeIf(List<Barcode>::isNotEmpty)?.let { currentOnResult(scanAccountCode(it)) }
                    }
            } catch (exception: Exception) {
                imageProxy.close()
                // This covers a synchronous throw from building the input image or from starting
                // the process call.
                if (active) currentOnFailure()
            }
        }
        cameraFuture.addListener({
            // The provider future may finish after disposal; binding then would attach use cases
            // that onDispose has already passed.
            if (!active) return@addListener
            try {
                val provider = cameraFuture.get()
                val selector = when {
                    // The back camera is preferred; if there is no front camera either,
                    // bindToLifecycle throws and the catch reports failure.
                    provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
                    else -> CameraSelector.DEFAULT_FRONT_CAMERA
                }
                boundProvider = provider
                provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
            } catch (exception: Exception) {
                currentOnFailure()
            }
        }, executor)
        onDispose {
            active = false
            // Removing the analyzer and unbinding only this preview and this analysis leaves any
            // other use cases bound to the shared provider untouched.
            analysis.clearAnalyzer()
            boundProvider?.unbind(analysis, preview)
            boundProvider = null
        }
    }
}

/**
 * Taking distinct values first means that the same code detected twice still counts as one. For
 * example, two barcodes with equal raw values give one parsed code, while two different parseable
 * values give null from singleOrNull.
 */
fun scanAccountCode(barcodes: List<Barcode>): AccountQrCode? = barcodes.mapNotNull { barcode ->
    barcode.rawValue
}.distinct().mapNotNull(AccountQrCode::parse).singleOrNull()

/**
 * Decodes the image off the main thread, downsampled so that it fits in memory, then waits for the
 * detector and returns one parsed code or null. It returns null for an unreadable image, a failed
 * detection, or an ambiguous result.
 */
suspend fun readAccountQrImage(context: Context, uri: Uri, scanner: BarcodeScanner): AccountQrCode? {
    val bitmap = withContext(Dispatchers.IO) {
        // The first pass reads only the image header to get its size; the stream is used up by it,
        // so the pixels are decoded from a second stream.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        // If the stream could not be opened or the header could not be decoded, the sizes stay
        // below 1 and the function returns null.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return@withContext null
        var sample = 1
        // Downsample by powers of two until the longest side fits in 2048 pixels.
        while (largest / sample > 2048) sample *= 2
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            })
        }
    } ?: return null
    // This bridges the ML Kit Task callback into the coroutine; the isActive checks stop a resume
    // after the caller has been cancelled.
    return suspendCancellableCoroutine<AccountQrCode?> { continuation ->
        try {
            // A rotation of 0 means the pixels are analyzed in the orientation BitmapFactory
            // decoded them.
            scanner.process(InputImage.fromBitmap(bitmap, 0)).addOnCompleteListener { task ->
                bitmap.recycle()
                if (continuation.isActive) continuation.resume(if (task.isSuccessful) scanAccountCode(task.result) else null)
            }
        } catch (exception: Exception) {
            bitmap.recycle()
            if (continuation.isActive) continuation.resume(null)
        }
    }
}
