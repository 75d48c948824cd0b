/*
 * Handles two kinds of broadcast in one receiver. An install-status broadcast either starts the
 * installer's confirmation screen, when the status asks for user action, or stores the status code
 * under "installStatus" in the "pelrobex-online-update" preferences. A failed confirmation launch
 * is stored as STATUS_FAILURE. Boot-completed and package-replaced broadcasts reconnect the VPN
 * only when routing preferences, VPN consent and a stored session all allow it.
 */
package com.pelrobex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.VpnService
import com.pelrobex.app.account.SessionStore
import com.pelrobex.app.data.RoutingPreferencesStore

/**
 * Records update install status, and reconnects the VPN after boot or a package update
 * when auto-connect is enabled, VPN permission is granted and a session exists.
 */
class AutoConnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == "com.pelrobex.app.anytls.UPDATE_INSTALL_STATUS") {
            // A missing status extra defaults to STATUS_FAILURE, so it is stored as a failure.
            val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE,
            )
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                val confirmation = @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                try {
                    // Null, an unset target and this app's own package all throw, so the catch
                    // below stores a failure instead of starting the activity.
                    if (confirmation == null || !targetsOtherPackage(context, confirmation)) {
                        throw SecurityException("Unexpected install confirmation target")
                    }
                    // Clears every URI grant flag, so starting the confirmation passes none of
                    // this app's URI permissions to the target.
                    confirmation.flags = confirmation.flags and GRANT_URI_FLAGS.inv()
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).let(context::startActivity)
                } catch (_: RuntimeException) {
                    context.getSharedPreferences("pelrobex-online-update", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("installStatus", PackageInstaller.STATUS_FAILURE)
                        .apply()
                }
            } else {
                context.getSharedPreferences("pelrobex-online-update", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("installStatus", status)
                    .apply()
            }
            return
        }
        if (intent?.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        val preferences = RoutingPreferencesStore(context).load()
        // A non-null result from VpnService.prepare means user consent is still needed, and a
        // broadcast cannot ask for it, so the reconnect is skipped.
        if (!preferences.autoConnectOnLaunch || VpnService.prepare(context) != null) return
        if (SessionStore(context).load() == null) return
        PelrobexVpnService.reconnect(context)
    }

    private fun targetsOtherPackage(context: Context, confirmation: Intent): Boolean {
        val targetPackage = confirmation.component?.packageName ?: confirmation.`package`
        return targetPackage != null && targetPackage != context.packageName
    }

    private companion object {
        const val GRANT_URI_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
    }
}
