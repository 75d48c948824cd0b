/*
 * Unregisters a ConnectivityManager network callback when the owning Compose DisposableEffect is
 * disposed.
 */
package com.pelrobex.app

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkCallbackDisposer(
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching drops any exception, for example when the callback is not currently
        // registered.
        runCatching { manager.unregisterNetworkCallback(callback) }
    }
}
