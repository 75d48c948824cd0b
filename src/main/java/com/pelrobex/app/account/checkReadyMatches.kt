/*
 * Verifies a ready release, then reports whether its local file matches the manifest.
 */
package com.pelrobex.app.account

internal suspend fun OnlineUpdater.checkReadyMatches(release: ReleaseView): Boolean {
    val manifest = OnlineUpdater.verify(release)
    return OnlineUpdater.matches(fileFor(manifest), manifest)
}
