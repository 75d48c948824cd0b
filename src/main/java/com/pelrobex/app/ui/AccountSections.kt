/*
 * Compose bodies for the account detail sections. Each reads AccountUiState and reports through
 * AccountFeatureActions or plain callbacks instead of changing state itself. Text inputs are held
 * in local remembered state, keyed on the source data where a server update should replace edits,
 * and are sent only when their button is pressed; switches send a changed copy of routing at once.
 * Failures come back through TunnelRepository's snapshot, which ActionError renders under the
 * sections that can fail. Confirmations use Confirm, which closes itself before running the
 * action.
 */
package com.pelrobex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrobex.app.R
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.DeviceView
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelState

/*
 * The controls of the account sections: routing with Wi-Fi trust and automatic connection,
 * appearance, devices, sessions, messages, support, data and referral. Each control calls the
 * callback AccountDetailPage received; failures show as the tunnel's error message, as MainActivity
 * reports them.
 */

/** The policy pages open in the browser on the vendor's site, whose origin also serves the support chat page. */
internal fun policyUrl(key: String) = "https://api.vendor.example/legal/$key"

/**
 * The whole row is toggleable and the Switch gets no handler, so a tap anywhere, including on the
 * switch, reaches onChange once.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/**
 * Confirming hides the dialog before running the action, so callers need not clear their state in
 * onConfirm.
 */
@Composable
private fun Confirm(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    text = { Text(text) },
    confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(stringResource(R.string.confirm)) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
)

/** The last action's failure, as MainActivity reports it on the tunnel snapshot. */
@Composable
private fun ActionError() {
    // The snapshot is app-wide, so an error from any action shows in every section with
    // ActionError until the tunnel state changes.
    val snapshot by TunnelRepository.snapshot.collectAsState()
    // Nothing is shown unless the state is Error with a non-empty message.
    if (snapshot.state == TunnelState.Error && snapshot.message.isNotEmpty()) Text(messageText(snapshot.message), color = MaterialTheme.colorScheme.error)
}

/**
 * Splits on newlines and commas, trims, and drops blanks and duplicates: "a.com, b.com\n\na.com"
 * gives {a.com, b.com}.
 */
private fun entries(text: String) = text.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

@Composable
internal fun RoutingSection(account: AccountUiState, actions: AccountFeatureActions) {
    val routing = account.routing
    // Drafts are keyed on routing, so a new routing from the state replaces unsaved edits; the
    // lists show sorted, one per line.
    var domains by remember(routing) { mutableStateOf(routing.excludedDomains.sorted().joinToString("\n")) }
    var cidrs by remember(routing) { mutableStateOf(routing.excludedCidrs.sorted().joinToString("\n")) }
    var apps by remember(routing) { mutableStateOf(routing.excludedApps.sorted().joinToString("\n")) }
    // On sends mode "global" and off sends "exclude"; like the other switches, it saves at once
    // with only that field changed.
    SwitchRow(stringResource(R.string.routing_global), routing.mode == "global") { actions.saveRouting(routing.copy(mode = if (it) "global" else "exclude")) }
    SwitchRow(stringResource(R.string.routing_lan), routing.allowLan) { actions.saveRouting(routing.copy(allowLan = it)) }
    // Text edits change only the drafts; nothing is sent until the save button is pressed.
    OutlinedTextField(domains, { domains = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.routing_domains)) })
    OutlinedTextField(cidrs, { cidrs = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.routing_cidrs)) })
    OutlinedTextField(apps, { apps = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.routing_apps)) })
    // All three lists are parsed and saved together; the other fields come from the current
    // routing.
    Button(onClick = {
        actions.saveRouting(routing.copy(excludedDomains = entries(domains), excludedCidrs = entries(cidrs), excludedApps = entries(apps)))
    }) { Text(stringResource(R.string.routing_save)) }
    ActionError()
    HorizontalDivider()
    // Turning trust on goes through trustCurrentNetwork instead of setting the flag; turning it
    // off sends routing with only skipTrustedNetworks cleared.
    SwitchRow(stringResource(R.string.wifi_trust), routing.skipTrustedNetworks) {
        if (it) actions.trustCurrentNetwork() else actions.saveRouting(routing.copy(skipTrustedNetworks = false))
    }
    // Only a count is shown, because the stored entries are hashes, not names.
    Text(stringResource(R.string.trusted_networks, routing.trustedNetworkHashes.size))
    TextButton(onClick = actions.trustCurrentNetwork) { Text(stringResource(R.string.trust_current_network)) }
    HorizontalDivider()
    // Each auto-connect switch sends a copy that changes only its own flag.
    SwitchRow(stringResource(R.string.auto_connect_launch), routing.autoConnectOnLaunch) { actions.saveRouting(routing.copy(autoConnectOnLaunch = it)) }
    SwitchRow(stringResource(R.string.auto_connect_network), routing.autoConnectOnNetwork) { actions.saveRouting(routing.copy(autoConnectOnNetwork = it)) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AppearanceSettings(
    uiPreferences: UiPreferences,
    onThemeModeChange: (String) -> Unit,
    onThemePaletteChange: (String) -> Unit,
    onLanguageChange: (String) -> Unit,
) {
    // The caller's preferences are read once a page; the choices made here show at once.
    var shown by remember(uiPreferences) { mutableStateOf(uiPreferences) }
    Text(stringResource(R.string.appearance), fontWeight = FontWeight.SemiBold)
    FlowRow { ThemeMode.entries.forEach { mode ->
        FilterChip(shown.themeMode == mode, { shown = shown.copy(themeMode = mode); onThemeModeChange(mode.name) }, { Text(themeModeText(mode)) })
    } }
    FlowRow { ThemePalette.entries.forEach { palette ->
        FilterChip(shown.themePalette == palette, { shown = shown.copy(themePalette = palette); onThemePaletteChange(palette.name) }, { Text(themePaletteText(palette)) })
    } }
    FlowRow { LanguageMode.entries.forEach { language ->
        FilterChip(shown.language == language, { shown = shown.copy(language = language); onLanguageChange(language.name) }, { Text(languageText(language)) })
    } }
}

/**
 * The current device is shown in bold with a label and gets no remove button.
 */
@Composable
internal fun DevicesSection(account: AccountUiState, onRename: (DeviceView) -> Unit, onRemove: (DeviceView) -> Unit) =
    account.devices.forEach { device ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${device.name} (${device.platform})", fontWeight = if (device.current) FontWeight.Bold else FontWeight.Normal)
                if (device.current) Text(stringResource(R.string.this_device), color = MaterialTheme.colorScheme.primary)
            }
            TextButton(onClick = { onRename(device) }) { Text(stringResource(R.string.rename)) }
            if (!device.current) TextButton(onClick = { onRemove(device) }) { Text(stringResource(R.string.remove)) }
        }
    }

