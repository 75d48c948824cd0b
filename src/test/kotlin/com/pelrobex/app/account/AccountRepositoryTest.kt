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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostNetwork::class])
class AccountRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = ControlPlaneStandIn()
    private lateinit var repository: AccountRepository

    @Before fun setUp() {
        TestKeyStore.install()
        TestHost.online(context)
        System.setProperty("pelrobex.controlPlaneUrl", server.start())
        repository = AccountRepository(context)
    }

    @After fun tearDown() = server.stop()

    private fun code(email: String) = server.challenges().last { it.subject == email }.code

    private fun signUp(email: String, password: String = "correct-horse-1") = runBlocking {
        repository.requestRegistrationCode(email)
        repository.register(code(email), password, "")
    }

    @Test fun guestSeesPlansAndNodesCatalog() = runBlocking {
        repository.refresh()
        val state = repository.state.value
        assertFalse(state.signedIn)
        assertTrue(state.automaticRegistrationAvailable)
        assertEquals(setOf("hk1", "jp1", "sg1"), state.nodes.map { it.id }.toSet())
        assertTrue(state.plans.any { it.quotaBytes == null })
    }

    @Test fun registerByEmailSignsInAndLoadsTheDashboard() {
        signUp("new@example.com")
        val state = repository.state.value
        assertTrue(state.signedIn)
        assertEquals("new@example.com", state.email)
        assertEquals(RemoteDataStatus.Fresh, state.remoteStatus)
        assertEquals("SubscriptionRequired", state.entitlement.reason)
        assertTrue(server.users().any { it.email == "new@example.com" })
    }

    @Test fun automaticDeviceAccountSignsInWithTheDeviceKey() = runBlocking {
        repository.registerAutomatically("")
        assertTrue(repository.state.value.signedIn)
        assertEquals("", repository.state.value.email)
        assertTrue(server.users().any { it.email == "" })
    }

    @Test fun wrongPasswordKeepsTheCode() = runBlocking {
        server.addUser("user@example.com", "secret-pass-1")
        val error = runCatching { repository.login("user@example.com", "wrong-pass-1") }.exceptionOrNull()!!
        assertEquals("InvalidCredentials", accountErrorCode(error))
        assertFalse(repository.state.value.signedIn)
        assertEquals("GenericError", accountErrorCode(IllegalStateException("Teapot: 418")))
        assertEquals("PaymentFailed", accountErrorCode(IllegalStateException("PaymentFailed: declined")))
        assertEquals("GenericError", accountErrorCode(IllegalStateException()))
    }

    @Test fun logoutIsRetriedUntilTheServerTakesIt() = runBlocking {
        server.addUser("user@example.com", "secret-pass-1")
        repository.login("user@example.com", "secret-pass-1")
        assertTrue(repository.state.value.signedIn)
        val refreshToken = repository.sessions.load()!!.refreshToken
        val url = System.getProperty("pelrobex.controlPlaneUrl")!!
        server.stop()
        repository.logout(refreshToken, null)
        assertEquals(setOf(refreshToken), repository.pendingLogouts.all())
        server.start(url.substringAfterLast(':').toInt())
        repository.client.invalidateClient()
        repository.retryPendingLogouts()
        repeat(50) { if (repository.pendingLogouts.all().isNotEmpty()) Thread.sleep(100) }
        assertTrue(repository.pendingLogouts.all().isEmpty())
        assertTrue(server.sessions().none { it.refreshToken == refreshToken })
    }

    @Test fun passwordResetAndPasswordAndEmailChange() = runBlocking {
        signUp("reset@example.com")
        repository.onSignedOut()
        repository.requestPasswordResetCode("reset@example.com")
        repository.resetPassword(code("reset@example.com"), "brand-new-pass-2")
        assertTrue(repository.state.value.signedIn)
        repository.changePassword("brand-new-pass-2", "changed-pass-3")
        assertEquals("changed-pass-3", server.users().single { it.email == "reset@example.com" }.password)
        repository.requestEmailChange("moved@example.com")
        repository.verifyEmailChange(server.challenges().last { it.subject == "moved@example.com" }.code)
        assertEquals("moved@example.com", repository.state.value.email)
        assertTrue(server.users().any { it.email == "moved@example.com" })
    }

    @Test fun expiredAccessTokenIsRefreshedOnce() = runBlocking {
        server.accessTokenTtl = Duration.ZERO
        // The dashboard load right after sign-up already meets the expired token and fails.
        runCatching { signUp("ttl@example.com") }
        val before = repository.sessions.load()!!.accessToken
        server.accessTokenTtl = Duration.ofMinutes(15)
        repository.refresh()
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
        val nodes = listOf(node("a", "online", 50, 60), node("b", "online", 80, 30), node("c", "offline", 1, 0), node("d", "online", null, 0))
        assertEquals("b", selectNodeForConnection(nodes, "auto", emptySet()))
        assertEquals("a", selectNodeForConnection(nodes, "auto", setOf("b")))
        assertEquals("a", selectNodeForConnection(nodes, "a", emptySet()))
        assertEquals("SelectedNodeUnavailable", runCatching { selectNodeForConnection(nodes, "c", emptySet()) }.exceptionOrNull()?.message)
        assertEquals("SelectedNodeUnavailable", runCatching { selectNodeForConnection(nodes, "a", setOf("a")) }.exceptionOrNull()?.message)
        assertEquals("NodeUnavailable", runCatching { selectNodeForConnection(nodes, "auto", setOf("a", "b", "d")) }.exceptionOrNull()?.message)
    }

    @Test fun resultsForAnOlderSessionAreDropped() = runBlocking {
        signUp("first@example.com")
        val first = repository.sessions.load()!!
        signUp("second@example.com")
        repository.mutableState.value = repository.state.value.copy(email = "kept@example.com")
        repository.refreshDashboard(first)
        assertEquals("kept@example.com", repository.state.value.email)
    }

    @Test fun ioFailureKeepsTheCachedLists() = runBlocking {
        signUp("cache@example.com")
        val session = repository.sessions.load()!!
        val cached = listOf(OrderView("o1", "monthly", 100, "pending", "now"))
        repository.mutableState.value = repository.state.value.copy(orders = cached)
        server.stop()
        repository.client.invalidateClient()
        assertEquals(cached, repository.fetchOrders(session))
        val failure = IllegalStateException("ControlPlaneUnavailable", IOException("down"))
        repository.markRefreshFailure(failure)
        assertEquals(cached, repository.state.value.orders)
        assertEquals(RemoteDataStatus.Stale, repository.state.value.remoteStatus)
    }
}
