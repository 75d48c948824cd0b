/*
 * Exposes the suspending AccountRepository.quoteOrder as a bound reference that takes a plan id, a
 * coupon and an explicit continuation.
 */
package com.pelrobex.app

import com.pelrobex.app.account.AccountRepository
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionReferenceImpl

class QuoteOrderReference(
    receiver: Any
) : FunctionReferenceImpl(
    3,
    receiver,
    AccountRepository::class.java,
    "quoteOrder",
    "quoteOrder(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), (String, String, Continuation<Any?>) -> Any? {
    // Runs the suspending call on the caller's continuation, returning its result or the suspension marker.
    override fun invoke(
        planId: String,
        coupon: String,
        continuation: Continuation<Any?>
    ): Any? {
        val repository = receiver as AccountRepository
        // The block starts at once on the caller's thread, with no dispatcher switch; if it
        // suspends, the given continuation is resumed later.
        return suspend { repository.quoteOrder(planId, coupon) }.startCoroutineUninterceptedOrReturn(continuation)
    }
}
