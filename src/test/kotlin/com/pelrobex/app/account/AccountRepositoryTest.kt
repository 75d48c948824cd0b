/*
 * Exercises AccountRepository against a ControlPlaneStandIn server, with the in-memory keystore,
 * an online network and ShadowHostNetwork so network sockets and name lookups use the JVM's. Each
 * test starts its own server and sets pelrobex.controlPlaneUrl before the repository is built.
 * Suspend calls run under runBlocking, while work the repository finishes in the background is
 * awaited by polling repository.state. Results are confirmed both from the repository's state and
 * from the server's own records of users, challenges, orders, sessions and devices. A few tests
 * call the plain helpers accountErrorCode and selectNodeForConnection directly.
 */
package com.pelrobex.app.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrobex.app.ShadowHostNetwork
import com.pelrobex.app.TestHost
import com.pelrobex.app.TestKeyStore
import com.pelrobex.stub.ControlPlaneStandIn
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.pelrobex.app.data.CredentialStore
import com.pelrobex.app.data.LabProfile
import com.pelrobex.app.data.ProfileStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostNetwork::class])
class AccountRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = ControlPlaneStandIn()
    private lateinit var repository: AccountRepository

    @Before fun setUp() {
        TestKeyStore.install()
        TestHost.online(context)
        // The URL property is set before AccountRepository is constructed, so the repository is
        // created with this test's server in place.
        System.setProperty("pelrobex.controlPlaneUrl", server.start())
        repository = AccountRepository(context)
    }

    /**
     * Runs after every test, including the one that stops and restarts the server part way
     * through.
     */
    @After fun tearDown() = server.stop()

    /** Account details load behind the dashboard commit; waits for them. */
    private fun awaitState(condition: (AccountUiState) -> Boolean): AccountUiState {
        // Up to 100 checks 50 ms apart, about five seconds, before failing with the last state
        // seen.
        repeat(100) { if (condition(repository.state.value)) return repository.state.value; Thread.sleep(50) }
        throw AssertionError("state never matched: ${repository.state.value}")
    }

    /**
     * Takes the newest challenge for that subject, so a second code request for the same address
     * yields the newest code.
     */
    private fun code(email: String) = server.challenges().last { it.subject == email }.code

    /**
     * Requests a registration code, reads it back from the server's challenges and registers with
     * it and an empty third argument.
     */
    private fun signUp(email: String, password: String = "correct-horse-1") = runBlocking {
        repository.requestRegistrationCode(email)
        repository.register(code(email), password, "")
    }

    @Test fun guestSeesPlansAndNodesCatalog() = runBlocking {
        // A guest refresh still loads plans and the node catalog; one plan has no quota limit.
        repository.refresh()
        val state = repository.state.value
        assertFalse(state.signedIn)
        assertTrue(state.automaticRegistrationAvailable)
        assertEquals(setOf("hk1", "jp1", "sg1"), state.nodes.map { it.id }.toSet())
        assertTrue(state.plans.any { it.quotaBytes == null })
        // A load that kept the ETag but not yet the body (one running beside it) leaves the next load asking afresh.
        context.getSharedPreferences("tata-anytls-node-catalog-v2", Context.MODE_PRIVATE).edit().remove("body").commit()
        // The catalog still yields all three nodes once its cached body is gone.
        assertEquals(3, repository.client.anyTLSNodes().size)
    }

    @Test fun registerByEmailSignsInAndLoadsTheDashboard() {
        signUp("new@example.com")
        val state = repository.state.value
        assertTrue(state.signedIn)
        assertEquals("new@example.com", state.email)
        assertEquals(RemoteDataStatus.Fresh, state.remoteStatus)
        // A new account has no paid plan, so its entitlement reason is SubscriptionRequired.
        assertEquals("SubscriptionRequired", state.entitlement.reason)
        assertTrue(server.users().any { it.email == "new@example.com" })
    }

    @Test fun automaticDeviceAccountSignsInWithTheDeviceKey() = runBlocking {
        repository.registerAutomatically("")
        assertTrue(repository.state.value.signedIn)
        assertEquals("", repository.state.value.email)
        // The device account is stored on the server with an empty email.
        assertTrue(server.users().any { it.email == "" })
    }

    @Test fun wrongPasswordKeepsTheCode() = runBlocking {
        server.addUser("user@example.com", "secret-pass-1")
        val error = runCatching { repository.login("user@example.com", "wrong-pass-1") }.exceptionOrNull()!!
        assertEquals("InvalidCredentials", accountErrorCode(error))
        assertFalse(repository.state.value.signedIn)
        // An unknown code before the colon, or no message at all, maps to GenericError, while a
        // known code such as PaymentFailed is returned as it stands.
        assertEquals("GenericError", accountErrorCode(IllegalStateException("Teapot: 418")))
        assertEquals("PaymentFailed", accountErrorCode(IllegalStateException("PaymentFailed: declined")))
        assertEquals("GenericError", accountErrorCode(IllegalStateException()))
    }

    @Test fun logoutIsRetriedUntilTheServerTakesIt() = runBlocking {
        server.addUser("user@example.com", "secret-pass-1")
        repository.login("user@example.com", "secret-pass-1")
        assertTrue(repository.state.value.signedIn)
        val refreshToken = repository.sessions.load()!!.refreshToken
        // Kept so the server can be restarted on the same port, taken from the text after the last
        // colon of the URL: a URL ending in :54321 gives 54321.
        val url = System.getProperty("pelrobex.controlPlaneUrl")!!
        server.stop()
        repository.logout(refreshToken, null)
        // With the server down, the refresh token is queued in pendingLogouts instead of being
        // lost.
        assertEquals(setOf(refreshToken), repository.pendingLogouts.all())
        server.start(url.substringAfterLast(':').toInt())
        // Drops the client held from before the outage before the retry.
        repository.client.invalidateClient()
        repository.retryPendingLogouts()
        // Polls up to 50 times at 100 ms, about five seconds, for the queue to empty.
        repeat(50) { if (repository.pendingLogouts.all().isNotEmpty()) Thread.sleep(100) }
        assertTrue(repository.pendingLogouts.all().isEmpty())
        assertTrue(server.sessions().none { it.refreshToken == refreshToken })
    }

    @Test fun passwordResetAndPasswordAndEmailChange() = runBlocking {
        signUp("reset@example.com")
        // Clears the local sign-in so the reset is done as a signed-out user; resetPassword signs
        // in again.
        repository.onSignedOut()
        repository.requestPasswordResetCode("reset@example.com")
        repository.resetPassword(code("reset@example.com"), "brand-new-pass-2")
        assertTrue(repository.state.value.signedIn)
        repository.changePassword("brand-new-pass-2", "changed-pass-3")
        assertEquals("changed-pass-3", server.users().single { it.email == "reset@example.com" }.password)
        repository.requestEmailChange("moved@example.com")
        // The email change is confirmed with the code sent to the new address.
        repository.verifyEmailChange(server.challenges().last { it.subject == "moved@example.com" }.code)
        assertEquals("moved@example.com", repository.state.value.email)
        assertTrue(server.users().any { it.email == "moved@example.com" })
    }

    @Test fun expiredAccessTokenIsRefreshedOnce() = runBlocking {
        // A zero lifetime makes every access token expire as soon as it is issued.
        server.accessTokenTtl = Duration.ZERO
        // The dashboard load right after sign-up already meets the expired token and fails.
        runCatching { signUp("ttl@example.com") }
        val before = repository.sessions.load()!!.accessToken
        server.accessTokenTtl = Duration.ofMinutes(15)
        repository.refresh()
        // With a normal lifetime restored, one refresh obtains a new access token and the data
        // comes back Fresh.
        assertEquals(RemoteDataStatus.Fresh, repository.state.value.remoteStatus)
        assertTrue(repository.sessions.load()!!.accessToken != before)
    }

    @Test fun nodeListAndLatencyProbe() = runBlocking {
        signUp("nodes@example.com")
        val nodes = repository.state.value.nodes
        assertEquals(3, nodes.size)
        repository.refreshNodeLatency("hk1")
        // Nothing answers at the node addresses here, so the probe leaves the latency unknown.
        assertNull(repository.state.value.nodes.single { it.id == "hk1" }.latencyMs)
    }

    @Test fun selectNodeForConnectionRules() {
        val probe = NodeProbe("a.nodes.control.example", 443, "a", "", emptyList())
        fun node(id: String, status: String, latency: Long?, load: Int) =
            NodeView(id, id, "", "", status, load, false, false, probe, latencyMs = latency)
        // Nodes a and b are online with known latency, c is offline and d is online with unknown
        // latency.
        val nodes = listOf(node("a", "online", 50, 60), node("b", "online", 80, 30), node("c", "offline", 1, 0), node("d", "online", null, 0))
        // Auto picks b (80 ms, load 30) over a (50 ms, load 60), so the faster node is not chosen
        // here.
        assertEquals("b", selectNodeForConnection(nodes, "auto", emptySet()))
        // With b excluded, auto falls to a ahead of d, whose latency is unknown.
        assertEquals("a", selectNodeForConnection(nodes, "auto", setOf("b")))
        assertEquals("a", selectNodeForConnection(nodes, "a", emptySet()))
        // An explicit choice that is offline, or excluded, fails with SelectedNodeUnavailable
        // instead of falling back.
        assertEquals("SelectedNodeUnavailable", runCatching { selectNodeForConnection(nodes, "c", emptySet()) }.exceptionOrNull()?.message)
        assertEquals("SelectedNodeUnavailable", runCatching { selectNodeForConnection(nodes, "a", setOf("a")) }.exceptionOrNull()?.message)
        // Auto with every online node excluded leaves only the offline c and fails with
        // NodeUnavailable.
        assertEquals("NodeUnavailable", runCatching { selectNodeForConnection(nodes, "auto", setOf("a", "b", "d")) }.exceptionOrNull()?.message)
    }

    @Test fun resultsForAnOlderSessionAreDropped() = runBlocking {
        signUp("first@example.com")
        val first = repository.sessions.load()!!
        signUp("second@example.com")
        // The email is overwritten locally so any write from the older session's refresh would
        // show.
        repository.mutableState.value = repository.state.value.copy(email = "kept@example.com")
        repository.refreshDashboard(first)
        // The email is unchanged, so the refresh made with the first session's tokens did not
        // write to the state.
        assertEquals("kept@example.com", repository.state.value.email)
    }

    @Test fun ioFailureKeepsTheCachedLists() = runBlocking {
        signUp("cache@example.com")
        val session = repository.sessions.load()!!
        val cached = listOf(OrderView("o1", "monthly", 100, "pending", "now"))
        repository.mutableState.value = repository.state.value.copy(orders = cached)
        server.stop()
        repository.client.invalidateClient()
        // The fetch fails with the server down and returns the cached orders instead of an empty
        // list.
        assertEquals(cached, repository.fetchOrders(session))
        val failure = IllegalStateException("ControlPlaneUnavailable", IOException("down"))
        repository.markRefreshFailure(failure)
        assertEquals(cached, repository.state.value.orders)
        // The orders stay and the data is marked Stale rather than cleared.
        assertEquals(RemoteDataStatus.Stale, repository.state.value.remoteStatus)
    }

    // Purchase, referral, tunnel preparation and account features --------------------------------

    @Test fun quoteOrderCheckoutCancelAndPurchaseCompleted() = runBlocking {
        signUp("buyer@example.com")
        // The coupon is accepted with spaces around it and in lower case, quoting 1200.
        assertEquals(1200L, repository.quoteOrder("monthly", " welcome20 "))
        repository.purchase("monthly", null)
        val order = server.orders().single()
        assertEquals("pending", order.status)
        val checkout = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, checkout.component!!.className)
        // Purchase opens CheckoutActivity with the checkout URL built from the new order's id.
        assertEquals("https://checkout.control.example/pay/${order.id}", checkout.getStringExtra(CheckoutActivity.EXTRA_URL))
        // Only test code marks an order paid; the next refresh reports the pending-to-paid change once.
        awaitState { it.notifications.isNotEmpty() }
        Thread.sleep(500) // lets the account details of the purchase's own refresh settle
        server.markOrderPaid(order.id)
        repository.refresh()
        // Paying between two refreshes turns into a single PurchaseCompleted message.
        awaitState { it.message == "PurchaseCompleted" }
        assertTrue(repository.state.value.entitlement.allowed)
        repository.clearMessage()
        repository.refresh()
        Thread.sleep(500)
        // Once cleared, a further refresh does not raise the message again.
        assertEquals("", repository.state.value.message)

        repository.purchase("quarterly", "WELCOME20")
        val second = server.orders().single { it.planId == "quarterly" }
        repository.cancelOrder(second.id)
        assertEquals("cancelled", server.orders().single { it.id == second.id }.status)
        // Cancelling again is a Conflict, which executePayment turns into OrderUnavailable.
        val again = runCatching { repository.cancelOrder(second.id) }.exceptionOrNull()!!
        assertEquals("OrderUnavailable", again.message)
        // An unknown coupon maps to CouponUnavailable.
        assertEquals("CouponUnavailable", accountErrorCode(runCatching { repository.quoteOrder("monthly", "NOPE") }.exceptionOrNull()!!))
    }

    @Test fun referralCodeBoundAfterSignInAndInvalidCodesRefused() = runBlocking {
        // users() is read before the inviter is added; the inviter is then the only user, so
        // single() finds its referral code.
        val inviterCode = server.users().let { server.addUser("inviter@example.com", "secret-pass-1"); server.users().single().referralCode }
        signUp("invitee@example.com")
        // The code is given in lower case and still binds.
        repository.applyReferral(inviterCode.lowercase())
        assertEquals("ReferralBound", repository.state.value.message)
        // A malformed code, an all-zero code and the invitee's own code are each refused with
        // InvalidReferralCode.
        for (code in listOf("XYZ", "00000000", repository.state.value.referral.code)) {
            assertEquals("InvalidReferralCode", runCatching { repository.bindReferral(code) }.exceptionOrNull()?.message)
        }
    }

    @Test fun tunnelPreparationNeedsAPaidPlanThenStoresTheProfile() = runBlocking {
        signUp("vpn@example.com")
        // Without a paid plan, preparation returns false and leaves SubscriptionRequired as the
        // message.
        assertFalse(repository.prepareTunnel())
        assertEquals("SubscriptionRequired", repository.state.value.message)
        assertFalse(repository.heartbeat().allowed)
        repository.purchase("monthly", null)
        server.markOrderPaid(server.orders().single().id)
        // Choosing jp1 stores its profile and credential locally.
        val selection = repository.selectTunnelNode("jp1")
        assertEquals("jp1", selection.nodeId)
        val profile = ProfileStore(context).loadProfile()!!
        assertEquals("jp1", profile.id)
        // An empty string from NativeCore.validate is read as a valid profile.
        assertEquals("", com.pelrobex.app.core.NativeCore.validate(profile.json))
        assertEquals(selection.bootstrap.credential, CredentialStore(context).load())
        // Once paid and with a profile stored, preparation succeeds and the heartbeat allows the
        // tunnel.
        assertTrue(repository.prepareTunnel())
        assertTrue(repository.heartbeat().allowed)
    }

    @Test fun routingTrustAndAutoConnectAreValidatedAndStored() = runBlocking {
        // No sign-in is needed; these settings are stored locally.
        repository.updateAutoConnectSettings(true, false)
        repository.trustNetwork("abc123")
        val stored = repository.routingStore.load()
        assertTrue(stored.autoConnectOnLaunch && !stored.autoConnectOnNetwork && "abc123" in stored.trustedNetworkHashes)
        val rejected = runCatching { repository.updateRouting(stored.copy(excludedDomains = setOf("bad domain"))) }
        assertEquals("InvalidRoutingRule", rejected.exceptionOrNull()?.message)
        // A rule with a space in a domain is refused and leaves both the store and the state
        // unchanged.
        assertEquals(stored, repository.routingStore.load())
        assertEquals(stored, repository.state.value.routing)
    }

    @Test fun devicesSessionsNotificationsTicketsRefundsExportAndDeletion() = runBlocking {
        signUp("owner@example.com")
        // Waits for the background load to bring both the current device and at least one
        // notification.
        val device = awaitState { it.devices.isNotEmpty() && it.notifications.isNotEmpty() }.devices.single()
        assertTrue(device.current)
        repository.renameDevice(device.id, " Desk ")
        // The name is stored trimmed of its spaces.
        awaitState { it.devices.single().name == "Desk" }
        val notification = repository.state.value.notifications.first()
        repository.readNotification(notification.id)
        assertTrue(repository.state.value.notifications.first { it.id == notification.id }.read)
        // Reading a notification is recorded both locally and on the server.
        assertTrue(server.notifications().single { it.id == notification.id }.readAt != null)
        repository.createTicket("Slow", "network", "Pages load slowly")
        val ticket = awaitState { it.tickets.isNotEmpty() }.tickets.single()
        repository.updateTicket(ticket.id, "resolved")
        awaitState { it.tickets.single().status == "resolved" }
        repository.purchase("monthly", null)
        server.markOrderPaid(server.orders().single().id)
        repository.requestRefund(server.orders().single().id, "unused", "Not needed")
        awaitState { it.refunds.size == 1 }
        assertTrue(repository.exportData().contains("owner@example.com"))
        repository.requestDeletion()
        assertTrue(server.users().single().deletionRequestedAt != null)
        repository.revokeAllSessions()
        // Revoking all sessions leaves just the current one.
        assertTrue(awaitState { it.sessions.size == 1 }.sessions.single().current)
        repository.removeDevice(device.id)
        assertTrue(server.devices().none { it.id == device.id })
    }

    @Test fun riskChallengeOn428() {
        // Port 0 lets the system pick a free port on loopback.
        val scripted = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 428 with a RiskChallengeRequired body, whatever the request.
        scripted.createContext("/") { exchange ->
            val body = """{"error":"RiskChallengeRequired","challenge":{"id":"r1","url":"https://risk.example/r1"}}""".toByteArray()
            exchange.sendResponseHeaders(428, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        scripted.start()
        try {
            // Points the client at this server instead of the one from setUp; tearDown still stops
            // that one.
            System.setProperty("pelrobex.controlPlaneUrl", "http://127.0.0.1:${scripted.address.port}")
            // A fresh ControlPlaneClient is built after the property changes; a plain plans() call
            // surfaces the challenge as RiskChallengeRequiredException.
            val error = runCatching { ControlPlaneClient(context).plans() }.exceptionOrNull() as RiskChallengeRequiredException
            assertEquals("r1" to "https://risk.example/r1", error.challengeId to error.url)
            assertEquals("RiskChallengeRequired", accountErrorCode(error))
        } finally {
            // Stops with no delay so the port is released before the next test.
            scripted.stop(0)
        }
    }
}
