/*
 * Runs the app's single screen: it joins account state, tunnel state and the stored profile into
 * one Compose screen, and it decides when the VPN tunnel starts or stops. onCreate restores any
 * pending referral code, builds the stores and repositories, and sets the UI language before
 * composition. Inside setContent, effects watch the default network, poll TunnelRepository every
 * 2.5 seconds and refresh the account on a cadence that depends on its state. Result launchers
 * chain notification permission, then VPN consent, then PelrobexVpnService.connect. The
 * automatic-connect effect and decideAutomaticConnectAction share the automaticConnectionAttempts
 * counter, which every manual connect, disconnect, sign-out and node switch resets.
 */
package com.pelrobex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.pelrobex.app.account.AccountRepository
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.OnlineUpdater
import com.pelrobex.app.account.PendingReferralStore
import com.pelrobex.app.account.RemoteDataStatus
import com.pelrobex.app.account.referralCodeFromLink
import com.pelrobex.app.core.NativeCore
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.core.TunnelState
import com.pelrobex.app.data.CredentialStore
import com.pelrobex.app.data.LabProfile
import com.pelrobex.app.data.ProfileStore
import com.pelrobex.app.data.currentTrustedNetworkHash
import com.pelrobex.app.service.PelrobexVpnService
import com.pelrobex.app.ui.PelrobexTheme
import com.pelrobex.app.ui.UiPreferencesStore
import com.pelrobex.app.ui.applyApplicationLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the Compose state for the screen. The fields below hold what lifecycle callbacks outside
 * composition, onResume and onNewIntent, must reach.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The referral code waiting to be applied, or null when there is none. pendingReferralStore
     * mirrors it, and both are cleared together once the code is applied, consumed or declined.
     */
    private val pendingReferral = MutableStateFlow<String?>(null)
    private lateinit var pendingReferralStore: PendingReferralStore
    /**
     * Stays false until the first onResume. That first resume follows onCreate, whose composition
     * already starts its own account refresh, so only later resumes refresh again.
     */
    private var hasResumed = false
    internal lateinit var accountRepository: AccountRepository
    /**
     * Nullable and assigned in onCreate, so onResume reaches it through a safe call.
     */
    internal var onlineUpdater: OnlineUpdater? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingReferralStore = PendingReferralStore(this)
        // A code from the launch link wins over a stored one; the link is read only on a fresh start,
        // not when a configuration change recreates the activity. The result is saved again so it
        // survives a process restart.
        pendingReferral.value = referralCodeFromLink(intent?.dataString?.takeIf { savedInstanceState == null }, "https://invite.example")
            ?: pendingReferralStore.load()
        pendingReferral.value?.let(pendingReferralStore::save)
        val store = ProfileStore(this)
        val credentials = CredentialStore(this)
        accountRepository = AccountRepository(this)
        onlineUpdater = OnlineUpdater(this, lifecycleScope)
        checkOnlineUpdate(this)
        val uiPreferencesStore = UiPreferencesStore(this)
        val initialUiPreferences = uiPreferencesStore.load()
        // Applied before setContent, so the first composition already uses the stored language.
        applyApplicationLanguage(initialUiPreferences.language)
        setContent {
            // Held with remember rather than rememberSaveable, so a recreated activity reloads it
            // from the store.
            var profile by remember { mutableStateOf(store.loadProfile()) }
            // Holds the node id while a node selection request is in flight, and null otherwise.
            // onSelectNodeAction sets it before the request and clears it afterwards, on success
            // or failure.
            var profileOperationNodeId by remember { mutableStateOf<String?>(null) }
            var uiPreferences by remember { mutableStateOf(initialUiPreferences) }
            val snapshot by TunnelRepository.snapshot.collectAsStateWithLifecycle()
            val account by accountRepository.state.collectAsStateWithLifecycle()
            val currentReferral by pendingReferral.collectAsStateWithLifecycle()
            // The last sign-in value the sign-out effect saw. With it, a true-to-false change can
            // be told apart from starting out signed out.
            var previousSignedIn by remember { mutableStateOf(account.signedIn) }
            // Saved with the activity, so a picker answered after recreation still writes the text.
            var exportText by rememberSaveable { mutableStateOf("") }
            // Becomes true once the launch-time automatic connect has run, so the launch setting
            // acts at most once per composition.
            var initialAutoConnectAttempted by remember { mutableStateOf(false) }
            // Counts automatic connection retries against
            // AutomaticReconnectPolicy.MAX_AUTOMATIC_ATTEMPTS. Manual connect, disconnect,
            // sign-out and a live node switch reset it to zero.
            var automaticConnectionAttempts by rememberSaveable { mutableIntStateOf(0) }
            // Zero means no default-network change has been seen since composition began. Each
            // real change adds one.
            var networkConnectivityGeneration by remember { mutableIntStateOf(0) }
            // The generation the automatic-connect effect last acted on. When it equals
            // networkConnectivityGeneration, the current network change has already been handled.
            var networkChangeHandled by remember { mutableIntStateOf(0) }
            // Records that the pending permission request came from choosing trusted-network mode,
            // so the result callback knows to trust the current network.
            var trustCurrentNetworkAfterPermissions by remember { mutableStateOf(false) }

            // Bumps the generation counter whenever the default network changes.
            DisposableEffect(Unit) {
                // Registered once for the composition's lifetime; onDispose unregisters the same
                // callback object.
                val manager = getSystemService(ConnectivityManager::class.java)!!
                val callback = object : ConnectivityManager.NetworkCallback() {
                    // Registering reports the current default network at once; that is no change.
                    private var current = manager.activeNetwork

                    override fun onAvailable(network: Network) {
                        // A repeated onAvailable for the network already recorded does not count
                        // as a change.
                        if (network == current) return
                        current = network
                        // Network callbacks arrive off the main thread, so the Compose state write
                        // is posted to the UI thread.
                        runOnUiThread { networkConnectivityGeneration += 1 }
                    }
                }
                manager.registerDefaultNetworkCallback(callback)
                onDispose { manager.unregisterNetworkCallback(callback) }
            }
            // One account refresh on first composition. The timed loop below only refreshes after
            // its first delay.
            LaunchedEffect(Unit) { accountRepository.refresh() }

            // Keeps the tunnel snapshot current by polling every 2.5 seconds. The loop is
            // cancelled when the composition leaves.
            LaunchedEffect(Unit) {
                TunnelRepository.refresh()
                while (true) {
                    kotlinx.coroutines.delay(2500)
                    TunnelRepository.refresh()
                }
            }
            // Stops an active tunnel when the account signs out.
            LaunchedEffect(account.signedIn) {
                // Stops the service only on a real sign-out while the tunnel is Connected,
                // Reconnecting or Blocked. Signing out while Idle sends nothing.
                if (previousSignedIn && !account.signedIn && snapshot.state in setOf(
                        TunnelState.Connected, TunnelState.Reconnecting, TunnelState.Blocked,
                    )
                ) {
                    startService(Intent(this@MainActivity, PelrobexVpnService::class.java).apply {
                        action = PelrobexVpnService.ACTION_STOP
                    })
                }
                // Updated after the check, so the next run compares against this value.
                previousSignedIn = account.signedIn
            }
            // Reconnecting and Blocked count as active here, which picks the 20-second refresh
            // cadence below.
            val tunnelConnected = snapshot.state in setOf(
                TunnelState.Connected, TunnelState.Reconnecting, TunnelState.Blocked,
            )
            // True while signed in and the remote data is anything other than Fresh. It selects
            // the fastest refresh cadence.
            val remoteRecoveryPending = account.signedIn &&
                account.remoteStatus != RemoteDataStatus.Fresh
            // Debounces network changes. A new generation cancels the pending delay, so two
            // changes 400 ms apart produce a single recoverConnectivity call, one second after the
            // second change.
            LaunchedEffect(networkConnectivityGeneration) {
                // Generation zero is the starting value, not a network change.
                if (networkConnectivityGeneration == 0) return@LaunchedEffect
                kotlinx.coroutines.delay(1_000)
                accountRepository.recoverConnectivity()
            }
            // Restarts whenever sign-in, tunnel activity or remote status changes, and each loop
            // waits before refreshing. For example, signed in with stale remote data refreshes
            // every 5 s, fresh data with an active tunnel every 20 s, and otherwise every 60 s.
            // Signing out ends the loop.
            LaunchedEffect(account.signedIn, tunnelConnected, account.remoteStatus) {
                while (true) {
                    val delayMillis = when {
                        !account.signedIn -> return@LaunchedEffect
                        remoteRecoveryPending -> 5_000L
                        tunnelConnected -> 20_000L
                        else -> 60_000L
                    }
                    kotlinx.coroutines.delay(delayMillis)
                    accountRepository.refresh()
                }
            }
            // Receives the answer from the system VPN consent screen. Any result other than
            // RESULT_OK leaves the tunnel in PermissionRequired instead of connecting.
            val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    PelrobexVpnService.connect(this)
                } else {
                    TunnelRepository.transition(TunnelState.PermissionRequired, "VPN permission is required")
                }
            }
            // A denied notification permission ends the chain before the VPN consent screen is
            // shown.
            val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) launchVpnPermission(vpnLauncher)
                else TunnelRepository.transition(TunnelState.PermissionRequired, "NotificationPermissionRequired")
            }
            // Trusts the current network only if the request came from trusted-network mode and
            // every requested permission was granted. If currentTrustedNetworkHash returns null,
            // nothing is stored. The flag is reset on every result.
            val trustedNetworkPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
            ) { grants ->
                if (trustCurrentNetworkAfterPermissions && grants.values.all { it }) {
                    currentTrustedNetworkHash(this)?.let { hash ->
                        lifecycleScope.launch {
                            trustCurrentNetwork(this@MainActivity, hash)
                        }
                    }
                }
                trustCurrentNetworkAfterPermissions = false
            }
            // A null uri means the picker was cancelled.
            val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri == null) return@rememberLauncherForActivityResult
                runCatching {
                    val text = contentResolver.openInputStream(uri)!!
                        .bufferedReader().use { it.readText() }
                    // An empty string from validate means the profile is valid. Otherwise require
                    // throws with that message, which onFailure turns into an Error state.
                    val error = NativeCore.validate(text)
                    require(error.length == 0) { error }
                    // Parsing happens before saving, so a profile that fails to parse leaves the
                    // stored profile unchanged.
                    val parsed = LabProfile.parse(text)
                    store.saveProfile(text)
                    profile = parsed
                }.onFailure {
                    TunnelRepository.transition(TunnelState.Error, it.message ?: "Profile import failed")
                }
            }
            // Writes the exportText prepared in onExportAction. A null uri, meaning a cancelled
            // picker, or a null output stream writes nothing.
            val diagnosticsLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/json"),
            ) { uri ->
                if (uri != null) contentResolver.openOutputStream(uri)?.bufferedWriter()
                    ?.use { it.write(exportText) }
            }
            // Automatic connection on launch or after a network change.
            LaunchedEffect(
                account.signedIn,
                account.routing.autoConnectOnLaunch,
                account.routing.autoConnectOnNetwork,
                networkConnectivityGeneration,
                snapshot.state,
            ) {
                // Signed out, no automatic connection is attempted.
                if (!account.signedIn) return@LaunchedEffect
                // After a network change, the network setting decides; a later Idle or Disconnecting,
                // as after a disconnect, is no new change, while failures still retry. Before any
                // change, the launch setting applies, and only until the first launch attempt.
                val automaticSetting = if (networkConnectivityGeneration > 0) {
                    account.routing.autoConnectOnNetwork && (networkChangeHandled != networkConnectivityGeneration ||
                        snapshot.state !in setOf(TunnelState.Idle, TunnelState.Disconnecting))
                } else {
                    !initialAutoConnectAttempted &&
                        account.routing.autoConnectOnLaunch
                }
                // Example: generation 2 with handled 1 and autoConnectOnNetwork on passes, and
                // handled becomes 2. If the state then turns Idle, the effect reruns but stops
                // here. If it turns Error, it still proceeds and retries.
                if (!automaticSetting) return@LaunchedEffect
                // Marked before deciding, so later reruns caused by snapshot.state changes do not
                // count as a fresh launch or as a new network change.
                if (networkConnectivityGeneration == 0) initialAutoConnectAttempted = true
                else networkChangeHandled = networkConnectivityGeneration
                // automaticSetting is always true at this point.
                val action = decideAutomaticConnectAction(
                    autoConnectEnabled = automaticSetting,
                    signedIn = account.signedIn,
                    tunnelState = snapshot.state,
                    attempts = automaticConnectionAttempts,
                )
                when (action) {
                    AutomaticConnectAction.RequestPermission -> launchVpnPermission(vpnLauncher)
                    AutomaticConnectAction.RetryConnection -> {
                        // Counted before connecting, so a connection that keeps failing stops once
                        // the cap is reached.
                        automaticConnectionAttempts += 1
                        PelrobexVpnService.connect(this@MainActivity)
                    }
                    AutomaticConnectAction.None -> Unit
                }
            }

            PelrobexTheme(
                mode = uiPreferences.themeMode,
                palette = uiPreferences.themePalette,
            ) {
                // Every callback below runs in response to a user action on the screen.
                MainScreen(
                    account, profile, profileOperationNodeId, currentReferral, snapshot,
                    onAuthenticated = { token ->
                        credentials.saveAccessToken(token)
                        accountRepository.onAuthenticated(token)
                        if (snapshot.state in setOf(
                                TunnelState.Connected, TunnelState.Reconnecting, TunnelState.Blocked,
                            )
                        ) {
                            // Called only when a tunnel is already active at the moment of
                            // sign-in.
                            accountRepository.protectTunnelAccess { }
                        }
                        currentReferral?.let { code ->
                            lifecycleScope.launch {
                                // The pending code is cleared only on success. A failed apply
                                // leaves it stored for a later attempt.
                                runCatching { accountRepository.applyReferral(code) }
                                    .onSuccess { pendingReferral.value = null; pendingReferralStore.clear(code) }
                            }
                        }
                    },
                    onSignOut = { credentials.clearAccessToken(); automaticConnectionAttempts = 0; accountRepository.onSignedOut() },
                    onReferralCodeConsumed = { code ->
                        pendingReferral.value = null
                        pendingReferralStore.clear(code)
                    },
                    onReferralDeclined = {
                        pendingReferral.value = null
                        pendingReferralStore.clearPending()
                    },
                    onShowRegisterChange = { accountRepository.clearLastError() },
                    onSignedInPlanAction = { planId, coupon ->
                        lifecycleScope.launch {
                            // A checkout failure is reported through the tunnel's Error state, the
                            // same way as the other failures on this screen.
                            runCatching { openSubscriptionCheckout(this@MainActivity, credentials, planId, coupon) }
                                .onFailure { TunnelRepository.transition(TunnelState.Error, it.message ?: "Checkout failed") } }
                    },
                    onCancelOrderAction = { order ->
                        lifecycleScope.launch {
                            // A cancellation failure is reported as a tunnel Error with the
                            // exception message or a fixed fallback.
                            runCatching { cancelPendingOrder(this@MainActivity, credentials, order) }
                                .onFailure { TunnelRepository.transition(TunnelState.Error, it.message ?: "Could not cancel order") } }
                    },
                    onRestoreAction = {
                        lifecycleScope.launch {
                            // Reuses the checkout path with a fixed plan string instead of a plan
                            // id.
                            runCatching { openSubscriptionCheckout(this@MainActivity, credentials, "Store Settings.restorePurchases") }
                                .onFailure { TunnelRepository.transition(TunnelState.Error, it.message ?: "Restore failed") } }
                    },
                    onConnect = {
                        automaticConnectionAttempts = 0
                        val error = NativeCore.validate(store.loadProfileJson().orEmpty())
                        if (profile == null || error.length != 0) {
                            // Checks the stored JSON rather than the in-memory profile. An empty
                            // error with no profile shows "Import a profile first", and a
                            // non-empty error shows the validator's message.
                            TunnelRepository.transition(
                                TunnelState.Error,
                                if (error.length == 0) "Import a profile first" else error,
                            )
                        } else if (!ConnectionLifecyclePolicy.canStartConnection(
                                account.signedIn,
                                account.entitlement.allowed,
                            )
                        ) {
                            // Reached when the profile is valid but ConnectionLifecyclePolicy
                            // rejects the sign-in and entitlement flags.
                            TunnelRepository.transition(
                                TunnelState.Error,
                                "An active paid account plan is required",
                            )
                        }
                        else {
                            // On Android 13 and newer, notification permission is asked for first;
                            // when granted, notificationLauncher continues to VPN consent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED
                            ) notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            else launchVpnPermission(vpnLauncher)
                        }
                    },
                    onDisconnect = {
                        automaticConnectionAttempts = 0
                        startService(Intent(this, PelrobexVpnService::class.java).apply {
                            action = PelrobexVpnService.ACTION_STOP
                        })
                    },
                    onImportAction = { importLauncher.launch(arrayOf("application/json")) },
                    onExportAction = {
                        exportText = sanitizedDiagnostics(snapshot, account)
                        diagnosticsLauncher.launch("pelrobex-diagnostics.json")
                    },
                    onSelectNodeAction = { nodeId ->
                        lifecycleScope.launch {
                            // Set before the request so the screen can mark this node as busy.
                            profileOperationNodeId = nodeId
                            // On success, the stored profile is rewritten with the node the server
                            // returned, which may differ from the requested nodeId.
                            runCatching { accountRepository.selectTunnelNode(nodeId) }
                                .onSuccess { remote ->
                                    val activeNodeChanged = remote.nodeId != snapshot.nodeId
                                    profile =
                                        store.updateSelectedNode(remote.nodeId, remote.node.displayName)
                                    // The rewritten profile is validated again before any live
                                    // switch is made.
                                    val validation = NativeCore.validate(
                                        store.loadProfileJson().orEmpty(),
                                    )
                                    if (validation.length != 0) {
                                        TunnelRepository.transition(TunnelState.Error, validation)
                                    } else if (snapshot.state == TunnelState.Connected && activeNodeChanged) {
                                        // Switches live only from Connected and only when the
                                        // active node actually changes. In any other state the new
                                        // node is just stored.
                                        automaticConnectionAttempts = 0
                                        PelrobexVpnService.switchNode(this@MainActivity, remote)
                                    }
                                }
                                .onFailure {
                                    // Any failure in the request, store update or validation lands
                                    // here as an Error state.
                                    TunnelRepository.transition(TunnelState.Error, it.message ?: "Node selection failed")
                                }
                            // Cleared after both the success and the failure path.
                            profileOperationNodeId = null
                        }
                    },
                    onRoutingChange = { updated ->
                        lifecycleScope.launch {
                            // The routing change is sent to the account, and a failure is reported
                            // as a tunnel Error.
                            runCatching { accountRepository.updateRouting(updated) }
                                .onFailure { TunnelRepository.transition(TunnelState.Error, it.message ?: "Routing update failed") }
                        }
                    },
                    onWiFiTrustAction = { mode ->
                        val needed = wifiTrustPermissions(Build.VERSION.SDK_INT, mode)
                        val denied = needed.firstOrNull {
                            // The permission list depends on the SDK level and the mode. The first
                            // missing permission is enough to trigger a request for all of them.
                            ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                                PackageManager.PERMISSION_GRANTED
                        }
                        if (denied != null) {
                            // Only trusted-network mode asks the permission callback to trust the
                            // network. Other modes only ask for permissions here.
                            trustCurrentNetworkAfterPermissions =
                                mode == com.pelrobex.app.data.WiFiTrustMode.TrustedNetwork
                            // The routing update below is not sent on this path; after the grant,
                            // only the trusted-network callback runs.
                            trustedNetworkPermissionLauncher.launch(needed.toTypedArray())
                        } else lifecycleScope.launch {
                            runCatching {
                                // A hash is read only in trusted-network mode. listOfNotNull
                                // appends at most one value, so [a] plus hash b gives [a, b], and
                                // a null hash leaves the list unchanged.
                                val hash = if (mode == com.pelrobex.app.data.WiFiTrustMode.TrustedNetwork)
                                    currentTrustedNetworkHash(this@MainActivity) else null
                                // Built from the routing in the current composition. Both the skip
                                // flag and the hash list are sent in one update.
                                accountRepository.updateRouting(
                                    account.routing.copy(
                                        skipTrustedNetworks = mode == com.pelrobex.app.data.WiFiTrustMode.TrustedNetwork,
                                        trustedNetworkHashes = account.routing.trustedNetworkHashes + listOfNotNull(hash),
                                    ),
                                )
                            }.onFailure {
                                // Failures from reading the hash or from the routing update both
                                // end up as an Error state.
                                TunnelRepository.transition(TunnelState.Error, it.message ?: "Wi-Fi trust update failed")
                            }
                        }
                    },
                    onAutoConnectAction = { launch, network ->
                        lifecycleScope.launch {
                            // Both automatic-connect switches are sent in one call. The account
                            // state they come back in feeds the automatic-connect effect.
                            runCatching { accountRepository.updateAutoConnectSettings(launch, network) }
                                .onFailure { TunnelRepository.transition(TunnelState.Error, it.message ?: "Automatic connection update failed") }
                        }
                    },
                    onThemeModeChange = { mode ->
                        val updated = uiPreferencesStore.setThemeMode(mode)
                        uiPreferences = updated
                        applyApplicationLanguage(updated.language)
                    },
                    onUiLanguageChange = { language ->
                        val updated = uiPreferencesStore.setLanguage(language)
                        uiPreferences = updated
                        applyApplicationLanguage(updated.language)
                    },
                    onThemePaletteChange = { palette ->
                        uiPreferences = uiPreferencesStore.setThemePalette(palette)
                    },
                    remoteDataVersion = accountRepository.remoteDataVersion,
                    entitlementEpoch = accountRepository.entitlementEpoch,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first.
        onlineUpdater?.resume()
        // Skips the first resume after onCreate, which already refreshes, and checks isInitialized
        // so the lateinit property is never read before it is set.
        if (hasResumed && ::accountRepository.isInitialized) {
            lifecycleScope.launch { accountRepository.refresh() }
        }
        hasResumed = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see the newest link.
        setIntent(intent)
        // A link with a code overwrites any pending code. A link without one leaves the current
        // value in place.
        referralCodeFromLink(intent.dataString, "https://invite.example")?.let { code ->
            pendingReferralStore.save(code)
            pendingReferral.value = code
        }
    }

    /**
     * Builds the diagnostics export as indented JSON. Free-text fields are cut to fixed lengths:
     * node ids to 32 characters, the subscription reason to 48, check details to 64. Only the last
     * 20 history entries are kept. Transport falls back to "trojan" when no profile is stored.
     */
    fun sanitizedDiagnostics(
        snapshot: TunnelSnapshot,
        account: AccountUiState,
    ): String =
        JSONObject()
            .put("appVersion", "0.2.0-beta.11")
            .put("coreVersion", snapshot.coreVersion)
            .put("platform", "android")
            .put("connectionState", snapshot.state.name)
            .put("networkType", snapshot.networkType)
            .put("transportProtocol", (ProfileStore(this).loadProfile()?.transportProtocol
                ?: "trojan").take(24))
            .put("activeNodeId", snapshot.nodeId.take(32))
            .put("selectedNodeId", account.selectedNodeId.take(32))
            .put("subscriptionState", account.entitlement.reason.take(48))
            .put("cycleEndsAt", account.entitlement.cycleEndsAt)
            .put("checks", JSONArray(account.diagnosticChecks.map {
                // Each check keeps its key and status in full; only the detail is shortened.
                JSONObject().put("key", it.key).put("status", it.status)
                    .put("detail", it.detail.take(64))
            }))
            .put("history", JSONArray(snapshot.history.takeLast(20).map {
                // Each history entry records the state name, timestamp and code, and nothing else.
                JSONObject().put("state", it.state.name).put("timestamp", it.timestamp)
                    .put("code", it.code)
            }))
            .toString(2)

    /**
     * VpnService.prepare returns null when VPN consent is already granted, and then the service
     * connects at once. Otherwise the consent screen opens and vpnLauncher handles the answer.
     */
    fun launchVpnPermission(
        permissionLauncher: ActivityResultLauncher<Intent>,
    ) {
        val intent = VpnService.prepare(this)
        if (intent == null) PelrobexVpnService.connect(this) else permissionLauncher.launch(intent)
    }

}

