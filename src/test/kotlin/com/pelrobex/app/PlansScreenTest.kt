package com.pelrobex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelrobex.app.account.CheckoutActivity
import com.pelrobex.app.account.checkoutWebView
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.stub.ControlPlaneStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Plans and purchase through MainActivity's plans page against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class PlansScreenTest {
    private val controlPlane = ControlPlaneStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:org.junit.Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.setProperty("pelrobex.controlPlaneUrl", controlPlane.start())
            TestKeyStore.install()
            TestHost.online(RuntimeEnvironment.getApplication())
            TunnelRepository.update { TunnelSnapshot() }
        }
        override fun after() = controlPlane.stop()
    }).around(compose)

    /**
     * Looks at the merged semantics tree, so text inside a merged button still counts.
     */
    private fun present(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = compose.waitUntil(10_000) { present(text) }

    /**
     * Signs in outside the UI; a new automatic account starts on the free trial, which the wait
     * confirms before any plan is chosen.
     */
    private fun openPlansSignedIn() {
        runBlocking { compose.activity.accountRepository.registerAutomatically("") }
        compose.onNodeWithText("Plans").performClick()
        waitForText("Current plan: Free trial")
    }

    @Test
    fun guestPlanChoiceLeadsToSignInThenOffersThePlan() {
        compose.onNodeWithText("Plans").performClick()
        waitForText("Yearly")
        compose.onNodeWithText("1 month · 100 GB").assertExists()
        compose.onNodeWithText("12 months · Unlimited").assertExists()
        compose.onNodeWithText("¥128.00").assertExists()
        // A guest's plan choice leads to the signed-out account screen; signing in then brings
        // back the purchase prompt for the plan chosen before.
        compose.onNodeWithText("Monthly").performClick()
        waitForText("Not signed in")
        runBlocking { compose.activity.accountRepository.registerAutomatically("") }
        waitForText("Buy Monthly?")
    }

    @Test
    fun couponQuoteOrderCheckoutAndPurchaseCompleted() {
        openPlansSignedIn()
        compose.onNodeWithText("Monthly").performClick()
        // Typed in lower case; the order below stores the code upper-cased.
        compose.onNodeWithText("Coupon").performTextInput("welcome20")
        compose.onNodeWithText("Apply coupon").performClick()
        waitForText("Price with coupon: ¥12.00")
        compose.onNodeWithText("Confirm").performClick()
        waitForText("Pending order: Monthly ¥12.00")
        val order = controlPlane.orders().single()
        assertEquals("WELCOME20" to "pending", order.couponCode to order.status)

        // The checkout URL opens in CheckoutActivity, started as Android would from the recorded intent.
        val host = shadowOf(RuntimeEnvironment.getApplication())
        // Checkout starts after the order is created, so the test waits for the recorded activity
        // start.
        compose.waitUntil(10_000) { host.peekNextStartedActivity() != null }
        val started = host.nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, started.component!!.className)
        // Built from the recorded intent as Android would; its WebView must load the checkout URL
        // for this order id.
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, started).setup().get()
        assertEquals("https://checkout.control.example/pay/${order.id}", shadowOf(checkoutWebView(checkout)).lastLoadedUrl)

        // The stand-in stays unpaid; only test code marks the order paid.
        controlPlane.markOrderPaid(order.id)
        // Refresh makes the app read the order again and see it paid.
        compose.onNodeWithText("Refresh").performScrollTo().performClick()
        waitForText("Purchase completed")
        waitForText("Current plan: Monthly")
    }

    @Test
    fun pendingOrderCancelledAfterConfirmation() {
        openPlansSignedIn()
        compose.onNodeWithText("Quarterly").performClick()
        compose.onNodeWithText("Confirm").performClick()
        waitForText("Pending order: Quarterly ¥39.00")
        // Cancel order opens a confirmation, and the second Confirm answers that confirmation, not
        // the purchase one.
        compose.onNodeWithText("Cancel order").performScrollTo().performClick()
        compose.onNodeWithText("Cancel this pending order?").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        compose.waitUntil(10_000) { !present("Pending order: Quarterly ¥39.00") }
        assertEquals("cancelled", controlPlane.orders().single().status)
    }
}
