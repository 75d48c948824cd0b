package com.pelrobex.app

/**
 * Zero-argument callable bound to its receiver, which must be an AccountRepository or invoke
 * throws ClassCastException.
 */
class ClearMessageReference(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.pelrobex.app.account.AccountRepository::class.java, "clearMessage", "clearMessage()V", 0), kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as com.pelrobex.app.account.AccountRepository).clearMessage()
    }
}
