/*
 * Verifies the pending release, then reports whether the file its manifest names matches that
 * manifest.
 */
package com.pelrobex.app.account

internal suspend fun OnlineUpdater.checkPendingMatches(pending: ReleaseView): Boolean {
    val manifest = OnlineUpdater.verify(pending)
    return OnlineUpdater.matches(fileFor(manifest), manifest)
}
