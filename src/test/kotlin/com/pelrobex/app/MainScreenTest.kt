package com.pelrobex.app

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.DiagnosticCheck
import com.pelrobex.app.account.EntitlementView
import com.pelrobex.app.core.StateEvent
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.core.TunnelState
import com.pelrobex.app.data.ProfileStore
import com.pelrobex.app.data.labProfile
import com.pelrobex.stub.ControlPlaneStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/**
 * The en qualifier fixes the locale, so the English texts asserted below are the ones rendered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en", shadows = [ShadowHostNetwork::class])
class MainScreenTest {
    private val controlPlane = ControlPlaneStandIn()
    /**
     * Launches MainActivity only when the RuleChain reaches it, which is after the outer
     * resource's before() has run.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // The stand-in and the host key store are ready before MainActivity starts.
    @get:org.junit.Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The control-plane URL must be in the system property before the activity starts, so it
        // is set here rather than in a test body.
        override fun before() {
            System.setProperty("pelrobex.controlPlaneUrl", controlPlane.start())
            TestKeyStore.install()
            TestHost.online(RuntimeEnvironment.getApplication())
            // TunnelRepository is reached statically, so the snapshot is reset to keep state from
            // an earlier test out of this one.
            TunnelRepository.update { TunnelSnapshot() }
            // Saves a lab profile with an empty configuration block before launch, so the home
            // screen has a profile when Connect is tapped.
            ProfileStore(RuntimeEnvironment.getApplication()).saveProfile(labProfile { })
        }
        // Runs after the compose rule has torn the activity down, because the compose rule is the
        // inner rule.
        override fun after() = controlPlane.stop()
    }).around(compose)

    /**
     * Polls the semantics tree until some node shows the text; waitUntil throws once 10 000 ms
     * pass without a match.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeShowsStateAndConnectNeedsPaidPlan() {
        // A fresh snapshot shows as Not connected; a guest tapping Connect is refused for lack of
        // a paid plan, and that refusal leaves the tunnel state at Error.
        compose.onNodeWithText("Not connected").assertExists()
        compose.onNodeWithText("Connect").performClick()
        waitForText("An active paid account plan is required")
        assertEquals(TunnelState.Error, TunnelRepository.snapshot.value.state)
    }

    @Test
    fun navigationAndSignedOutUserKeptOffSections() {
        compose.onNodeWithText("Plans").performClick()
        waitForText("Monthly")
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Not signed in").assertExists()

        // Signs in outside the UI; the screen follows the repository, so Devices appears without
        // any click.
        runBlocking { compose.activity.accountRepository.registerAutomatically("") }
        waitForText("Devices")
        compose.onNodeWithText("Devices").performClick()
        waitForText("Back")
        // Sign out lies below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Not signed in")
    }

    @Test
    fun nodeSelectionReachesProfile() {
        val repository = compose.activity.accountRepository
        // Only test code turns the stand-in's order paid; the node bootstrap needs the entitlement.
        runBlocking {
            repository.registerAutomatically("")
            repository.purchase("monthly", null)
            controlPlane.markOrderPaid(controlPlane.orders().single().id)
            repository.refresh()
        }
        // The node list only appears once refresh has seen the paid entitlement.
        waitForText("Tokyo 1")
        compose.onNodeWithText("Tokyo 1").performScrollTo().performClick()
        // Stops on either success (profile id jp1) or an error message, so a failure shows as a
        // failing assert rather than a timeout.
        compose.waitUntil(10_000) { ProfileStore(compose.activity).loadProfile()?.id == "jp1" || TunnelRepository.snapshot.value.message.isNotEmpty() }
        assertEquals("", TunnelRepository.snapshot.value.message)
        assertEquals("Tokyo 1", ProfileStore(compose.activity).loadProfile()?.displayName)
    }

    @Test
    fun networkChangeConnectsAutomaticallyButNotTheFirstReportOrADisconnect() {
        val app = RuntimeEnvironment.getApplication()
        runBlocking {
            compose.activity.accountRepository.registerAutomatically("")
            // Signs in and updates the auto-connect settings with false and true; the assertions
            // that follow expect a connect on a real network change.
            compose.activity.accountRepository.updateAutoConnectSettings(false, true)
        }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Delivers onAvailable to every callback the app registered with the shadow
        // ConnectivityManager.
        fun report(network: Network) = shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        // Drains the recorded started services while counting CONNECT actions, so each call counts
        // only services started since the previous call.
        fun connectStarts() = generateSequence { shadowOf(app).nextStartedService }.count { it.action == "com.pelrobex.app.CONNECT" }
        // Android reports the current default network to a callback as it registers; that is no change.
        report(connectivity.activeNetwork!!)
        compose.waitForIdle()
        assertEquals(0, connectStarts())
        // A net id one above the current one is a different network, so this report is a change
        // and must start a connect.
        report(ShadowNetwork.newInstance(shadowOf(connectivity.activeNetwork).netId + 1))
        compose.waitUntil(10_000) { connectStarts() > 0 }
        // The service connects; a disconnect after it (Disconnecting, then Idle) is no new network change.
        for (state in listOf(TunnelState.Connected, TunnelState.Disconnecting, TunnelState.Idle)) {
            // Each state is settled before the next, so the app observes Connected, Disconnecting
            // and Idle in that order.
            TunnelRepository.transition(state)
            compose.waitForIdle()
        }
        // The wait above already drained the earlier CONNECT, so zero here means none of these
        // transitions started a new one.
        assertEquals(0, connectStarts())
    }

    @Test
    fun automaticConnectRulesAndDiagnosticsCaps() {
        // Defaults describe an enabled, signed-in user with no attempts yet, so each assert states
        // only what differs.
        fun decide(state: TunnelState, attempts: Int = 0, enabled: Boolean = true, signedIn: Boolean = true) =
            decideAutomaticConnectAction(enabled, signedIn, state, attempts)
        assertEquals(AutomaticConnectAction.None, decide(TunnelState.Idle, enabled = false))
        assertEquals(AutomaticConnectAction.None, decide(TunnelState.Idle, signedIn = false))
        for (up in listOf(TunnelState.Connected, TunnelState.Connecting, TunnelState.Reconnecting))
            assertEquals(AutomaticConnectAction.None, decide(up))
        // The attempt count does not matter for a permission request: even 99 attempts still yield
        // RequestPermission.
        assertEquals(AutomaticConnectAction.RequestPermission, decide(TunnelState.PermissionRequired, attempts = 99))
        // Blocked with 4 attempts still retries; Error at MAX_AUTOMATIC_ATTEMPTS attempts no
        // longer does.
        assertEquals(AutomaticConnectAction.RetryConnection, decide(TunnelState.Blocked, attempts = 4))
        assertEquals(AutomaticConnectAction.None, decide(TunnelState.Error, attempts = AutomaticReconnectPolicy.MAX_AUTOMATIC_ATTEMPTS))

        // A 200-character value is longer than every cap, so each capped field comes back exactly
        // at its cap's length.
        val long = "x".repeat(200)
        // Thirty events, t0 to t29; the report keeps only the last 20, so index 19 holds t29.
        val snapshot = TunnelSnapshot(nodeId = long, history = List(30) { StateEvent(TunnelState.Connecting, "t$it", "c") })
        val account = AccountUiState(selectedNodeId = long, entitlement = EntitlementView(reason = long),
            diagnosticChecks = listOf(DiagnosticCheck("k", "fail", long)))
        val json = JSONObject(compose.activity.sanitizedDiagnostics(snapshot, account))
        assertEquals(32, json.getString("activeNodeId").length)
        assertEquals(32, json.getString("selectedNodeId").length)
        // subscriptionState is taken from the entitlement reason and capped at 48 characters.
        assertEquals(48, json.getString("subscriptionState").length)
        assertEquals(64, json.getJSONArray("checks").getJSONObject(0).getString("detail").length)
        assertEquals(20, json.getJSONArray("history").length())
        assertEquals("t29", json.getJSONArray("history").getJSONObject(19).getString("timestamp"))
        // transportProtocol comes from the saved profile, not from the arguments, so the profile
        // is saved again first; it is capped at 24 characters.
        ProfileStore(compose.activity).saveProfile(labProfile { put("transportProtocol", long) })
        assertEquals(24, JSONObject(compose.activity.sanitizedDiagnostics(snapshot, account)).getString("transportProtocol").length)
    }
}
