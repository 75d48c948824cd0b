/*
 * Runs PelrobexVpnService through Robolectric's ServiceController against a local
 * ControlPlaneStandIn server and checks the tunnel states published in TunnelRepository. The
 * server's URL reaches the app through the pelrobex.controlPlaneUrl system property. host resets
 * the shared snapshot and registers an account before each test, and stop destroys every started
 * service, then stops AnyTLSProcessSupervisor and the server. State changes are awaited by polling
 * the snapshot with a 20-second limit rather than read once.
 */
package com.pelrobex.app.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Looper
import com.pelrobex.app.MainActivity
import com.pelrobex.app.MainLauncher
import com.pelrobex.app.R
import com.pelrobex.app.ShadowTunBuilder
import com.pelrobex.app.TestHost
import com.pelrobex.app.TestKeyStore
import com.pelrobex.app.account.AccountRepository
import com.pelrobex.app.account.login
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.core.TunnelState
import com.pelrobex.stub.ControlPlaneStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** The service as Android starts it, against the control-plane, proxy-core and tunnel-core stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PelrobexVpnServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val standIn = ControlPlaneStandIn()
    /**
     * Every started controller is kept here so stop can destroy it; a test that destroys one
     * itself removes it first.
     */
    private val services = mutableListOf<ServiceController<PelrobexVpnService>>()
    private lateinit var account: AccountRepository

    @Before
    fun host() {
        // The property is set before the AccountRepository below is created.
        System.setProperty("pelrobex.controlPlaneUrl", standIn.start())
        TestKeyStore.install()
        TestHost.online(context)
        TestHost.installProxyCore(context)
        // A null prepare result means VPN consent is already granted. One test sets an Intent
        // instead, to withhold consent.
        ShadowVpnService.setPrepareResult(null)
        // TunnelRepository is shared across tests, so the snapshot goes back to a default
        // TunnelSnapshot first.
        TunnelRepository.update { TunnelSnapshot() }
        account = AccountRepository(context)
        runBlocking { account.registerAutomatically("") }
    }

    @After
    fun stop() {
        // Services are destroyed before the supervisor and server stop.
        services.forEach { it.destroy() }
        AnyTLSProcessSupervisor.stop()
        standIn.stop()
        System.clearProperty("pelrobex.controlPlaneUrl")
    }

    /**
     * Places a monthly order and marks it paid on the server; single() fails if the server holds
     * more than one order.
     */
    private fun pay() = runBlocking {
        account.purchase("monthly", null)
        standIn.markOrderPaid(standIn.orders().single().id)
    }

    /**
     * Starts the service with the VpnService SERVICE_INTERFACE action and delivers one start
     * command with flags 0 and start id 1.
     */
    private fun start() =
        Robolectric.buildService(PelrobexVpnService::class.java, Intent(VpnService.SERVICE_INTERFACE)).create().startCommand(0, 1).also { services += it }

    /**
     * Polls every 50 ms for up to 20 seconds, then asserts once more with the current snapshot as
     * the failure message, so a timeout shows where the state stopped.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(TunnelRepository.snapshot.value.toString(), done())
    }

    private fun await(done: (TunnelSnapshot) -> Boolean): TunnelSnapshot {
        until { done(TunnelRepository.snapshot.value) }
        return TunnelRepository.snapshot.value
    }

    private fun connected() = await { it.state == TunnelState.Connected }

    @Test
    fun connectNeedsPlanReachesConnectedSwitchesNodeAndStopsToIdle() {
        // Without a paid plan, the service ends in Error with SubscriptionRequired and no core
        // process is running.
        start()
        assertEquals("SubscriptionRequired", await { it.state == TunnelState.Error }.message)
        assertFalse(AnyTLSProcessSupervisor.isRunning())

        pay()
        val service = start().get()
        // Node id, core version and network type are read from one Connected snapshot.
        assertEquals(listOf("hk1", "stand-in-1.0", "Wi-Fi"), connected().let { listOf(it.nodeId, it.coreVersion, it.networkType) })
        assertTrue(AnyTLSProcessSupervisor.isRunning())
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Only the prefix of the elapsed time in notification 1001 is fixed, because its seconds
        // keep advancing.
        val text = context.getString(R.string.notification_connected) + " · Hong Kong 1 · 00:00:"
        until { notifications.getNotification(1001).extras.getString(Notification.EXTRA_TEXT)!!.startsWith(text) }
        assertEquals(context.getString(R.string.notification_disconnect), notifications.getNotification(1001).actions.single().title)
        // The home page shows the connection's duration and bytes sent and received in one line.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // Formats connection_figures with regex fragments in place of its three arguments, turning
        // the resource into a pattern for a duration and two byte counts.
        val figures = Regex(context.getString(R.string.connection_figures, "\\d\\d:\\d\\d:\\d\\d", "\\d+ B", "\\d+ B"))
        assertTrue(MainLauncher.texts(home.get().window.decorView).any(figures::matches))
        home.pause().stop().destroy()

        PelrobexVpnService.switchNode(context, runBlocking { account.selectTunnelNode("jp1") })
        // The intent that switchNode started is handed to the running service by hand, with start
        // id 2.
        service.onStartCommand(shadowOf(context).nextStartedService, 0, 2)
        await { it.state == TunnelState.Connected && it.nodeId == "jp1" }

        // Keeps the last established TUN so that, after the stop, reading its fd can be shown to
        // fail.
        val tun = ShadowTunBuilder.established.last()
        service.onStartCommand(Intent(PelrobexVpnService.ACTION_STOP), 0, 3)
        assertEquals("", await { it.state == TunnelState.Idle }.nodeId)
        assertFalse(AnyTLSProcessSupervisor.isRunning())
        assertTrue(runCatching { tun.fd }.isFailure)
    }

    @Test
    fun revokeDeadCoreAndDeniedHeartbeatTearDown() {
        pay()
        // onRevoke is what Android calls when VPN consent is withdrawn; here it leads to
        // PermissionRequired with the core stopped.
        start().get().also { connected() }.onRevoke()
        assertEquals(TunnelState.PermissionRequired, TunnelRepository.snapshot.value.state)
        assertFalse(AnyTLSProcessSupervisor.isRunning())
        // A start without VPN consent still goes foreground before it stops, as a foreground start must.
        ShadowVpnService.setPrepareResult(Intent())
        // Removed from services because the test destroys this controller itself below.
        val refused = start().also { services -= it }
        assertTrue(shadowOf(refused.get()).isLastForegroundNotificationAttached)
        // Its stopSelf ends it, and the permission request stays what it shows.
        refused.destroy()
        assertEquals(TunnelState.PermissionRequired, TunnelRepository.snapshot.value.state)
        // Consent is restored so the later starts can connect.
        ShadowVpnService.setPrepareResult(null)

        start()
        connected()
        // The health loop catches a core process that died.
        AnyTLSProcessSupervisor.stop()
        assertEquals("AnyTLSCoreExited", await { it.state == TunnelState.Error }.message)

        start()
        connected()
        // An unpaid account signs in while tunnelled; the next network change re-runs the heartbeat.
        standIn.addUser("unpaid@example.com", "Password-2")
        // A separate AccountRepository signs in the unpaid user while the service is still
        // connected.
        runBlocking { AccountRepository(context).login("unpaid@example.com", "Password-2") }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Calling onAvailable on every registered network callback simulates a network change.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        assertEquals("SubscriptionRequired", await { it.state == TunnelState.Error }.message)
        assertFalse(AnyTLSProcessSupervisor.isRunning())
    }
}