@Composable
internal fun SessionsSection(account: AccountUiState, actions: AccountFeatureActions) {
    account.sessions.forEach { session ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${session.deviceName} (${session.platform})")
                // The current session shows the this-device label in place of its expiry and, like
                // the current device, cannot be revoked from its row.
                Text(if (session.current) stringResource(R.string.this_device) else session.expiresAt, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (!session.current) TextButton(onClick = { actions.revokeSession(session.id) }) { Text(stringResource(R.string.revoke)) }
        }
    }
    // Shown even when the list is empty.
    TextButton(onClick = actions.revokeAllSessions) { Text(stringResource(R.string.revoke_all)) }
}

@Composable
internal fun NotificationsSection(account: AccountUiState, actions: AccountFeatureActions) {
    Text(stringResource(R.string.service_status, account.serviceStatus), fontWeight = FontWeight.SemiBold)
    account.announcements.forEach { Text("${it.title}: ${it.body}") }
    // Shown when traffic is not "normal" or a reason code is set; trafficState "normal" with an
    // empty reason shows nothing.
    account.restriction.let { restriction ->
        if (restriction.trafficState != "normal" || restriction.reasonCode.isNotEmpty()) Text(
            stringResource(R.string.restriction, restriction.trafficState, restriction.rateLimitKbps, restriction.reasonCode),
            color = MaterialTheme.colorScheme.error,
        )
    }
    HorizontalDivider()
    // An empty list shows a placeholder, and the loop below then draws nothing.
    if (account.notifications.isEmpty()) Text(stringResource(R.string.no_notifications))
    account.notifications.forEach { notification ->
        val title = if (notification.read) notification.title else "● ${notification.title}"
        // Unread titles get a dot prefix, and tapping reports only unread notifications, so read
        // rows do nothing.
        SettingRow(title, notification.body, { if (!notification.read) actions.readNotification(notification.id) })
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SupportSection(account: AccountUiState, actions: AccountFeatureActions) {
    Text(stringResource(R.string.tickets), fontWeight = FontWeight.SemiBold)
    account.tickets.forEach { ticket ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${ticket.subject} · ${ticket.category} · ${ticket.status}", Modifier.weight(1f))
            // An "open" ticket offers resolve; every other status offers reopen, which sets it
            // back to "open".
            if (ticket.status == "open") TextButton(onClick = { actions.updateTicket(ticket.id, "resolved") }) { Text(stringResource(R.string.ticket_resolve)) }
            else TextButton(onClick = { actions.updateTicket(ticket.id, "open") }) { Text(stringResource(R.string.ticket_reopen)) }
        }
    }
    // Drafts are remembered without keys, so they last while the section stays composed.
    var subject by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("general") }
    var body by remember { mutableStateOf("") }
    OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ticket_subject)) })
    // The category list is fixed; the chip text is the raw value sent.
    FlowRow { listOf("general", "billing", "technical").forEach { FilterChip(category == it, { category = it }, { Text(it) }) } }
    OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ticket_body)) })
    // Enabled only with a non-blank subject and body; both are cleared right after the call, while
    // the category is kept.
    Button(onClick = { actions.createTicket(subject, category, body); subject = ""; body = "" }, enabled = subject.isNotBlank() && body.isNotBlank()) {
        Text(stringResource(R.string.ticket_create))
    }
    HorizontalDivider()
    // Refund requests already made are listed by order id and status.
    Text(stringResource(R.string.refunds), fontWeight = FontWeight.SemiBold)
    account.refunds.forEach { Text("${it.orderId} · ${it.status}") }
    // Only orders with status "paid" can be picked for a refund; the block is absent when there
    // are none.
    val paid = account.orders.filter { it.status == "paid" }
    if (paid.isNotEmpty()) {
        // The first paid order is preselected when the block first appears.
        var order by remember { mutableStateOf(paid.first().id) }
        var reason by remember { mutableStateOf("") }
        // Each chip shows the plan title and the first ten characters of createdAt.
        FlowRow { paid.forEach { FilterChip(order == it.id, { order = it.id }, { Text("${planTitle(it.planId)} ${it.createdAt.take(10)}") }) } }
        OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.refund_reason)) })
        // The detail argument is always empty from here; only the reason is cleared afterwards.
        Button(onClick = { actions.requestRefund(order, reason, ""); reason = "" }) { Text(stringResource(R.string.refund_request)) }
    }
    ActionError()
    HorizontalDivider()
}

