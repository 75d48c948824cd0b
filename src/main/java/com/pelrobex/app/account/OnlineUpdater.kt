/*
 * Checks for a signed release, downloads it and hands it to the system installer, publishing each
 * step through one StateFlow of State that a screen can observe. check, download and install each
 * start a single coroutine job on the given scope and do nothing while the previous job is still
 * running, so a release must be checked, then downloaded (ready), then installed. verify accepts a
 * manifest only if an Ed25519 signature over its exact text checks out and its fields fit this
 * build and its URL shape; matches then compares a file's size and SHA-256 with that manifest.
 * Shared preferences hold the last check time, a stored install status and a rollout bucket.
 */
package com.pelrobex.app.account

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

class OnlineUpdater(context: Context, private val scope: CoroutineScope) {
    internal val context = context.applicationContext
    private val preferences = context.getSharedPreferences("pelrobex-online-update", Context.MODE_PRIVATE)
    internal val directory = File(context.filesDir, "updates").apply { mkdirs() }
    internal val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * The single in-flight coroutine; nothing else tracks concurrent work, so every entry point
     * guards on its completion.
     */
    private var job: Job? = null

    fun dismiss() {
        // The condition is true when there is no job or it has completed, so hiding the dialog is
        // ignored while work runs.
        if (job?.isCompleted != false) mutableState.value = mutableState.value.copy(visible = false)
    }

    fun cancel() {
        // Only download turns cancellation into a message (UpdateCancelled); in every case the
        // finally blocks still clear busy.
        job?.cancel()
    }

    // shows the stored result of an earlier install once, then clears it
    fun resume() {
        // Int.MIN_VALUE marks an absent key, so a stored status is shown exactly once before being
        // removed.
        val status = preferences.getInt("installStatus", Int.MIN_VALUE)
        if (status == Int.MIN_VALUE) return
        preferences.edit().remove("installStatus").apply()
        // Any stored status other than STATUS_SUCCESS is reported as a failed install.
        mutableState.value = mutableState.value.copy(visible = true, message = if (status == PackageInstaller.STATUS_SUCCESS) "UpdateCurrent" else "UpdateInstallFailed")
    }

