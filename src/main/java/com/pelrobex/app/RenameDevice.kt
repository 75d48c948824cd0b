/*
 * Renames a device through the account repository, passing a null name on as is.
 */
package com.pelrobex.app

suspend fun renameDevice(activity: MainActivity, deviceId: String, name: String?) {
    activity.accountRepository.renameDevice(deviceId, name)
}
