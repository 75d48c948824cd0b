/*
 * Exposes AccountRepository.clearMessage as a zero-argument function value; invoking it casts the
 * bound receiver to the repository and calls clearMessage.
 */
package com.pelrobex.app

import com.pelrobex.app.account.AccountRepository
import kotlin.jvm.internal.FunctionReferenceImpl

class ClearMessageReference(receiver: Any) : FunctionReferenceImpl(0, receiver, AccountRepository::class.java, "clearMessage", "clearMessage()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as AccountRepository).clearMessage()
    }
}
