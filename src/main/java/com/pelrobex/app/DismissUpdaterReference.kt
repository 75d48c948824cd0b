/*
 * Exposes OnlineUpdater.dismiss as a bound zero-argument function reference; invoking it casts the
 * stored receiver and calls dismiss.
 */
package com.pelrobex.app

import com.pelrobex.app.account.OnlineUpdater
import kotlin.jvm.internal.FunctionReferenceImpl

class DismissUpdaterReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    OnlineUpdater::class.java,
    "dismiss",
    "dismiss()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as OnlineUpdater).dismiss()
    }
}
