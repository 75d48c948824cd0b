/*
 * Shows six tappable setting rows, each pairing a localized title and subtitle with one of the
 * click callbacks captured at construction, with a themed divider between neighbouring rows. The
 * instance is built once with its callbacks and then invoked as a composable inside a card's
 * column scope. The rows appear top to bottom in the order they are called here.
 */
package com.pelrobex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrobex.app.R

// Card content of the account detail page: diagnostics, legal links, support and version rows.
class HomeScreenAccountDetailPageLambda(
    private val diagnostics: () -> Unit,
    private val terms: () -> Unit,
    private val privacy: () -> Unit,
    private val fairUse: () -> Unit,
    private val support: () -> Unit,
    private val versionTap: () -> Unit
) {
    /**
     * Must run inside composition because stringResource and MaterialTheme read composition
     * locals. A divider sits only between two rows, so six rows get five dividers.
     */
    @Composable
    operator fun invoke(cardBox: ColumnScope) {
        SettingRow(
            title = stringResource(R.string.diagnostics),
            subtitle = stringResource(R.string.diagnostics_subtitle),
            diagnostics
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Terms, privacy and fair-use rows share the legal_link_subtitle resource, so editing that
        // string changes all three subtitles.
        SettingRow(
            title = stringResource(R.string.terms_of_service),
            subtitle = stringResource(R.string.legal_link_subtitle),
            terms
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingRow(
            title = stringResource(R.string.privacy_policy),
            subtitle = stringResource(R.string.legal_link_subtitle),
            privacy
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingRow(
            title = stringResource(R.string.fair_use_policy),
            subtitle = stringResource(R.string.legal_link_subtitle),
            fairUse
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingRow(
            title = stringResource(R.string.contact_support),
            subtitle = stringResource(R.string.support_subtitle),
            support
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The version subtitle is built by passing a hard-coded literal into the version format
        // string, so the shown version changes only when this argument is edited.
        SettingRow(
            title = stringResource(R.string.about),
            subtitle = stringResource(R.string.version, "0.2.0-beta.11"),
            onClick = versionTap
        )
    }
}
