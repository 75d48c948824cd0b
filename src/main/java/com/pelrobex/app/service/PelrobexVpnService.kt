/*
 * Runs the device VPN. It establishes the TUN interface, starts a supervised helper process and
 * the native core on that interface, and publishes state, messages and traffic through
 * TunnelRepository. connect, reconnect and disconnect each run as a lazily started coroutine
 * stored in reconnectJob. connect and reconnect return early while that job is active; disconnect
 * cancels it and then waits for it. After the core starts, coreStarted launches heartbeat, stats
 * and health loops that lead back into disconnect or an automatic reconnect. coreLock serialises
 * core start and stop against changes to tun, and jobs use plannedDisconnect and identity checks
 * on tun to notice they have been superseded.
 */
package com.pelrobex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import com.pelrobex.app.MainActivity
import com.pelrobex.app.R
import com.pelrobex.app.account.AccountRepository
import com.pelrobex.app.account.BootstrapProfile
import com.pelrobex.app.account.RemoteNodeSelection
import com.pelrobex.app.core.NativeCore
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelState
import com.pelrobex.app.core.TunnelStats
import com.pelrobex.app.data.CredentialStore
import com.pelrobex.app.data.LabProfile
import com.pelrobex.app.data.ProfileStore
import com.pelrobex.app.data.localizedNodeDisplayName

