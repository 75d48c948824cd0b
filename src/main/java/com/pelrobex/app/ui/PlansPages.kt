/*
 * Renders the plan list and the purchase confirmation for the account screens. PlansPage draws
 * everything from one AccountUiState snapshot and hands each tap to a caller-supplied callback, so
 * selecting a plan, paying or cancelling an order, refreshing, restoring and opening the
 * appearance settings all happen outside this code. PlanPurchaseDialog keeps the coupon, the last
 * quoted price and the last error in remembered state. It asks quote for a coupon price in its own
 * coroutine scope and passes the trimmed coupon to onConfirm.
 */
package com.pelrobex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.pelrobex.app.R
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.OrderView
import com.pelrobex.app.account.PlanOffer
import com.pelrobex.app.account.accountErrorCode
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.launch

/** The plans with quota and price, the current plan and message, pending orders, refresh and restore. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlansPage(
    state: AccountUiState,
    onShowAppearance: () -> Unit,
    onPayOrder: (OrderView) -> Unit,
    onSelectCancellation: (OrderView) -> Unit,
    onRefresh: () -> Unit,
    onSelectPlan: (PlanOffer) -> Unit,
    onRestore: () -> Unit,
) {
    Page(stringResource(R.string.plans)) {
        // A blank planId falls back to the free-trial label; otherwise planTitle turns the id into
        // the title shown.
        if (state.signedIn) Text(stringResource(R.string.current_plan,
            state.subscription.planId.takeIf { it.isNotBlank() }?.let { planTitle(it) } ?: stringResource(R.string.free_trial)))
        AccountMessage(state.message, MaterialTheme.colorScheme.primary)
        // With no plans only this hint appears, because the loop below then draws no rows.
        if (state.plans.isEmpty()) Text(stringResource(R.string.plans_empty))
        state.plans.forEach { plan ->
            Row(Modifier.fillMaxWidth().clickable { onSelectPlan(plan) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(plan.name, fontWeight = FontWeight.SemiBold)
                    // Shifting right by 30 divides by 2^30, so the quota rounds down to whole
                    // gibibytes: 5368709120 bytes shows 5, and 1610612736 bytes (1.5 GiB) shows 1.
                    // A null quota means unlimited.
                    val quota = plan.quotaBytes?.let { stringResource(R.string.plan_quota_gb, it shr 30) } ?: stringResource(R.string.plan_unlimited)
                    // The plural resource picks its wording from durationMonths and also formats
                    // that same number into the text.
                    Text("${pluralStringResource(R.plurals.plan_months, plan.durationMonths, plan.durationMonths)} · $quota", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The struck-through original price appears only when it is above the current
                // price, for example 3000 against 1800 fen. Equal or lower originals are hidden.
                if (plan.originalPriceFen > plan.priceFen) {
                    Text(yuan(plan.originalPriceFen), Modifier.padding(end = 8.dp), textDecoration = TextDecoration.LineThrough)
                }
                Text(yuan(plan.priceFen))
            }
        }
        // Only orders whose status is exactly "pending" get the pay and cancel buttons; orders in
        // any other status are not listed on this page.
        state.orders.filter { it.status == "pending" }.forEach { order ->
            HorizontalDivider()
            Text(stringResource(R.string.pending_order, planTitle(order.planId), yuan(order.priceFen)))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onPayOrder(order) }) { Text(stringResource(R.string.pay)) }
                OutlinedButton(onClick = { onSelectCancellation(order) }) { Text(stringResource(R.string.cancel_order)) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onRefresh) { Text(stringResource(R.string.refresh)) }
            // Restoring purchases is offered only while signed in, unlike refresh and appearance.
            if (state.signedIn) TextButton(onClick = onRestore) { Text(stringResource(R.string.restore_purchases)) }
            TextButton(onClick = onShowAppearance) { Text(stringResource(R.string.appearance)) }
        }
    }
}

/**
 * Confirms a plan's purchase: an optional coupon, quoted through quote (the bound
 * AccountRepository.quoteOrder reference, which takes the continuation last), then onConfirm with
 * the coupon, or null when none was entered.
 */
@Composable
fun PlanPurchaseDialog(
    plan: PlanOffer,
    quote: (String, String, Continuation<Any?>) -> Any?,
    onDismiss: () -> Unit,
    onConfirm: (String?) -> Unit,
) {
    // The scope belongs to the dialog's composition, so a quote still running is cancelled when
    // the dialog closes.
    val scope = rememberCoroutineScope()
    var coupon by remember { mutableStateOf("") }
    var quoted by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Confirm passes the coupon field trimmed, or null when it is blank, whether or not Apply was
    // pressed, so a quoted price here is only a preview.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.confirm_purchase, plan.name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(yuan(plan.priceFen))
                // Editing the coupon clears the old quote and error, so a price or error from an
                // earlier coupon is not left on screen.
                OutlinedTextField(coupon, { coupon = it; quoted = ""; error = "" }, label = { Text(stringResource(R.string.coupon)) }, singleLine = true)
                TextButton(onClick = {
                    scope.launch {
                        // quote gets the current continuation directly, so it either returns the
                        // price at once or suspends and resumes later. The result is cast to Long
                        // fen; a failed cast or a thrown error lands in onFailure as an error
                        // code.
                        runCatching { suspendCoroutineUninterceptedOrReturn<Any?> { quote.invoke(plan.id, coupon, it) } as Long }
                            .onSuccess { quoted = yuan(it); error = "" }.onFailure { error = accountErrorCode(it) }
                    }
                }, enabled = coupon.isNotBlank()) { Text(stringResource(R.string.apply_coupon)) }
                if (quoted.isNotEmpty()) Text(stringResource(R.string.quoted_price, quoted), fontWeight = FontWeight.SemiBold)
                if (error.isNotEmpty()) Text(messageText(error), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(coupon.trim().ifEmpty { null }) }) { Text(stringResource(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}
