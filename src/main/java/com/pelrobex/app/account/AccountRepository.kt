/*
 * Keeps the signed-in account, the guest catalog and the tunnel choice in one observable
 * AccountUiState, and drives the control-plane calls that change them. Most public actions call
 * the server through withAuthRetry, which refreshes the session once on AuthRequired, and then
 * reload the dashboard with refresh. Loads that run while a sign-in or sign-out happens are
 * checked against sessionGeneration and the stored device id under sessionCommitLock before they
 * commit, so stale results are dropped. Server logouts that fail are kept in preferences and
 * retried in the background after each refresh. Selecting a node writes the profile and credential
 * stores that the VPN service reads.
 */
package com.pelrobex.app.account

import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelrobex.app.data.CredentialStore
import com.pelrobex.app.data.ProfileStore
import com.pelrobex.app.data.RoutingPreferences
import com.pelrobex.app.data.RoutingPreferencesStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class AccountRepository(context: Context) {
    /**
     * The application context is kept so the repository never holds a screen's context; it is also
     * what starts CheckoutActivity later.
     */
    private val context = context.applicationContext
    internal val client = ControlPlaneClient(this.context)
    internal val anyTLSClient: ControlPlaneClient? get() = client
    internal val sessions = SessionStore(this.context)
    internal val preferences = this.context.getSharedPreferences("pelrobex-account", Context.MODE_PRIVATE)
    internal val routingStore = RoutingPreferencesStore(this.context)
    /**
     * Starts from the stored routing and the stored node choice; a missing choice falls back to
     * "auto", which selectNodeForConnection treats as best-node selection.
     */
    internal val mutableState = MutableStateFlow(
        AccountUiState(routing = routingStore.load(), selectedNodeId = preferences.getString("selectedNodeId", "auto") ?: "auto")
    )
    val state: StateFlow<AccountUiState> = mutableState.asStateFlow()
    /**
     * SupervisorJob keeps one failed background launch (a logout retry, a details refresh) from
     * cancelling the others.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Cancelled on every sign-out and at the start of every dashboard refresh, so at most one
     * details refresh from this repository stays current.
     */
    private var dashboardDetailsJob: Job? = null
    /** Refresh tokens whose server logout failed; retried after every refresh and sign-out. */
    internal val pendingLogouts = PendingLogouts()

    /** Counts committed remote loads, so screens can tell new data from the same data. */
    @Volatile var remoteDataVersion = 0L
        private set
    /** Changes whenever the entitlement's allowance changes. */
    @Volatile var entitlementEpoch = 0L
        private set

    /**
     * Reads and rewrites the whole token set in preferences under "pendingLogouts"; add and remove
     * build a new set and never change the one returned by getStringSet.
     */
    internal inner class PendingLogouts {
        fun add(token: String) = edit { it + token }
        fun remove(token: String) = edit { it - token }
        fun all(): Set<String> = preferences.getStringSet("pendingLogouts", emptySet()).orEmpty()
        /**
         * Locking on this instance makes each read-change-write step whole, so concurrent add and
         * remove calls do not lose each other's token.
         */
        private fun edit(change: (Set<String>) -> Set<String>) = synchronized(this) {
            preferences.edit().putStringSet("pendingLogouts", change(all())).apply()
        }
    }

    // Session -------------------------------------------------------------------------------

    internal fun requireSession(): AuthSession = sessions.load() ?: throw IllegalStateException("AuthRequired")

    /** Runs block with the session; on AuthRequired the session is refreshed once and block runs again. */
    internal suspend fun <T> withAuthRetry(session: AuthSession = requireSession(), block: suspend (AuthSession) -> T): T =
        try {
            // A missing session makes the default requireSession() throw before the try, so that
            // AuthRequired is never retried.
            block(session)
        } catch (error: IllegalStateException) {
            // Only an IllegalStateException whose message is exactly "AuthRequired" leads to a
            // refresh; every other error, including "AuthRequired:detail", goes straight to the
            // caller.
            if (!isDefinitiveAuthFailure(error.message)) throw error
            // Runs the block once more with the new session; a second failure is not caught, so
            // there is at most one retry per call.
            block(refreshSession(session))
        }

    private fun refreshSession(session: AuthSession): AuthSession {
        // This is a blocking call, made on whatever dispatcher the caller uses; each public caller
        // first switches to Dispatchers.IO.
        val refreshed = try {
            client.refresh(session.refreshToken, session.email, session.referralCode)
        } catch (error: IllegalStateException) {
            // A refused refresh token ends the session here, unless another one replaced it meanwhile.
            if (isDefinitiveAuthFailure(error.message) && sessions.load()?.refreshToken == session.refreshToken) {
                signOutLocally("AuthRequired")
            }
            throw error
        }
        // The device id identifies the session; if it differs, another sign-in replaced it during
        // the refresh and that newer session is kept.
        synchronized(sessionCommitLock) {
            // A sign-out or account switch during the refresh keeps the newer state.
            if (sessions.load()?.deviceId == session.deviceId) saveSession(refreshed)
        }
        // The refreshed session is returned even when it was not saved, so the retried block still
        // runs with a valid token.
        return refreshed
    }

    internal fun saveSession(session: AuthSession) = sessions.save(session)

    internal fun markAuthenticated(session: AuthSession) {
        synchronized(sessionCommitLock) {
            // Bumping the generation makes every dashboard or guest load begun before this sign-in
            // drop its results.
            sessionGeneration += 1
            mutableState.update {
                it.copy(
                    signedIn = true, userId = session.userId, email = session.email, loading = true,
                    automaticRegistrationAvailable = false, challengeId = "", verificationSent = false, message = "",
                )
            }
        }
    }

    private fun signOutLocally(message: String) {
        synchronized(sessionCommitLock) {
            // The same bump invalidates loads begun for the session that is ending.
            sessionGeneration += 1
            dashboardDetailsJob?.cancel()
            sessions.clear()
            // Keeps only what does not belong to the account (routing, node choice, plans, nodes
            // and remote status) and resets the rest to defaults.
            mutableState.value = AccountUiState(
                routing = routingStore.load(), selectedNodeId = mutableState.value.selectedNodeId,
                plans = mutableState.value.plans, nodes = mutableState.value.nodes,
                automaticRegistrationAvailable = true, remoteStatus = mutableState.value.remoteStatus, message = message,
            )
        }
    }

    /** Loads the stored session, or the guest catalog, then refreshes the dashboard when asked. */
    suspend fun restore(refreshRemote: Boolean = true) = withContext(Dispatchers.IO) {
        // The signed-in flags appear at once from the stored session, before any network call.
        val session = sessions.load()
        if (session != null) mutableState.update { it.copy(signedIn = true, userId = session.userId, email = session.email) }
        if (refreshRemote) refresh()
        retryLogoutsAfterRestore()
    }

    suspend fun refresh() = withContext(Dispatchers.IO) {
        val session = sessions.load()
        // Without a session the guest catalog is loaded; pending logouts are still retried, since
        // they belong to sessions already ended.
        if (session == null) {
            loadGuestCatalog()
            retryPendingLogouts()
            return@withContext
        }
        mutableState.update { it.copy(signedIn = true, userId = session.userId, email = session.email, loading = true) }
        try {
            refreshDashboard(session)
        } catch (error: Throwable) {
            // Cancellation is rethrown so a cancelled caller stops, rather than having the
            // cancellation recorded as a refresh failure.
            if (error is CancellationException) throw error
            markRefreshFailure(error)
        }
        retryPendingLogouts()
    }

    private suspend fun loadGuestCatalog() {
        // Taken before the loads so the check below can tell whether a sign-in or sign-out
        // happened while they ran.
        val generation = sessionGeneration
        val plans = runCatching { loadGuestCatalogPlans() }
        val nodes = loadGuestCatalogNodes()
        // A sign-in while the catalog loaded keeps its own state.
        synchronized(sessionCommitLock) { if (sessionGeneration != generation || sessions.load() != null) return }
        // A failed plan load keeps the current plans and shows its error code; an empty node list
        // keeps the current nodes. Fresh needs both plans loaded and at least one node, otherwise
        // the view is Stale.
        mutableState.update { current ->
            current.copy(
                signedIn = false, loading = false, automaticRegistrationAvailable = true,
                plans = plans.getOrDefault(current.plans), nodes = nodes.ifEmpty { current.nodes },
                remoteStatus = if (plans.isSuccess && nodes.isNotEmpty()) RemoteDataStatus.Fresh else RemoteDataStatus.Stale,
                message = plans.exceptionOrNull()?.let(::accountErrorCode) ?: current.message,
            )
        }
    }

    /** Keeps the cached view; a definitive AuthRequired signs out. */
    internal fun markRefreshFailure(error: Throwable) {
        // The code is the message text before its first ':' if listed in stableErrors, otherwise
        // "GenericError".
        val code = accountErrorCode(error)
        if (isDefinitiveAuthFailure(code)) {
            signOutLocally(code)
            return
        }
        // On any other failure the cached plans, nodes and usage stay visible, marked Stale, with
        // the code as the message.
        mutableState.update { it.copy(loading = false, remoteStatus = RemoteDataStatus.Stale, message = code) }
    }

    suspend fun recoverConnectivity() {
        // Drops the current client before the refresh, so that refresh runs on a new one.
        client.invalidateClient()
        refresh()
    }

    internal fun retryPendingLogouts() {
        // A snapshot: tokens added while the retries run wait for the next call.
        val tokens = pendingLogouts.all()
        if (tokens.isEmpty()) return
        // Runs in the background, so callers never wait for these logouts; a token that fails
        // again stays stored.
        backgroundScope.launch {
            tokens.forEach { token -> runCatching { client.logout(token) }.onSuccess { pendingLogouts.remove(token) } }
        }
    }

    /** Called once the screen learns of a new sign-in; the account is loaded for it. */
    fun onAuthenticated(token: String) {
        // A token that no longer matches the stored session belongs to an older sign-in and is
        // ignored.
        if (sessions.load()?.accessToken != token) return
        backgroundScope.launch { refresh() }
    }

    /** Ends the session here at once; the server logout runs behind, queued for retry on failure. */
    fun onSignedOut() {
        // Read before the local sign-out clears it, so the server logout still gets the refresh
        // token.
        val session = sessions.load()
        signOutLocally("")
        backgroundScope.launch {
            // Runs after the local sign-out, so the screen already shows the signed-out state
            // while this call is in flight.
            logout(session?.refreshToken, null)
            loadGuestCatalog()
        }
    }

    fun clearLastError() = mutableState.update { it.copy(message = "") }

    fun clearMessage() = clearLastError()

    // Sign-in ----------------------------------------------------------------------------------

    suspend fun requestRegistrationCode(email: String) = withContext(Dispatchers.IO) {
        // The trimmed email is kept in state because completeChallenge later reads both it and the
        // challenge id from there.
        val normalized = email.trim()
        val (challengeId, _) = client.requestRegistrationChallenge(normalized)
        mutableState.update { it.copy(email = normalized, challengeId = challengeId, verificationSent = true, message = "") }
    }

    /** Completes the emailed challenge with the new password; the account is signed in. */
    suspend fun register(code: String, password: String, referral: String) = withContext(Dispatchers.IO) {
        completeChallenge(code, password)
        // Runs only after completeChallenge has saved and committed the new session, so the
        // referral is bound to that account.
        if (referral.isNotBlank()) bindReferral(referral)
    }

    /** The automatic device account: no email, a generated password and the device key. */
    suspend fun registerAutomatically(referral: String) = withContext(Dispatchers.IO) {
        // A referral that normalizeReferralCode returns as null is sent as an empty string.
        val session = client.deviceAccount(sessions, normalizeReferralCode(referral).orEmpty())
        sessions.rememberGeneratedPassword(session.userId)
        saveSession(session)
        markAuthenticated(session)
        refreshDashboard(session)
    }

    suspend fun requestPasswordResetCode(email: String) = withContext(Dispatchers.IO) {
        val normalized = email.trim()
        val (challengeId, _) = client.requestPasswordResetChallenge(normalized)
        mutableState.update { it.copy(email = normalized, challengeId = challengeId, verificationSent = true, message = "") }
    }

    suspend fun resetPassword(code: String, password: String) = withContext(Dispatchers.IO) { completeChallenge(code, password) }

    private suspend fun completeChallenge(code: String, password: String) {
        val current = mutableState.value
        // Without a requested challenge this fails with InvalidVerificationCode, a stable code, so
        // the screen shows it instead of GenericError.
        check(current.challengeId.isNotBlank()) { "InvalidVerificationCode" }
        // The device key is looked up by the email of the challenge, so each account gets its own
        // key on this device.
        val devicePublicKey = sessions.publicKey(current.email)
        // Both registration and password reset end with this same call, which returns a signed-in
        // session.
        val session = client.resetPassword(current.challengeId, code.trim(), password, current.email, devicePublicKey)
        sessions.rememberDeviceKey(session, devicePublicKey)
        saveSession(session)
        markAuthenticated(session)
        refreshDashboard(session)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) = withContext(Dispatchers.IO) {
        withAuthRetry { client.changePassword(it.accessToken, currentPassword, newPassword) }
        // The session is loaded again because withAuthRetry may have replaced it during the
        // change.
        sessions.forgetGeneratedPassword(requireSession().userId)
        mutableState.update { it.copy(message = "PasswordChanged") }
    }

    suspend fun requestEmailChange(email: String) = withContext(Dispatchers.IO) {
        val normalized = email.trim()
        val (challengeId, _) = withAuthRetry { client.requestEmailChange(it.accessToken, normalized) }
        mutableState.update { it.copy(pendingEmail = normalized, emailChangeChallengeId = challengeId, message = "") }
    }

    suspend fun verifyEmailChange(code: String) = withContext(Dispatchers.IO) {
        // Captured before the call so the pending email and challenge id used below are those of
        // this verification.
        val current = mutableState.value
        withAuthRetry { client.verifyEmailChange(it.accessToken, current.emailChangeChallengeId, code.trim()) }
        // The stored session takes the new email too, so restore shows it after the app restarts.
        saveSession(requireSession().copy(email = current.pendingEmail))
        mutableState.update { it.copy(email = current.pendingEmail, pendingEmail = "", emailChangeChallengeId = "", message = "EmailChanged") }
    }

    /** The signed-in account's login QR, issued fresh by the server. */
    suspend fun accountQrCode(): AccountQrCode = withContext(Dispatchers.IO) { withAuthRetry { client.accountQrCode(it.accessToken) } }

    /** Signs in to the account of a scanned login QR with this device's key for that account. */
    suspend fun loginWithQr(code: AccountQrCode) = withContext(Dispatchers.IO) {
        // The key is looked up by the QR's account number, the same way completeChallenge uses the
        // email.
        val devicePublicKey = sessions.publicKey(code.accountNumber)
        val session = client.qrLogin(code, devicePublicKey)
        sessions.rememberDeviceKey(session, devicePublicKey)
        saveSession(session)
        markAuthenticated(session)
        refreshDashboard(session)
    }

    // Nodes ------------------------------------------------------------------------------------

    private suspend fun loadPlans(): List<PlanOffer> = PlansLoader(this).load()

    private suspend fun loadNodes(): List<NodeView> = AnyTlsNodesLoader(this).load()

    private suspend fun refreshDashboardDetails(nodes: List<NodeView>, session: AuthSession, generation: Long) =
        coroutineScope { DashboardRefresh(nodes, this@AccountRepository, session, generation).run(this) }

    /**
     * Offline nodes are not probed; a probe that takes over 5 seconds yields a null latency, which
     * auto-selection ranks last.
     */
    internal suspend fun probeNode(node: NodeView): NodeView =
        if (node.status == "offline") node
        else node.copy(latencyMs = withTimeoutOrNull(5_000L) { client.measureLatency(node) })

    suspend fun refreshNodeLatency(nodeId: String) {
        // An unknown id does nothing.
        val node = mutableState.value.nodes.firstOrNull { it.id == nodeId } ?: return
        val latency = withContext(Dispatchers.IO) { probeNode(node).latencyMs }
        // The result is applied only if the node still has the same probe; if a dashboard refresh
        // replaced it with a different one meanwhile, the old measurement is dropped.
        mutableState.update { current ->
            current.copy(nodes = current.nodes.map { if (it.id == nodeId && it.probe == node.probe) it.copy(latencyMs = latency) else it })
        }
    }

    // Tunnel -----------------------------------------------------------------------------------

    /**
     * Resolves the node (auto picks the best one), fetches its bootstrap and stores it as the
     * profile and credential that the VPN service reads.
     */
    suspend fun selectTunnelNode(nodeId: String, excludedNodeIds: Set<String> = emptySet()): RemoteNodeSelection =
        withContext(Dispatchers.IO) {
            // Uses the nodes already in state and loads them only when the list is empty.
            val nodes = mutableState.value.nodes.ifEmpty { loadNodes() }
            val resolved = selectNodeForConnection(nodes, nodeId, excludedNodeIds)
            val bootstrap = withAuthRetry { client.anyTLSBootstrap(it.accessToken, resolved) }
            // Cannot fail, because the resolved id was taken from this same list.
            val node = nodes.first { it.id == resolved }
            ProfileStore(context).saveProfile(labProfileJson(bootstrap, node, routingStore.load()))
            CredentialStore(context).save(bootstrap.credential)
            // The requested id is stored, not the resolved one, so a choice of "auto" stays "auto"
            // and is resolved again on the next connection.
            preferences.edit().putString("selectedNodeId", nodeId).apply()
            mutableState.update { it.copy(selectedNodeId = nodeId, nodes = nodes) }
            RemoteNodeSelection(resolved, node, bootstrap)
        }

    /** Prepares the stored profile for the selected node; false leaves the reason as the message. */
    suspend fun prepareTunnel(): Boolean {
        // The flag is cleared in finally, so it is reset on success, failure and cancellation
        // alike.
        mutableState.update { it.copy(preparingTunnel = true) }
        return try {
            selectTunnelNode(mutableState.value.selectedNodeId)
            true
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            mutableState.update { it.copy(message = accountErrorCode(error)) }
            false
        } finally {
            mutableState.update { it.copy(preparingTunnel = false) }
        }
    }

    /** The entitlement that the control plane grants this connected session. */
    suspend fun heartbeat(): EntitlementView = withContext(Dispatchers.IO) {
        val entitlement = withAuthRetry { client.heartbeat(it.accessToken) }
        // The epoch changes only when the allowed flag flips, for example from true to false, not
        // on every heartbeat.
        if (entitlement.allowed != mutableState.value.entitlement.allowed) entitlementEpoch += 1
        mutableState.update { it.copy(entitlement = entitlement) }
        entitlement
    }

    /** After a sign-in while tunnelled, checks that the new session may use the tunnel. */
    fun protectTunnelAccess(onDenied: () -> Unit) {
        backgroundScope.launch {
            // A failed heartbeat counts as allowed, so only an explicit denial from the server
            // calls onDenied.
            val allowed = runCatching { heartbeat().allowed }.getOrDefault(true)
            if (!allowed) onDenied()
        }
    }

    suspend fun updateRouting(routing: RoutingPreferences) = withContext(Dispatchers.IO) {
        routingStore.save(routing)
        // Reloads from the store after saving, so state shows what the store holds.
        mutableState.update { it.copy(routing = routingStore.load()) }
    }

    /**
     * Adding a hash also turns on skipTrustedNetworks; hashes already present stay, since the set
     * addition keeps duplicates out.
     */
    suspend fun trustNetwork(hash: String) =
        updateRouting(routingStore.load().let { it.copy(skipTrustedNetworks = true, trustedNetworkHashes = it.trustedNetworkHashes + hash) })

    suspend fun updateAutoConnectSettings(onLaunch: Boolean, onNetwork: Boolean) =
        updateRouting(routingStore.load().copy(autoConnectOnLaunch = onLaunch, autoConnectOnNetwork = onNetwork))

    // Purchase and referral -----------------------------------------------------------------------

    suspend fun quoteOrder(planId: String, coupon: String): Long = withContext(Dispatchers.IO) {
        withAuthRetry { client.quoteOrder(it.accessToken, planId, coupon.trim()) }
    }

    /** Creates the order and opens its checkout. */
    suspend fun purchase(planId: String, coupon: String?) = withContext(Dispatchers.IO) {
        // Each call sends a new random UUID string with the order.
        val order = withAuthRetry { client.createOrder(it.accessToken, planId, coupon?.trim().orEmpty(), UUID.randomUUID().toString()) }
        // The new order goes first; an older entry with the same id is removed so it is not listed
        // twice.
        mutableState.update { current -> current.copy(orders = listOf(order) + current.orders.filter { it.id != order.id }) }
        payOrder(order.id)
    }

    suspend fun payOrder(orderId: String) = withContext(Dispatchers.IO) {
        var checkoutUrl = ""
        // The URL is set only if the pay call inside executePayment returns one; otherwise it
        // stays empty and no checkout opens.
        executePayment { checkoutUrl = withAuthRetry { client.payOrder(it.accessToken, orderId) } }
        if (checkoutUrl.isNotEmpty()) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            context.startActivity(
                Intent(context, CheckoutActivity::class.java).putExtra(CheckoutActivity.EXTRA_URL, checkoutUrl)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Reloads the dashboard so the order list and subscription show the payment state.
        refresh()
    }

    suspend fun cancelOrder(orderId: String) = withContext(Dispatchers.IO) {
        executePayment { withAuthRetry { client.cancelOrder(it.accessToken, orderId) } }
        refresh()
    }

    /** A pending invite code after sign-in; invalid codes surface as InvalidReferralCode. */
    suspend fun applyReferral(code: String) = withContext(Dispatchers.IO) { bindReferral(code) }

    // Account features -----------------------------------------------------------------------------

    suspend fun renameDevice(deviceId: String, name: String?) = withContext(Dispatchers.IO) {
        val trimmed = name?.trim().orEmpty()
        // A null or blank name fails here, before any server call.
        require(trimmed.isNotEmpty()) { "InvalidDeviceName" }
        withAuthRetry { client.renameDevice(it.accessToken, deviceId, trimmed) }
        refresh()
    }

    suspend fun removeDevice(deviceId: String) = withContext(Dispatchers.IO) {
        withAuthRetry { client.deleteDevice(it.accessToken, deviceId) }
        refresh()
    }

    suspend fun revokeSession(id: String) = withContext(Dispatchers.IO) {
        withAuthRetry { client.revokeSession(it.accessToken, id) }
        refresh()
    }

    suspend fun revokeAllSessions() = withContext(Dispatchers.IO) {
        withAuthRetry { client.revokeAllSessions(it.accessToken) }
        refresh()
    }

    suspend fun readNotification(id: String) = withContext(Dispatchers.IO) {
        withAuthRetry { client.readNotification(it.accessToken, id) }
        // Marks only the local copy as read; no full refresh is needed for this change.
        mutableState.update { current -> current.copy(notifications = current.notifications.map { if (it.id == id) it.copy(read = true) else it }) }
    }

    suspend fun createTicket(subject: String, category: String, body: String) = withContext(Dispatchers.IO) {
        withAuthRetry { client.createTicket(it.accessToken, subject.trim(), category, body.trim(), "") }
        refresh()
    }

    suspend fun updateTicket(id: String, status: String) = withContext(Dispatchers.IO) {
        withAuthRetry { client.updateTicket(it.accessToken, id, status) }
        refresh()
    }

    suspend fun requestRefund(orderId: String, reason: String, detail: String) = withContext(Dispatchers.IO) {
        withAuthRetry { client.requestRefund(it.accessToken, orderId, reason, detail.trim()) }
        refresh()
    }

    /** The exported account data as pretty JSON. */
    suspend fun exportData(): String = withContext(Dispatchers.IO) { withAuthRetry { client.requestDataExport(it.accessToken) } }

    /** The support chat configuration for the signed-in account, or the guest one. */
    suspend fun supportChat(): JSONObject = withContext(Dispatchers.IO) {
        // Without a session the guest configuration is fetched with no token and no auth retry.
        if (sessions.load() == null) client.supportChat(null) else withAuthRetry { client.supportChat(it.accessToken) }
    }

    suspend fun requestDeletion() = withContext(Dispatchers.IO) {
        withAuthRetry { client.requestDeletion(it.accessToken) }
        mutableState.update { it.copy(message = "DeletionRequested") }
    }

    /**
     * Loads usage, plans, nodes, release and restrictions in parallel and commits them together.
     * Within coroutineScope a failed usage, plans or nodes load cancels the others and the error
     * reaches the caller; release falls back to null and restrictions to an empty RestrictionView.
     */
    suspend fun refreshDashboard(initial: AuthSession? = null): Unit = coroutineScope {
        val session = initial ?: requireSession()
        val generation: Long
        synchronized(sessionCommitLock) {
            // The previous details refresh is cancelled first, since its nodes are about to be
            // replaced.
            dashboardDetailsJob?.cancel()
            generation = sessionGeneration
        }
        // Usage errors outside stableErrors are rewritten by watchedStage as
        // ControlPlaneUnavailable:usage.
        val usage = async(Dispatchers.IO) { watchedStage("usage") { withAuthRetry(session) { client.usageDashboard(it.accessToken) } } }
        val plans = async(Dispatchers.IO) { loadPlans() }
        val nodes = async(Dispatchers.IO) { loadNodes() }
        // runCatching would also catch cancellation, so it is rethrown by hand and the scope still
        // stops when cancelled.
        val release = async(Dispatchers.IO) { runCatching { withAuthRetry(session) { client.release(it.accessToken) } }.onFailure { if (it is CancellationException) throw it }.getOrNull() }
        val restriction = async(Dispatchers.IO) { runCatching { withAuthRetry(session) { client.restrictions(it.accessToken) } }.onFailure { if (it is CancellationException) throw it }.getOrElse { RestrictionView() } }
        val usageResult = usage.await()
        val plansResult = plans.await()
        val nodesResult = nodes.await()
        val releaseResult = release.await()
        val restrictionResult = restriction.await()
        // Read before the commit so the epoch below changes only when the allowed flag actually
        // flips.
        val previousAllowed = mutableState.value.entitlement.allowed
        synchronized(sessionCommitLock) {
            // Drop the results if the session changed while they were loading.
            if (sessionGeneration != generation || sessions.load()?.deviceId != session.deviceId) return@coroutineScope
            // Latency is carried over by id and probe: a node whose probe is unchanged keeps, for
            // example, its 40 ms, while a changed probe starts with null until measured.
            mutableState.update { current ->
                current.copy(
                    userId = session.userId, email = session.email,
                    loading = false, message = "",
                    remoteStatus = RemoteDataStatus.Fresh,
                    lastUpdatedAt = Instant.now().toString(),
                    plans = plansResult,
                    nodes = nodesResult.map { fresh -> fresh.copy(latencyMs = current.nodes.firstOrNull { it.id == fresh.id && it.probe == fresh.probe }?.latencyMs) },
                    selectedNodeId = preferences.getString("selectedNodeId", "auto") ?: "auto",
                    entitlement = usageResult.first, subscription = usageResult.second, dailyUsage = usageResult.third,
                    release = releaseResult, restriction = restrictionResult,
                    routing = routingStore.load(),
                )
            }
            // Bumped only on commit; dropped results leave the version as it was.
            remoteDataVersion += 1
            if (usageResult.first.allowed != previousAllowed) entitlementEpoch += 1
            // The details refresh runs in backgroundScope with the same generation, so it is not
            // awaited here and can check that the session has not changed.
            dashboardDetailsJob = backgroundScope.launch { refreshDashboardDetails(nodesResult, session, generation) }
        }
    }

    // Rethrows cancellations and known errors; anything else becomes ControlPlaneUnavailable for the stage.
    private inline fun <T> watchedStage(stage: String, block: () -> T): T {
        // Being inline, the block may call suspend functions such as withAuthRetry. For example
        // "QuotaExceeded: over limit" is rethrown as is, while an error with message "timeout"
        // becomes ControlPlaneUnavailable:usage, which accountErrorCode turns into
        // ControlPlaneUnavailable.
        try {
            return block()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            if (error.message?.substringBefore(':') in stableErrors) throw error
            Log.w("PelrobexAccount", "Dashboard request failed at $stage (${error.javaClass.simpleName})")
            throw IllegalStateException("ControlPlaneUnavailable:$stage", error)
        }
    }

    private fun retryLogoutsAfterRestore() { retryPendingLogouts() }
    private suspend fun NodeView.refreshLatency() { refreshNodeLatency(id) }

    /**
     * Being in the companion, the lock and the generation are shared across instances, so a
     * sign-in through one repository also drops loads begun by another.
     */
    companion object {
        /** Guards session commits; shared by every repository in the process. */
        val sessionCommitLock = Any()
        /** Bumped on every sign-in and sign-out, so loads begun for an older session are dropped. */
        @Volatile var sessionGeneration = 0L
    }
}

/** What selectTunnelNode stored: the resolved node and its bootstrap. */
data class RemoteNodeSelection(val nodeId: String, val node: NodeView, val bootstrap: BootstrapProfile)

/** The stored profile for a bootstrap, in the form LabProfile reads. */
internal fun labProfileJson(bootstrap: BootstrapProfile, node: NodeView, routing: RoutingPreferences): String =
    JSONObject()
        .put("schemaVersion", 4)
        .put("id", bootstrap.nodeId)
        .put("displayName", node.displayName)
        .put("transportProtocol", bootstrap.protocol)
        .put("server", JSONObject().put("address", bootstrap.address).put("port", bootstrap.port).put("serverName", bootstrap.serverName))
        .put("tls", JSONObject().put("pinnedPeerCertSha256", bootstrap.certificatePin).put("pins", JSONArray(bootstrap.tlsPins))
            .put("trustCertificate", bootstrap.trustCertificate))
        // The resolver is the tunnel's peer address, reached through the tunnel.
        .put("dns", JSONObject().put("resolvers", JSONArray().put("10.88.0.2")))
        .put("tun", JSONObject().put("mtu", 1500).put("ipv6Enabled", node.supportsIPv6))
        .put("routing", JSONObject().put("mode", routing.mode).put("allowLan", routing.allowLan)
            .put("excludedDomains", JSONArray(routing.excludedDomains.toList()))
            .put("excludedCidrs", JSONArray(routing.excludedCidrs.toList()))
            .put("androidExcludedApps", JSONArray(routing.excludedApps.toList())))
        .toString()



/**
 * Matched against the error message text before its first ':'; any message outside this set is
 * shown as GenericError.
 */
internal val stableErrors = setOf(
    "InvalidEmail", "InvalidVerificationCode", "AuthRequired", "SubscriptionRequired",
    "TrialExpired", "QuotaExceeded", "DeviceLimitExceeded",
    "AccountSuspended", "TrafficRestricted", "ControlPlaneTlsError",
    "ControlPlaneUnavailable", "NodeUnavailable", "SelectedNodeUnavailable",
    "PaymentCheckoutUnavailable", "PaymentProviderUnavailable", "PaymentFailed",
    "PaymentPending", "CouponUnavailable", "CouponNotApplicable", "CouponLimitExceeded",
    "OrderUnavailable", "PlanUnavailable",
    "NetworkUnavailable", "AccountAlreadyExists",
    "InvalidCredentials", "PasswordSetupRequired", "InvalidPassword", "PasswordUnchanged",
    "RateLimited", "UpdateRequired", "TermsRequired",
    "RiskChallengeRequired", "RiskChallengeExpired", "RiskChallengeUnavailable",
    "PromotionNotEligible", "InvalidReferralCode"
)

/**
 * Needs an exact match; callers with raw messages only get true for "AuthRequired" with no suffix.
 */
internal fun isDefinitiveAuthFailure(message: String?): Boolean =
    message == "AuthRequired"

/**
 * Returns the id of the node to connect to; failures are IllegalStateException messages that
 * accountErrorCode keeps as stable codes.
 */
internal fun selectNodeForConnection(
    nodes: List<NodeView>,
    selectedNodeId: String,
    excludedNodeIds: Set<String>
): String {
    // An explicit choice gets no fallback: if it is missing, excluded or not online,
    // SelectedNodeUnavailable is thrown rather than switching nodes.
    if (selectedNodeId != "auto") {
        val selected = nodes.firstOrNull { node -> node.id == selectedNodeId }
        check(selected != null && selected.id !in excludedNodeIds && selected.status == "online") {
            "SelectedNodeUnavailable"
        }
        return selected.id
    }
    // For example 80 ms at 10% load scores 100 and 40 ms at 40% load scores 120, so the first
    // wins. Unknown latency uses a quarter of Long.MAX_VALUE so that adding the load cannot
    // overflow. If every node is excluded or not online, NodeUnavailable is thrown.
    return nodes
        .asSequence()
        .filter { it.id !in excludedNodeIds && it.status == "online" }
        // Lowest score wins: latency plus twice the load; unknown latency ranks last.
        .minByOrNull { (it.latencyMs ?: (Long.MAX_VALUE / 4)) + it.loadPercent * 2L }
        ?.id
        ?: nodes.firstOrNull { it.id !in excludedNodeIds && it.status == "online" }
            ?.id
        ?: error("NodeUnavailable")
}

/**
 * For example "PaymentFailed:declined" gives "PaymentFailed"; a null message gives an empty prefix
 * and so "GenericError".
 */
internal fun accountErrorCode(error: Throwable): String {
    val source = error.message.orEmpty().substringBefore(':')
    return source.takeIf { it in stableErrors } ?: "GenericError"
}