@Composable
internal fun PrivacySection(actions: AccountFeatureActions) {
    // Holds the string resource id of the pending prompt, or null when there is none; the id also
    // chooses the action.
    var confirm by remember { mutableStateOf<Int?>(null) }
    // Neither button acts directly; each only opens its confirmation.
    TextButton(onClick = { confirm = R.string.confirm_export }) { Text(stringResource(R.string.export_data)) }
    TextButton(onClick = { confirm = R.string.confirm_deletion }) { Text(stringResource(R.string.delete_account)) }
    // confirm_export runs exportData, and any other id deletes the account.
    confirm?.let { text ->
        Confirm(stringResource(text), { confirm = null }) { if (text == R.string.confirm_export) actions.exportData() else actions.deleteAccount() }
    }
    ActionError()
}

@Composable
internal fun ReferralSection(account: AccountUiState, onCopyCode: () -> Unit, onCopyUrl: () -> Unit, onShare: () -> Unit) {
    // The code and share link come straight from the referral state; the buttons only call the
    // caller's copy and share callbacks.
    Text(account.referral.code, style = MaterialTheme.typography.titleLarge)
    Text(account.referral.shareUrl)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = onCopyCode) { Text(stringResource(R.string.copy_code)) }
        TextButton(onClick = onCopyUrl) { Text(stringResource(R.string.copy_link)) }
        TextButton(onClick = onShare) { Text(stringResource(R.string.share)) }
    }
    Text(stringResource(R.string.referral_counts, account.referral.invitedCount, account.referral.activeRewards))
    // quotaBytes shr 30 is whole GiB, rounded down: 5368709120 gives 5. Inactive rewards get an
    // extra suffix.
    account.referral.rewards.forEach { reward ->
        Text(stringResource(R.string.referral_reward, reward.quotaBytes shr 30, reward.expiresAt.take(10)) +
            if (reward.active) "" else " · ${stringResource(R.string.reward_inactive)}")
    }
}

/** The screen-level dialogs of the sections: rename or remove a device, and the exported data. */
@Composable
internal fun AccountSectionDialogs(
    pendingRename: MutableState<DeviceView?>,
    pendingRemoval: MutableState<DeviceView?>,
    exportedData: MutableState<String?>,
    rename: (DeviceView, String) -> Unit,
    remove: (DeviceView) -> Unit,
) {
    // The name draft is keyed on the device, so each rename starts from that device's current
    // name.
    pendingRename.value?.let { device ->
        var name by remember(device) { mutableStateOf(device.name) }
        // Confirming clears pendingRename before calling rename, and the name is sent as typed.
        AlertDialog(
            onDismissRequest = { pendingRename.value = null },
            title = { Text(stringResource(R.string.rename)) },
            text = { OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.device_name)) }) },
            confirmButton = { TextButton(onClick = { pendingRename.value = null; rename(device, name) }) { Text(stringResource(R.string.confirm)) } },
            dismissButton = { TextButton(onClick = { pendingRename.value = null }) { Text(stringResource(R.string.close)) } },
        )
    }
    // Confirm's own dismiss clears pendingRemoval before remove runs.
    pendingRemoval.value?.let { device ->
        Confirm(stringResource(R.string.confirm_remove_device, device.name), { pendingRemoval.value = null }) { remove(device) }
    }
    // The exported text scrolls inside the dialog; closing only clears the held string.
    exportedData.value?.let { data ->
        AlertDialog(
            onDismissRequest = { exportedData.value = null },
            title = { Text(stringResource(R.string.export_data)) },
            text = { Text(data, Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onClick = { exportedData.value = null }) { Text(stringResource(R.string.close)) } },
        )
    }
}
