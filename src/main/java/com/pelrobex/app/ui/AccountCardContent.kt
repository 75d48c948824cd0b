/*
 * Renders the body of an account summary card inside a caller's column, arranging the avatar,
 * badge, identity text and plan label in one of two ways. The compose extension needs a
 * ColumnScope receiver, because the compact branch emits its row and two texts directly as stacked
 * children of that column.
 */
package com.pelrobex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrobex.app.R
import com.pelrobex.app.account.AccountUiState

/**
 * Holds the layout flag and the values shown; all three are fixed at construction.
 */
private class AccountCardContent(private val compact: Boolean, private val identity: String, private val account: AccountUiState) {
@Composable
@Suppress("UNUSED_EXPRESSION")
private fun ColumnScope.compose() {
    // Compact layout puts the name and plan below the avatar/badge row
    if (compact) {
        // SpaceBetween pins the avatar to the start and the badge to the end of the full width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { AccountAvatar(account); AccountBadge() }
        Text(identity, Modifier.padding(top = 12.dp), fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A blank planId falls back to the free-trial string; any other id goes through planTitle.
        Text(account.subscription.planId.takeIf { it.isNotBlank() }?.let { planTitle(it) } ?: stringResource(R.string.free_trial), Modifier.padding(top = 3.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else Row(verticalAlignment = Alignment.CenterVertically) {
        AccountAvatar(account)
        // Weight 1 gives the text column the width left after the avatar and badge, so a long
        // identity wraps and ellipsizes rather than pushing the badge out.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(identity, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(account.subscription.planId.takeIf { it.isNotBlank() }?.let { planTitle(it) } ?: stringResource(R.string.free_trial), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        AccountBadge()
    }
}
}
