/*
 * Asks the activity's online updater to check, passing true, and does nothing when the updater is
 * null.
 */
package com.pelrobex.app

fun checkOnlineUpdate(activity: MainActivity) {
    activity.onlineUpdater?.check(true)
}