import java.net.Socket
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PelrobexVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failing child, such as the stats loop, from cancelling its siblings.
     * Dispatchers.IO is used because account, native and socket calls block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held while the cores start or stop, while tun is assigned, and while coreStarted decides on
     * Connected. The JVM lock is reentrant, so startCore and disconnect can take it again from
     * inside blocks that already hold it.
     */
    private val coreLock = Any()
    private lateinit var connectivity: ConnectivityManager
    private var statsJob: Job? = null
    private var healthJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Holds whichever connect, reconnect or disconnect job started last, whatever its kind.
     * connect, reconnect and disconnect check whether it is active before doing anything.
     */
    private var reconnectJob: Job? = null
    /**
     * One-shot heartbeat check started when the default network changes while the tunnel is
     * connected.
     */
    private var networkHeartbeatJob: Job? = null
    /**
     * Set whenever a stop is intended. It is read from the network callback thread and from IO
     * coroutines, which is why it is volatile. It also keeps onDestroy and the completion handlers
     * from reporting an error.
     */
    @Volatile private var plannedDisconnect = false
    /**
     * Non-null while the VPN interface is established. Jobs capture it and compare it with === to
     * detect that it was closed or replaced while they were suspended.
     */
    @Volatile private var tun: ParcelFileDescriptor? = null

    /**
     * Shown in the notification. It stays empty until a profile is loaded, and blank parts are
     * dropped from the notification text.
     */
    private var currentNodeName: String = ""
    private val failedAutoNodes = LinkedHashSet<String>()

    /**
     * Registered as the default network callback in onCreate and unregistered in onDestroy.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            TunnelRepository.update {
                it.copy(networkType = networkLabel(network), message = if (it.state == TunnelState.Blocked) it.message else "")
            }
            // A network change while connected repeats the account heartbeat, so a revoked
            // subscription is noticed without waiting up to 30 s for the regular heartbeat.
            if (tun != null && !plannedDisconnect && TunnelRepository.snapshot.value.state == TunnelState.Connected) {
                val expectedTun = tun
                // A check still in flight is left to finish rather than stacked.
                if (networkHeartbeatJob?.isActive == true) return
                networkHeartbeatJob = scope.launch {
                    val failure = heartbeatFailure()
                    ensureActive()
                    // The result only counts if the same tunnel is still up and no stop began
                    // while the heartbeat was suspended.
                    if (tun === expectedTun && !plannedDisconnect && failure != null) {
                        blockForHeartbeat(failure)
                    }
                }
            }
        }

        override fun onLost(network: Network) {
            // The lost network is ignored when another non-VPN internet network is found first.
            // For example, if Wi-Fi drops while cellular is still listed first, the method returns
            // here. It carries on when no physical network is found or when the lost network
            // itself comes first.
            val physicalNetwork = physicalInternetNetwork()
            if (physicalNetwork != null && physicalNetwork != network) return
            if (tun != null && !plannedDisconnect && TunnelRepository.snapshot.value.state in setOf(TunnelState.Connected, TunnelState.Reconnecting)) {
                // Only marks the state. Within 2 s the health loop sees Reconnecting and calls
                // reconnect(automatic = true).
                TunnelRepository.transition(TunnelState.Reconnecting, "NetworkUnavailable")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        connectivity = getSystemService(ConnectivityManager::class.java)!!
        createNotificationChannel()
        connectivity.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * SERVICE_INTERFACE is the standard VpnService action used when the system starts the VPN
     * itself, so the account is restored before connecting. With no intent the service stops at
     * once. START_NOT_STICKY asks the system not to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            SERVICE_INTERFACE -> connect(restoreProfile = true)
            ACTION_RECONNECT -> reconnect()
            ACTION_DISCONNECT -> disconnect("user")
            null -> { stopSelf(); return START_NOT_STICKY }
            else -> {}
        }
        return START_NOT_STICKY
    }

    private fun connect(restoreProfile: Boolean = false) {
        // Ignored while a tunnel exists or any lifecycle job is running, which includes a
        // disconnect still in progress.
        if (tun != null || reconnectJob?.isActive == true) return
        // prepare returns a consent Intent while the user has not yet approved this app as the
        // VPN. The service cannot show that screen, so it reports PermissionRequired instead.
        if (prepare(this) != null) {
            TunnelRepository.transition(TunnelState.PermissionRequired, "VPN permission is required")
            // A start through startForegroundService must still go foreground before it stops.
            startForeground(1001, notification(getString(R.string.notification_connecting)))
            // A planned stop, so destroying the service keeps PermissionRequired.
            plannedDisconnect = true
            stopSelf()
            return
        }
        plannedDisconnect = false
        failedAutoNodes.clear()
        val initialConnecting = getString(R.string.notification_connecting)
        // Goes foreground before any slow work, because the job below may take a while before it
        // resolves.
        startForeground(1001, notification(initialConnecting))
        TunnelRepository.transition(TunnelState.Connecting)
        // Stats are reset so the session's counters and duration start from zero.
        TunnelRepository.update { it.copy(stats = TunnelStats()) }
        // The job starts lazily so that reconnectJob and the completion handler are set before its
        // body runs. Otherwise an early fail could reach disconnect while reconnectJob still
        // pointed at an older job, and disconnect's job would then be overwritten by the
        // assignment below.
        val nextJob = scope.launch(start = CoroutineStart.LAZY) {
            if (restoreProfile) {
                val account = AccountRepository(this@PelrobexVpnService)
                account.restore(false)
                ensureActive()
                // A disconnect can arrive during any suspension, so it is checked again after each
                // long step.
                if (plannedDisconnect) return@launch
                if (!account.prepareTunnel()) {
                    fail(account.state.value.message.ifBlank { "ControlPlaneUnavailable" }, keepTun = false)
                    return@launch
                }
                ensureActive()
                if (plannedDisconnect) return@launch
            }
            val store = ProfileStore(this@PelrobexVpnService)
            val profile = store.loadProfile()
            val credential = CredentialStore(this@PelrobexVpnService).load()
            // A blank credential is treated the same as a missing one.
            if (profile == null || credential.isNullOrBlank()) {
                fail("Lab profile and credential are required", keepTun = false)
                return@launch
            }
            // 立即更新通知中的节点名称
            currentNodeName = localizedNodeName(profile)
            // Native calls return an empty string on success and error text otherwise. This
            // convention is used throughout the service.
            NativeCore.validate(profile.json).takeIf { it.isNotEmpty() }?.let {
                fail(it, keepTun = false)
                return@launch
            }
            // Gives the native core a callback to VpnService.protect, so its own sockets are
            // routed outside the tunnel.
            NativeCore.registerProtector { fd -> protect(fd) }.takeIf { it.isNotEmpty() }?.let {
                fail(it, keepTun = false)
                return@launch
            }
            // Establishing the interface and starting the core happen under the lock, so a
            // disconnect cannot slip in between. The checks inside the lock see any stop that
            // began earlier. return@launch inside the inline synchronized block releases the lock.
            val startFailure = synchronized(coreLock) {
                if (!isActive || plannedDisconnect) return@launch
                val establishedTun = buildTun(profile) ?: run {
                    fail("Android did not establish the VPN interface", keepTun = false)
                    return@launch
                }
                // tun is published before the core starts, so disconnect or onDestroy will close
                // it even if the start fails.
                tun = establishedTun
                startCore(profile, credential, establishedTun.fd)
            }
            ensureActive()
            if (plannedDisconnect) return@launch
            if (startFailure.isNotEmpty()) {
                fail(startFailure, keepTun = true)
                return@launch
            }
            // The loops are launched in the service scope, not as children of this job. This job
            // can therefore complete, leaving reconnectJob inactive, while the loops keep running.
            scope.coreStarted(profile)
        }
        reconnectJob = nextJob
        // Only an unexpected exception leads here; cancellation and planned stops are ignored.
        // disconnect then records the reason as an Error.
        nextJob.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException && !plannedDisconnect) {
                disconnect("AnyTLSCoreUnavailable")
            }
        }
        nextJob.start()
    }

    /**
     * Confirms the account heartbeat before declaring the tunnel Connected, then starts the three
     * monitoring loops into the receiver scope.
     */
    private suspend fun CoroutineScope.coreStarted(profile: LabProfile) {
        val expectedTun = tun
        val failure = heartbeatFailure()
        // The context is captured first because suspend calls such as currentCoroutineContext are
        // not allowed inside a synchronized block.
        val owner = currentCoroutineContext()
        synchronized(coreLock) {
            owner.ensureActive()
            // Returns without effect if the tunnel was stopped or replaced while the heartbeat was
            // suspended.
            if (plannedDisconnect || expectedTun == null || tun !== expectedTun) return
            if (failure != null) {
                blockForHeartbeat(failure)
                return
            }
            TunnelRepository.update {
                it.copy(
                    state = TunnelState.Connected,
                    message = "",
                    networkType = connectivity.activeNetwork?.let(::networkLabel) ?: "Unknown",
                    coreVersion = NativeCore.version(),
                    nodeId = profile.id,
                )
            }
            updateNotification(getString(R.string.notification_connected))
            // Loops from an earlier start are cancelled so that a reconnect never runs duplicates.
            heartbeatJob?.cancel()
            statsJob?.cancel()
            healthJob?.cancel()
            // The first check waits a full interval because a heartbeat has just passed. After it
            // blocks the tunnel the loop ends, since disconnect takes over.
            heartbeatJob = launch {
                while (isActive) {
                    delay(HEARTBEAT_INTERVAL_MS)
                    val heartbeatFailure = heartbeatFailure()
                    if (heartbeatFailure != null) {
                        blockForHeartbeat(heartbeatFailure)
                        break
                    }
                }
            }
            // The counter is given the UID's byte totals at session start, and each tick merges
            // the native stats with the current totals. Each rate is the difference from the
            // previous tick, taken about 1 s apart. For example, uploadBytes 5000 then 7500 gives
            // 2500 B/s. The difference is clamped at 0 so that a counter going backwards never
            // shows a negative rate.
            statsJob = launch {
                val trafficCounter = SessionTrafficCounter(
                    enabled = true,
                    initialUploadBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid()),
                    initialDownloadBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid()),
                )
                var ticks = 0
                var previous = TunnelRepository.snapshot.value.stats
                while (isActive) {
                    val mergedStats = trafficCounter.merge(
                        native = NativeCore.stats(),
                        currentUploadBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid()),
                        currentDownloadBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid()),
                    )
                    // Latency, jitter and loss are copied from the current snapshot, so values
                    // written there by other code are kept rather than overwritten by the merge.
                    val polledQuality = TunnelRepository.snapshot.value.stats
                    val polled = mergedStats.copy(
                        uploadBytesPerSecond = (mergedStats.uploadBytes - previous.uploadBytes)
                            .coerceAtLeast(0),
                        downloadBytesPerSecond = (mergedStats.downloadBytes - previous.downloadBytes)
                            .coerceAtLeast(0),
                        latencyMs = polledQuality.latencyMs,
                        jitterMs = polledQuality.jitterMs,
                        packetLossPercent = polledQuality.packetLossPercent,
                    )
                    previous = polled
                    TunnelRepository.update { current -> current.copy(stats = polled) }
                    ticks += 1
                    // Refreshes the notification every fifth tick, about every 5 s, so the
                    // duration shown stays current.
                    if (ticks % 5 == 0) updateNotification(getString(R.string.notification_connected))
                    delay(1_000)
                }
            }
            // Every 2 s this loop blocks the tunnel if the helper process has exited. It
            // disconnects if no physical network remains while Connected or Reconnecting, and
            // starts an automatic reconnect while Reconnecting.
            healthJob = launch {
                val tlsProbe = NodeTlsProbe(::bindProbeOutsideVpn)
                val probeHistory = ArrayDeque<Boolean>()
                val failureGate = ConsecutiveProbeFailureGate()
                while (isActive) {
                    delay(HEALTH_PROBE_INTERVAL_MS)
                    if (!AnyTLSProcessSupervisor.isRunning()) {
                        blockForHeartbeat("AnyTLSCoreExited")
                        break
                    }
                    val currentState = TunnelRepository.snapshot.value.state
                    if (currentState in setOf(TunnelState.Connected, TunnelState.Reconnecting)) {
                        if (physicalInternetNetwork() == null) {
                            // Any reason other than "user" ends in the Error state with that
                            // reason as its message.
                            disconnect("NetworkUnavailable")
                            break
                        }
                        if (currentState == TunnelState.Reconnecting) {
                            // Repeated calls every 2 s do not stack because reconnect returns
                            // while its job is active. That job also cancels this loop, and
                            // coreStarted starts a new one.
                            reconnect(automatic = true)
                        }
                    }
                }
            }
        }
    }

    private fun buildTun(profile: LabProfile): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("${getString(R.string.app_name)} · ${localizedNodeName(profile)}")
            .setMtu(profile.mtu)
            .addAddress("10.88.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .setBlocking(true)
        profile.resolvers.forEach(builder::addDnsServer)
        if (profile.ipv6Enabled) {
            builder.addAddress("fd88::1", 126).addRoute("::", 0)
        }
        // From Android Q the system treats a VPN as metered unless told otherwise, so it is marked
        // unmetered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        // getApplicationInfo throws for packages that are not installed. runCatching skips those,
        // so one stale entry does not stop the rest from being excluded.
        profile.excludedApps.distinct().forEach { packageName ->
            runCatching {
                packageManager.getApplicationInfo(packageName, 0)
                builder.addDisallowedApplication(packageName)
            }
        }
        // Keeps this app's own traffic outside the tunnel.
        runCatching { builder.addDisallowedApplication(packageName) }
        return builder.establish()
    }

    private fun disconnect(reason: String) {
        synchronized(coreLock) {
            // A repeated request while a planned stop is still running is ignored.
            if (plannedDisconnect && reconnectJob?.isActive == true) return
            plannedDisconnect = true
            val previousNetworkRecovery = reconnectJob
            // A running connect or reconnect is cancelled, and the new job joins it first, so the
            // cores are not stopped while it is still starting them.
            previousNetworkRecovery?.cancel()
            networkHeartbeatJob?.cancel()
            TunnelRepository.transition(TunnelState.Disconnecting)
            val nextJob = scope.launch(start = CoroutineStart.LAZY) {
                previousNetworkRecovery?.join()
                statsJob?.cancelAndJoin()
                healthJob?.cancelAndJoin()
                heartbeatJob?.cancelAndJoin()
                networkHeartbeatJob?.cancelAndJoin()
                statsJob?.cancel()
                healthJob?.cancel()
                heartbeatJob?.cancel()
                // stopCores throws when the native stop reports an error. The tunnel is then left
                // open and the state becomes Blocked, and the service stays in the foreground.
                try {
                    stopCores(reason)
                    tun?.close()
                    tun = null
                } catch (_: Exception) {
                    TunnelRepository.transition(
                        TunnelState.Blocked,
                        "AnyTLSNetworkRestoreFailed",
                    )
                    updateNotification(getString(R.string.notification_blocked))
                    return@launch
                }
                // Only a user request ends in Idle. Every other reason ends in Error, with the
                // reason cut to 300 characters.
                val error = reason != "user"
                TunnelRepository.update {
                    it.copy(
                        state = if (error) TunnelState.Error else TunnelState.Idle,
                        stats = TunnelStats(),
                        message = if (error) sanitize(reason) else "",
                        nodeId = "",
                    )
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                // plannedDisconnect is already true, so the onDestroy that follows does not
                // overwrite this state with Error.
                stopSelf()
            }
            reconnectJob = nextJob
            nextJob.start()
        }
    }

    /**
     * Restarts the cores on the existing VPN interface, keeping the same fd, so traffic keeps
     * being captured during failover. If stopCores throws, the job fails and its completion
     * handler disconnects.
     */
    private fun reconnect(automatic: Boolean = false) {
        if (reconnectJob?.isActive == true) return
        // Without a tunnel, a manual request falls back to a full connect with account restore,
        // while an automatic one does nothing.
        val expectedTun = tun ?: run {
            if (!automatic) connect(restoreProfile = true)
            return
        }
        TunnelRepository.transition(TunnelState.Reconnecting)
        updateNotification(getString(R.string.notification_reconnecting))
        val nextJob = scope.launch(start = CoroutineStart.LAZY) {
            statsJob?.cancelAndJoin()
            healthJob?.cancelAndJoin()
            heartbeatJob?.cancelAndJoin()
            networkHeartbeatJob?.cancelAndJoin()
            ensureActive()
            // Stops if a disconnect started or the tunnel was replaced while the loops were being
            // joined.
            if (plannedDisconnect || tun !== expectedTun) return@launch
            statsJob?.cancel()
            healthJob?.cancel()
            heartbeatJob?.cancel()
            stopCores("smart-failover")
            val store = ProfileStore(this@PelrobexVpnService)
            val profile = store.loadProfile()
            val credential = CredentialStore(this@PelrobexVpnService).load()
            if (profile == null || credential.isNullOrBlank()) {
                fail("profile-unavailable", keepTun = true)
                return@launch
            }
            currentNodeName = localizedNodeName(profile)
            NativeCore.validate(profile.json).takeIf(String::isNotEmpty)?.let { validationError ->
                fail(validationError, keepTun = true)
                return@launch
            }
            NativeCore.registerProtector { fd -> protect(fd) }.takeIf(String::isNotEmpty)?.let { protectionError ->
                fail(protectionError, keepTun = true)
                return@launch
            }
            var attempts = 0
            while (isActive && !plannedDisconnect && tun === expectedTun) {
                // Waiting for a physical network does not count as an attempt.
                if (automatic && physicalInternetNetwork() == null) {
                    delay(2_000)
                    continue
                }
                attempts += 1
                val error = startCore(profile, credential, expectedTun.fd)
                if (!isActive || plannedDisconnect || tun !== expectedTun) return@launch
                if (error.isEmpty()) {
                    scope.coreStarted(profile)
                    // A started core that did not reach Connected is handled like a failed attempt.
                    if (!isActive || plannedDisconnect || tun !== expectedTun ||
                        TunnelRepository.snapshot.value.state == TunnelState.Connected
                    ) return@launch
                }
                val message = error.ifEmpty { TunnelRepository.snapshot.value.message }
                stopCores("network-recovery-failed")
                // A manual reconnect gets no retry delay, so its first failure disconnects. An
                // automatic one follows reconnectDelayMillis.
                val delayMs = if (automatic) reconnectDelayMillis(attempts, message) else null
                if (delayMs == null) {
                    fail(message, keepTun = true)
                    return@launch
                }
                TunnelRepository.transition(TunnelState.Reconnecting, message)
                delay(delayMs)
            }
        }
        reconnectJob = nextJob
        nextJob.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException && !plannedDisconnect) {
                disconnect("AnyTLSCoreUnavailable")
            }
        }
        nextJob.start()
    }

    private fun fail(message: String, keepTun: Boolean) {
        // `keepTun` is not used; every failure tears the tunnel down.
        disconnect(sanitize(message))
    }

    /**
     * Returns null when the account is allowed and a short reason code otherwise. runCatching
     * would also catch coroutine cancellation, so that is rethrown to keep cancellation working.
     */
    private suspend fun heartbeatFailure(): String? {
        return runCatching {
            val decision = AccountRepository(this@PelrobexVpnService).heartbeat()
            if (decision.allowed) null else decision.reason.ifBlank { "SubscriptionRequired" }
        }.getOrElse {
            if (it is CancellationException) throw it
            // Keeps the text before the first ':' only when it looks like a code. For example,
            // "NodeUnavailable: 503" gives "NodeUnavailable", while "connect timed out" contains
            // spaces and gives "ControlPlaneUnavailable".
            it.message?.substringBefore(':')?.takeIf { reason ->
                reason.matches(Regex("[A-Za-z][A-Za-z0-9]{2,63}"))
            } ?: "ControlPlaneUnavailable"
        }
    }

    private fun blockForHeartbeat(reason: String) {
        // The lock makes the check and the disconnect atomic with respect to connect assigning
        // tun.
        synchronized(coreLock) {
            if (plannedDisconnect || tun == null) return
            disconnect(reason)
        }
    }

    /**
     * Caps messages at 300 characters before they reach the tunnel state.
     */
    private fun sanitize(value: String): String {
        return value.take(300)
    }

    /**
     * Called when the system takes the VPN away. Jobs are cancelled without being joined, and the
     * interface is closed synchronously.
     */
    override fun onRevoke() {
        plannedDisconnect = true
        reconnectJob?.cancel()
        reconnectJob = null
        statsJob?.cancel()
        healthJob?.cancel()
        heartbeatJob?.cancel()
        networkHeartbeatJob?.cancel()
        // The permission is gone either way, so a native stop error must not keep the tunnel open.
        runCatching { stopCores("permission-revoked") }
        tun?.close()
        tun = null
        TunnelRepository.transition(TunnelState.PermissionRequired, "VPN permission was revoked")
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        // Unregistering a callback that is not registered throws, so the error is ignored.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        // Captured before the flag is set, so only a stop nobody requested is reported as an
        // Error.
        val unexpectedStop = !plannedDisconnect
        plannedDisconnect = true
        // Cancels every loop and lifecycle job without waiting for them. The cores are then
        // stopped directly, even if a disconnect already stopped them.
        scope.cancel()
        try {
            stopCores("service-destroyed")
            tun?.close()
            tun = null
            if (unexpectedStop) {
                TunnelRepository.transition(TunnelState.Error, "AnyTLSCoreExited")
            }
        } catch (_: Exception) {
            TunnelRepository.transition(
                TunnelState.Blocked,
                "AnyTLSNetworkRestoreFailed",
            )
        }
        super.onDestroy()
    }

    private fun networkLabel(network: Network): String {
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return "Unknown"
        // Checks run in order, so a network with both Wi-Fi and cellular transports is labelled
        // Wi-Fi.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Other"
        }
    }

    /**
     * Tries VpnService.protect first. If that fails, the socket is bound to a physical network.
     * Returns false when there is none or the bind throws.
     */
    private fun bindProbeOutsideVpn(socket: Socket): Boolean {
        if (protect(socket)) return true
        val physicalNetwork = physicalInternetNetwork() ?: return false
        return runCatching { physicalNetwork.bindSocket(socket) }.isSuccess
    }

    /**
     * Returns an empty string on success and otherwise an error text, after stopping the helper
     * process so nothing is left half started. It refuses with "TunnelCancelled" once a stop is
     * planned.
     */
    private fun startCore(
        profile: LabProfile,
        remoteCredential: String,
        tunFD: Int,
    ): String = synchronized(coreLock) {
        if (plannedDisconnect) {
            return@synchronized "TunnelCancelled"
        }
        try {
            // Only the "ss" transport is accepted. require throws with "UnsupportedProtocol",
            // which the catch below returns as the error.
            require(profile.transportProtocol == "ss") { "UnsupportedProtocol" }
            val credential = AnyTLSProcessSupervisor.start(
                context = this,
                bootstrap = BootstrapProfile(
                    nodeId = profile.id,
                    protocol = profile.transportProtocol,
                    address = profile.address,
                    port = profile.port,
                    serverName = profile.serverName,
                    certificatePin = profile.certificatePin,
                    credential = remoteCredential,
                    tlsPins = profile.tlsPins,
                    trustCertificate = profile.trustCertificate,
                ),
                profile = profile,
            ).asCoreCredential()
            val error = NativeCore.start(profile.json, credential, tunFD)
            if (error.isNotEmpty()) AnyTLSProcessSupervisor.stop()
            error
        } catch (exception: Throwable) {
            AnyTLSProcessSupervisor.stop()
            exception.message ?: "AnyTLSCoreUnavailable"
        }
    }

    /**
     * Both stops always run, native first, before check throws "AnyTLSCoreStopFailed". disconnect
     * and onDestroy turn that into Blocked, and onRevoke ignores it.
     */
    private fun stopCores(reason: String) {
        synchronized(coreLock) {
            val error = NativeCore.stop(reason)
            AnyTLSProcessSupervisor.stop()
            check(error.isEmpty()) { "AnyTLSCoreStopFailed" }
        }
    }

    /**
     * Returns the first listed network that has internet and is not a VPN, in the order the system
     * lists them. Returns null when none exists.
     */
    private fun physicalInternetNetwork(): Network? {
        return connectivity.allNetworks.firstOrNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
    }

    /**
     * Low importance keeps the persistent notification silent.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * Duration is shown as hours:minutes:seconds. For example, 3725 s gives 01:02:05. The node
     * name is dropped while it is still blank.
     */
    private fun notification(text: String): Notification {
        val stats = TunnelRepository.snapshot.value.stats
        val seconds = stats.durationSeconds
        val duration = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        val notificationText = listOf(text, currentNodeName, duration)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pelrobex_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(notificationText)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .addAction(
                0,
                getString(R.string.notification_disconnect),
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, PelrobexVpnService::class.java).setAction(ACTION_DISCONNECT),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    /**
     * Ids with one of the three prefixes get a localized region label combined with the display
     * name. Any other id uses the display name as it is.
     */
    private fun localizedNodeName(profile: LabProfile): String {
        val regionLabel = when {
            profile.id.startsWith("hk-") -> getString(R.string.node_hk)
            profile.id.startsWith("sg-") -> getString(R.string.node_sg)
            profile.id.startsWith("jp-") -> getString(R.string.node_jp)
            else -> return profile.displayName
        }
        return localizedNodeDisplayName(regionLabel, profile.displayName)
    }

    private fun updateNotification(text: String) {
        // Uses the same id as startForeground, so it replaces the foreground notification and
        // reads fresh stats each time.
        getSystemService(NotificationManager::class.java)!!.notify(1001, notification(text))
    }

    companion object {
        private const val CHANNEL_ID = "pelrobex_vpn"
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        private const val HEALTH_PROBE_INTERVAL_MS = 2_000L
        private const val ACTION_CONNECT = "com.pelrobex.app.CONNECT"
        private const val ACTION_RECONNECT = "com.pelrobex.app.RECONNECT"
        private const val ACTION_DISCONNECT = "com.pelrobex.app.DISCONNECT"
        const val ACTION_STOP = ACTION_DISCONNECT

        fun connect(context: Context) {
            context.startForegroundService(Intent(context, PelrobexVpnService::class.java).setAction(ACTION_CONNECT))
        }

        fun disconnect(context: Context) {
            context.startService(Intent(context, PelrobexVpnService::class.java).setAction(ACTION_DISCONNECT))
        }

        fun reconnect(context: Context) {
            context.startForegroundService(
                Intent(context, PelrobexVpnService::class.java).setAction(ACTION_RECONNECT),
            )
        }

        /** The selection has already stored the node's profile; the reconnect path restarts the cores on it. */
        fun switchNode(context: Context, remote: RemoteNodeSelection) = reconnect(context)

        /**
         * Returns the wait before the next automatic attempt, or null to give up. Only the prefix
         * before ':' is matched against the retryable codes. For example, attempt 1 with
         * "NodeUnavailable: timeout" waits 2000 ms, attempt 2 waits 5000 ms, and attempt 3 returns
         * null whatever the error.
         */
        internal fun reconnectDelayMillis(attempts: Int, error: String): Long? {
            if (attempts >= 3) return null
            val retryable = setOf(
                "AnyTLSCoreExited",
                "AnyTLSCoreUnavailable",
                "ControlPlaneUnavailable",
                "NodeUnavailable",
            )
            if (error.substringBefore(':') !in retryable) return null
            return if (attempts <= 1) 2_000L else 5_000L
        }
    }
}