/**
 * The three outcomes of the automatic-connect decision, acted on in the effect inside onCreate.
 */
enum class AutomaticConnectAction { None, RequestPermission, RetryConnection }

/**
 * Decides from its arguments alone. Disabled, signed out, or an already Connected, Connecting or
 * Reconnecting tunnel gives None. PermissionRequired gives RequestPermission whatever the attempt
 * count. Every other state, such as Idle, Error, Blocked or Disconnecting, retries only while
 * attempts are below the maximum.
 */
internal fun decideAutomaticConnectAction(
    autoConnectEnabled: Boolean,
    signedIn: Boolean,
    tunnelState: TunnelState,
    attempts: Int,
): AutomaticConnectAction {
    if (!autoConnectEnabled || !signedIn ||
        tunnelState in setOf(TunnelState.Connected, TunnelState.Connecting, TunnelState.Reconnecting)
    ) return AutomaticConnectAction.None
    // Checked before the attempt cap, so permission requests are not limited by the retry count.
    if (tunnelState == TunnelState.PermissionRequired) return AutomaticConnectAction.RequestPermission
    // With attempts equal to the maximum, the result is None until something resets the counter to
    // zero.
    return if (attempts < AutomaticReconnectPolicy.MAX_AUTOMATIC_ATTEMPTS) {
        AutomaticConnectAction.RetryConnection
    } else AutomaticConnectAction.None
}