    fun check(quiet: Boolean = false) {
        if (job?.isCompleted == false) return
        // Quiet checks are throttled to one per 24 hours: checkedAt 10 hours ago returns here, 25
        // hours ago proceeds; the default of 0 lets the first quiet check run.
        if (quiet && System.currentTimeMillis() - preferences.getLong("checkedAt", 0) < TimeUnit.HOURS.toMillis(24)) return
        job = scope.launch {
            mutableState.value = mutableState.value.copy(visible = !quiet, busy = true, message = "UpdateChecking")
            try {
                val release = withContext(Dispatchers.IO) { updateFromControlPlane() }
                // Written only after a successful lookup, so a failed quiet check is retried on
                // the next call.
                preferences.edit().putLong("checkedAt", System.currentTimeMillis()).apply()
                val ready = release != null && withContext(Dispatchers.IO) { checkReadyMatches(release) }
                // Replaces the whole State, resetting progress; a quiet check becomes visible only
                // when a release was found.
                mutableState.value = State(visible = !quiet || release != null, message = if (release == null) "UpdateCurrent" else "UpdateAvailable", release = release, ready = ready)
                // With no newer release, the stored pending file is dropped so pending() and the
                // failure fallback stop offering it.
                if (release == null) File(directory, "pending.json").delete()
            } catch (error: CancellationException) {
                // Rethrown so the coroutine actually cancels; finally still clears busy.
                throw error
            } catch (e: Exception) {
                // fall back to a previously stored release
                val pending = withContext(Dispatchers.IO) { loadPending() }
                val ready = pending != null && withContext(Dispatchers.IO) { checkPendingMatches(pending) }
                mutableState.value = State(visible = !quiet, message = "UpdateCheckFailed", release = pending, ready = ready)
            } finally {
                mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }

    fun download() {
        val release = mutableState.value.release ?: return
        if (job?.isCompleted == false) return
        job = scope.launch {
            mutableState.value = mutableState.value.copy(busy = true, message = "UpdateDownloading", progress = 0)
            try {
                withContext(Dispatchers.IO) { downloadRelease(release) }
                // ready becomes true only when downloadRelease returns without throwing.
                mutableState.value = mutableState.value.copy(message = "UpdateReady", progress = 100, ready = true)
            } catch (error: CancellationException) {
                mutableState.value = mutableState.value.copy(message = "UpdateCancelled")
                throw error
            } catch (e: Exception) {
                mutableState.value = mutableState.value.copy(message = "UpdateDownloadFailed")
            } finally {
                mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }

    fun install(beforeInstall: suspend () -> Unit) {
        val release = mutableState.value.release ?: return
        // Requires a release whose file was confirmed ready by check or download.
        if (job?.isCompleted == false || !mutableState.value.ready) return
        // Without install permission, the settings page for this package is opened instead, and
        // install must be called again afterwards; FLAG_ACTIVITY_NEW_TASK is required because the
        // application context is not an activity.
        if (!context.packageManager.canRequestPackageInstalls()) {
            try {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                mutableState.value = mutableState.value.copy(message = "UpdateAllowSource")
            } catch (e: RuntimeException) {
                mutableState.value = mutableState.value.copy(message = "UpdateInstallFailed")
            }
            return
        }
        job = scope.launch {
            mutableState.value = mutableState.value.copy(busy = true, message = "UpdateInstalling")
            try {
                // Runs inside the job before handing off, so an exception from it is reported as
                // UpdateInstallFailed.
                beforeInstall()
                withContext(Dispatchers.IO) { installRelease(release) }
                // installRelease has returned, but the system still asks the user; the outcome
                // arrives later through resume.
                mutableState.value = mutableState.value.copy(message = "UpdateConfirmSystem")
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutableState.value = mutableState.value.copy(message = "UpdateInstallFailed")
            } finally {
                mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }

    /**
     * Named after the manifest hash, which verify restricts to 64 hex characters, so the name
     * stays inside the directory.
     */
    fun fileFor(manifest: JSONObject) = File(directory, "${manifest.getString("sha256")}.apk")
    /**
     * Reads pending.json (1 to 131072 bytes) and rebuilds a ReleaseView from the raw manifest text
     * so the signature covers the same bytes; any exception, including a failed verify, yields
     * null.
     */
    fun pending() = runCatching {
        val file = File(directory, "pending.json")
        kotlin.check(file.length() in 1..131072)
        val root = JSONObject(file.readText())
        val raw = root.getString("manifest")
        val manifest = JSONObject(raw)
        ReleaseView(manifest.getString("version"), manifest.getString("minimumSupportedVersion"), manifest.getString("notes"), manifest.getString("downloadUrl"), raw, root.getString("signature")).also { verify(it) }
    }.getOrNull()

    data class State(val visible: Boolean = false, val busy: Boolean = false, val message: String = "", val progress: Int = 0, val release: ReleaseView? = null, val ready: Boolean = false)

    companion object {
        // Returns a persistent number in 0..99, drawing a new random one when the stored value is
        // missing (-1) or out of range.
        fun bucket(context: Context): Int {
            val preferences = context.getSharedPreferences("pelrobex-online-update", Context.MODE_PRIVATE)
            var bucket = preferences.getInt("bucket", -1)
            if (bucket in 0..99) return bucket
            bucket = SecureRandom().nextInt(100)
            preferences.edit().putInt("bucket", bucket).apply()
            return bucket
        }

        // Picks the first device ABI, in device order, that is one of the three listed; ["x86",
        // "armeabi-v7a"] gives "armeabi-v7a", and null or no match gives "universal".
        internal fun architecture(supported: Array<String>? = Build.SUPPORTED_ABIS) = supported?.firstOrNull { it in listOf("arm64-v8a", "armeabi-v7a", "x86_64") } ?: "universal"

        // Setting: a run against a control-plane stand-in points pelrobex.updateKeys at the key it prints.
        internal fun verify(release: ReleaseView, keys: String = System.getProperty("pelrobex.updateKeys", "ErooLbqULRDEmJvLBWI8W4Ujer3mwtxjBShVGQVY1So="), now: Long = System.currentTimeMillis() / 1000, sdk: Int = Build.VERSION.SDK_INT, architecture: String = architecture()): JSONObject {
            val bytes = release.manifest.toByteArray(Charsets.UTF_8)
            // Sizes are bounded before any decoding; a malformed Base64 signature throws from the
            // decoder below.
            check(bytes.size in 1..65536 && release.signature.length <= 256) { "UpdateVerificationFailed" }
            val signature = Base64.getDecoder().decode(release.signature)
            // An Ed25519 signature is exactly 64 bytes.
            check(signature.size == 64)
            val publicKeys = keys.split(',')
            // One or two comma-separated keys; "a,b,c" fails here.
            check(publicKeys.size in 1..2)
            // Accepts if any key verifies; a malformed key fails only its own attempt through
            // runCatching.
            val signed = publicKeys.any { publicKey ->
                runCatching {
                    val public = Base64.getDecoder().decode(publicKey.trim())
                    check(public.size == 32)
                    // The signature is checked over the UTF-8 bytes of the manifest text before it
                    // is parsed, and the fields below are parsed from that same text.
                    val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(public, 0)); update(bytes, 0, bytes.size) }
                    check(verifier.verifySignature(signature))
                }.isSuccess
            }
            check(signed) { "UpdateVerificationFailed" }
            val manifest = JSONObject(release.manifest)
            val url = manifest.getString("downloadUrl")
            val uri = URI(url)
            val sha = manifest.getString("sha256")
            // the manifest must target this build and point to an https .apk under /updates/<sha256>/ on a known host
            val safeUrl = manifest.getInt("schema") == 1 && manifest.getString("edition") == "anytls" && manifest.getString("environment") == "sandbox" && manifest.getString("channel") == "beta" && manifest.getString("platform") == "android" && manifest.getString("architecture") in listOf("universal", architecture) && manifest.getString("packageId") == "com.pelrobex.app.anytls.sandbox" &&
                manifest.getLong("build") > 12L && manifest.getLong("build") <= 2_100_000_000L && manifest.getLong("minimumBuild") in 0..manifest.getLong("build") && manifest.getInt("minimumOs") in 1..sdk && manifest.getLong("size") in 1..(1L shl 30) && manifest.getLong("expiresAt") > now && manifest.getLong("expiresAt") <= now + TimeUnit.DAYS.toSeconds(366) && sha.matches(Regex("[a-f0-9]{64}")) && uri.scheme == "https" && uri.host in listOf("www.mirror-one.example", "www.mirror-two.example") && uri.port == -1 && uri.userInfo == null && uri.query == null && uri.fragment == null && uri.rawPath == uri.path && uri.path.startsWith("/updates/") && uri.path.contains("/$sha/") && ".." !in uri.path && uri.path.endsWith(".apk")
            check(safeUrl) { "UpdateVerificationFailed" }
            return manifest
        }

        internal fun matches(file: File, manifest: JSONObject): Boolean {
            // A size mismatch rejects the file before any hashing.
            if (!file.isFile || file.length() != manifest.getLong("size")) return false
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                // Feeds 64 KiB chunks until read returns -1, where the elvis break leaves the
                // loop.
                while (true) digest.update(buffer, 0, input.read(buffer).takeIf { it >= 0 } ?: break)
            }
            // Lowercase hex, matching the [a-f0-9] form verify enforces.
            return digest.digest().joinToString("") { "%02x".format(it) } == manifest.getString("sha256")
        }
    }
}
