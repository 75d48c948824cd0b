package com.pelrobex.app.account

/**
 * Runs an update through a new ControlPlaneClient built from the updater's context.
 */
internal suspend fun OnlineUpdater.updateFromControlPlane() = ControlPlaneClient(context).update()
