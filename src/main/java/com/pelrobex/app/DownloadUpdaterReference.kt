/*
 * Exposes OnlineUpdater.download as a bound zero-argument function reference; invoking it casts
 * the stored receiver and calls download.
 */
package com.pelrobex.app

import com.pelrobex.app.account.OnlineUpdater
import kotlin.jvm.internal.FunctionReferenceImpl

class DownloadUpdaterReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    OnlineUpdater::class.java,
    "download",
    "download()V",
    0
), () -> Any? {
    override fun invoke() {
        (receiver as OnlineUpdater).download()
    }
}
