/*
 * Exposes OnlineUpdater.cancel as a bound zero-argument function reference; invoking it casts the
 * stored receiver and calls cancel.
 */
package com.pelrobex.app

import com.pelrobex.app.account.OnlineUpdater
import kotlin.jvm.internal.FunctionReferenceImpl

class CancelUpdaterReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    OnlineUpdater::class.java,
    "cancel",
    "cancel()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as OnlineUpdater).cancel()
    }
}
