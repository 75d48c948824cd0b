/*
 * Shows the online updater's state as a dialog and offers a manual check among the settings.
 * UpdatePanel collects OnlineUpdater.state while the lifecycle is at least started. It returns
 * without drawing when the updater is absent or the state is not visible, and it maps the state's
 * message key to text. Its buttons call back into the updater directly or through the remembered
 * reference objects, so every change comes back through the same state flow.
 */
package com.pelrobex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrobex.app.CancelUpdaterReference
import com.pelrobex.app.DisconnectVpnAndWait
import com.pelrobex.app.DismissUpdaterReference
import com.pelrobex.app.DownloadUpdaterReference
import com.pelrobex.app.MainActivity
import com.pelrobex.app.R

// The messages OnlineUpdater sets, each shown as its text.
private val updateMessages = mapOf(
    "UpdateChecking" to R.string.update_checking, "UpdateCurrent" to R.string.update_current,
    "UpdateAvailable" to R.string.update_available, "UpdateCheckFailed" to R.string.update_check_failed,
    "UpdateDownloading" to R.string.update_downloading, "UpdateReady" to R.string.update_ready,
    "UpdateCancelled" to R.string.update_cancelled, "UpdateDownloadFailed" to R.string.update_download_failed,
    "UpdateAllowSource" to R.string.update_allow_source, "UpdateInstalling" to R.string.update_installing,
    "UpdateConfirmSystem" to R.string.update_confirm_system, "UpdateInstallFailed" to R.string.update_install_failed,
)

/** A manual update check; the panel opens with its result. */
@Composable
fun UpdateCheckRow() {
    // The row does nothing when the context is not a MainActivity or the activity has no updater,
    // because of the as? cast and the ?. calls.
    val context = LocalContext.current
    SettingRow(stringResource(R.string.update_check), stringResource(R.string.update_check_subtitle)) {
        (context as? MainActivity)?.onlineUpdater?.check()
    }
}

/** OnlineUpdater.state while visible: its message, the release, progress, and what can be done next. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UpdatePanel(activity: MainActivity) {
    val updater = activity.onlineUpdater ?: return
    // Collection pauses while the lifecycle is below started, so a hidden activity does not redraw
    // on every progress tick.
    val state by updater.state.collectAsStateWithLifecycle()
    // Nothing is drawn until the updater marks its state visible.
    if (!state.visible) return
    // Remembered per updater, so the same reference objects are reused across recompositions and
    // recreated only for a different updater.
    val download = remember(updater) { DownloadUpdaterReference(updater) }
    val cancel = remember(updater) { CancelUpdaterReference(updater) }
    val dismiss = remember(updater) { DismissUpdaterReference(updater) }
    AlertDialog(
        onDismissRequest = { dismiss() },
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column {
                // A message key missing from updateMessages shows no status line, so keys must
                // match the updater's strings exactly.
                updateMessages[state.message]?.let { Text(stringResource(it)) }
                state.release?.let { Text(stringResource(R.string.version, it.version)); Text(it.notes) }
                // The bar shows only while a download is busy. Progress is a percentage, so 42
                // fills 0.42 of the bar.
                if (state.busy && state.message == "UpdateDownloading") {
                    LinearProgressIndicator(progress = { state.progress / 100f })
                    Text(stringResource(R.string.update_progress, state.progress))
                }
            }
        },
        confirmButton = {
            FlowRow {
                // While busy, only Cancel is offered and Close is hidden, although tapping outside
                // still calls dismiss.
                if (state.busy) TextButton(onClick = { cancel() }) { Text(stringResource(R.string.update_cancel)) }
                else {
                    TextButton(onClick = { updater.check() }) { Text(stringResource(R.string.update_check)) }
                    // Download is offered for a known release that is not yet ready. Install
                    // appears only once ready and gets DisconnectVpnAndWait for this activity.
                    if (state.release != null && !state.ready) TextButton(onClick = { download() }) { Text(stringResource(R.string.update_download)) }
                    if (state.ready) TextButton(onClick = { updater.install(DisconnectVpnAndWait(activity)) }) { Text(stringResource(R.string.update_install)) }
                }
            }
        },
        dismissButton = { if (!state.busy) TextButton(onClick = { dismiss() }) { Text(stringResource(R.string.close)) } },
    )
}
