/*
 * The steps must stay in this order: verify the release to get its manifest, recheck the cached
 * file against it, then stream the file into a full-install session as base.apk and commit.
 */
package com.pelrobex.app.account

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Verifies the downloaded file again and hands it to a PackageInstaller session; the result comes
 * back as the UPDATE_INSTALL_STATUS broadcast that AutoConnectReceiver records.
 */
internal suspend fun OnlineUpdater.installRelease(release: ReleaseView) {
    val manifest = OnlineUpdater.verify(release)
    val file = fileFor(manifest)
    check(OnlineUpdater.matches(file, manifest)) { "UpdateVerificationFailed" }
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setSize(file.length()) }
    val sessionId = installer.createSession(params)
    installer.openSession(sessionId).use { session ->
        session.openWrite("base.apk", 0, file.length()).use { output ->
            file.inputStream().use { it.copyTo(output) }
            // fsync flushes the written bytes before the session is committed.
            session.fsync(output)
        }
        val statusIntent = Intent("com.pelrobex.app.anytls.UPDATE_INSTALL_STATUS").setPackage(context.packageName)
        // Using the session id as request code gives each session its own PendingIntent;
        // FLAG_MUTABLE lets the installer add its status extras.
        val callback = PendingIntent.getBroadcast(context, sessionId, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        session.commit(callback.intentSender)
    }
}
