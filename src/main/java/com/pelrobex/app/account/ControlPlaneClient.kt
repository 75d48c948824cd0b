/*
 * Wraps the control-plane JSON API for sign-in, account, billing, node catalog, referral, support
 * and update calls, and adds a TCP/TLS latency probe for nodes. The API methods build a JSON body
 * and pass it to request. request gets an OkHttpClient from healthyClient, sends the call and
 * feeds the server's Date header to ServerClock. It also turns failures into an
 * IllegalStateException whose message is a short error code, or into
 * RiskChallengeRequiredException. healthyClient keeps one client bound to one non-VPN Internet
 * network picked from physicalNetworks, and probes /healthz when several networks are available.
 * TLS and I/O failures call invalidateClient, so the next request picks a network afresh. Parsing
 * maps response objects into view classes, filling absent optional fields with defaults, and the
 * node catalog and client status are also kept in SharedPreferences.
 */
package com.pelrobex.app.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.pelrobex.app.data.CredentialStore
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import okhttp3.CertificatePinner
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl loses any trailing slash, so "$baseUrl$path" joins with exactly one slash.
 * productionSPKIPins is a comma-separated list. When it is blank, buildClient switches to
 * PinnedLeafTrustManager with developmentLeafPin instead of the platform trust chain plus
 * CertificatePinner.
 */
class ControlPlaneClient(
    private val context: Context,
    // Setting: a run against a control-plane stand-in points pelrobex.controlPlaneUrl at it.
    private val baseUrl: String = System.getProperty("pelrobex.controlPlaneUrl", "https://api.control.example").trimEnd('/'),
    private val developmentLeafPin: String = "2f788f40e989efac11c3452251fa18139fbcde465b67834c18de238f48e1ce96",
    private val productionSPKIPins: String = "sha256/GsvLQDogqjOHgyPP6U0KDAOlbQuREFzTkkL4zRUc+Lo="
) {
    /**
     * Updated from every response's Date header in request, and read by referrals to judge reward
     * expiry by the server's time rather than the device's.
     */
    private val serverClock = ServerClock(context)
    /**
     * getSystemService returns null when the service is missing, and the non-null assertion then
     * makes construction fail with a NullPointerException.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * cachedNetwork and cachedClient form a pair: the client was built for that network. Both are
     * set together in healthyClient and cleared together in invalidateClient, and both methods are
     * synchronized on this instance.
     */
    @Volatile private var cachedNetwork: Network? = null
    @Volatile private var cachedClient: OkHttpClient? = null

    /**
     * Two round trips in a fixed order: the first POST registers the device key and returns a
     * challenge id, and SessionStore then signs that fresh id together with the automatic password
     * and the referral code. The verify call sends the signature back with the same password and
     * key, and its response becomes the session with an empty email.
     */
    fun deviceAccount(sessions: SessionStore, referral: String): AuthSession {
        val password = sessions.automaticPassword()
        val publicKey = sessions.automaticPublicKey()
        val challenge = request(
            "/v1/auth/anytls-device/challenges",
            "POST",
            JSONObject().put("devicePublicKey", publicKey).put("platform", "android")
        ).getString("challengeId")
        val signature = sessions.signAutomaticChallenge(challenge, password, referral)
        return authSession(
            request(
                "/v1/auth/anytls-device/verify",
                "POST",
                JSONObject()
                    .put("challengeId", challenge)
                    .put("signature", signature)
                    .put("password", password)
                    .put("devicePublicKey", publicKey)
                    .put("platform", "android")
                    .put("deviceName", android.os.Build.MODEL)
                    .put("referralCode", referral)
            ),
            ""
        )
    }
    /**
     * Returns the server's challenge id plus whatever ChallengeFlow.developmentCode extracts from
     * the same response, which may be null.
     */
    fun requestRegistrationChallenge(email: String): Pair<String, String?> {
        val response = request("/v1/auth/register/challenges", "POST", JSONObject().put("email", email))
        return Pair(response.getString("challengeId"), ChallengeFlow.developmentCode(response))
    }
    /**
     * The response goes to authSession together with the email the user typed, since that email is
     * not read from the response here.
     */
    fun passwordLogin(email: String, password: String, devicePublicKey: String): AuthSession = authSession(
        request(
            "/v1/auth/password/login",
            "POST",
            JSONObject()
                .put("email", email)
                .put("password", password)
                .put("deviceName", android.os.Build.MODEL)
                .put("platform", "android")
                .put("devicePublicKey", devicePublicKey)
        ),
        email
    )
    /**
     * Same shape as requestRegistrationChallenge: a challenge id and an optional code from
     * ChallengeFlow.developmentCode.
     */
    fun requestPasswordResetChallenge(email: String): Pair<String, String?> {
        val response = request("/v1/auth/password/reset/challenges", "POST", JSONObject().put("email", email))
        return Pair(response.getString("challengeId"), ChallengeFlow.developmentCode(response))
    }
    /**
     * Completes the reset with the challenge id and emailed code, and signs the device straight
     * in, because the response is turned into a session like a login.
     */
    fun resetPassword(challengeId: String, code: String, newPassword: String, email: String, devicePublicKey: String): AuthSession = authSession(
        request(
            "/v1/auth/password/reset/verify",
            "POST",
            JSONObject()
                .put("challengeId", challengeId)
                .put("code", code)
                .put("newPassword", newPassword)
                .put("deviceName", android.os.Build.MODEL)
                .put("platform", "android")
                .put("devicePublicKey", devicePublicKey)
        ),
        email
    )
    /**
     * The response body is discarded; a rejected change surfaces only as the IllegalStateException
     * that request throws.
     */
    fun changePassword(accessToken: String, currentPassword: String, newPassword: String) {
        request(
            "/v1/me/password/change",
            "POST",
            JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword),
            accessToken
        )
    }
    /**
     * Only the refresh token is sent; email and referralCode are carried over from the caller into
     * the new session.
     */
    fun refresh(refreshToken: String, email: String, referralCode: String): AuthSession = authSession(
        request("/v1/auth/token/refresh", "POST", JSONObject().put("refreshToken", refreshToken)),
        email,
        referralCode
    )
    /**
     * The response body is dropped; the call only fails or returns Unit.
     */
    fun logout(refreshToken: String) = request("/v1/auth/logout", "POST", JSONObject().put("refreshToken", refreshToken)).let { Unit }
    /**
     * Required fields use getX, so one plan missing id, displayName, durationMonths or priceFen
     * throws a JSONException and fails the whole list.
     */
    fun plans(): List<PlanOffer> {
        val plans = request("/v1/catalog/plans", "GET").getJSONArray("plans")
        return (0 until plans.length()).map { index ->
            plans.getJSONObject(index).let {
                // Read first so it can serve as the default for originalPriceFen: a plan with
                // priceFen 1500 and no originalPriceFen yields 1500 for both.
                val priceFen = it.getLong("priceFen")
                PlanOffer(
                    it.getString("id"),
                    it.getString("displayName"),
                    it.optLongOrNull("quotaBytes"),
                    it.getInt("durationMonths"),
                    priceFen,
                    it.optLong("originalPriceFen", priceFen)
                )
            }
        }
    }
    /**
     * Absent fields default to promotionEligible true, trafficState "normal", rateLimitKbps 0 and
     * empty strings, so an empty response means an unrestricted account.
     */
    fun restrictions(accessToken: String): RestrictionView {
        val value = request("/v1/me/restrictions", "GET", accessToken = accessToken)
        return RestrictionView(
            value.optBoolean("promotionEligible", true),
            value.optString("promotionReason"),
            value.optString("trafficState", "normal"),
            value.optInt("rateLimitKbps"),
            value.optString("reasonCode"),
            value.optString("expiresAt"),
            value.optString("appealAction")
        )
    }
    /**
     * The entitlement object is required and throws if absent. A missing subscription becomes
     * SubscriptionView() with its defaults, and a missing daily array becomes an empty list.
     */
    fun usageDashboard(accessToken: String): Triple<EntitlementView, SubscriptionView, List<DailyUsageView>> {
        val value = request("/v1/me/usage", "GET", accessToken = accessToken)
        val entitlement = entitlement(value.getJSONObject("entitlement"))
        val subscription = value.optJSONObject("subscription")?.let {
            SubscriptionView(
                it.optString("planId"),
                it.optString("startsAt"),
                it.optString("endsAt"),
                it.optString("status")
            )
        } ?: SubscriptionView()
        val daily = value.optJSONArray("daily") ?: JSONArray()
        return Triple(
            entitlement,
            subscription,
            (0 until daily.length()).map {
                daily.getJSONObject(it).let {
                    DailyUsageView(it.optString("day"), it.optLong("uploadBytes"), it.optLong("downloadBytes"))
                }
            }
        )
    }
    /**
     * Makes its own call to the same /v1/me/usage endpoint as usageDashboard and reads only the
     * devices array, with unnamed devices shown as "Device".
     */
    fun deviceUsage(accessToken: String): List<DeviceUsageView> {
        val devices = request("/v1/me/usage", "GET", accessToken = accessToken).optJSONArray("devices") ?: JSONArray()
        return (0 until devices.length()).map {
            devices.getJSONObject(it).let {
                DeviceUsageView(
                    it.optString("deviceId"),
                    it.optString("name", "Device"),
                    it.optLong("uploadBytes"),
                    it.optLong("downloadBytes")
                )
            }
        }
    }
    /**
     * Loads the node catalog with ETag revalidation and then checks every node strictly. A node
     * must have exactly one enabled endpoint of protocol "ss", cipher aes-128-gcm, no certificate
     * pin, no TLS pins, no trust certificate, and an address under the fixed node domain. The
     * first node that fails throws, so one bad node rejects the whole catalog. The response is
     * written to the cache before these checks run.
     */
    fun anyTLSNodes(): List<NodeView> {
        val protocol = "ss"
        // Holds exactly two keys, "body" and "etag", which are always written together below.
        val cache = context.getSharedPreferences("tata-anytls-node-catalog-v2", Context.MODE_PRIVATE)
        val cachedBody = cache.getString("body", null)
        val etag = cache.getString("etag", null)
        // The ETag is stored with the body it belongs to, in one write once the body is read, so an
        // error response or a body that fails to arrive leaves the cached pair as it was.
        var responseEtag: String? = null
        // On a 304, request parses notModifiedBody instead of the empty reply, so value is the
        // cached catalog; the headers callback runs for 304s and 200s alike.
        val value = request(
            "/v2/client/nodes",
            "GET",
            // Revalidation needs the cached body: an ETag stored without one asks afresh.
            requestHeaders = if (etag == null || cachedBody == null) emptyMap() else mapOf("If-None-Match" to etag),
            notModifiedBody = cachedBody,
            responseHeaders = { headers -> responseEtag = headers["ETag"] }
        )
        // On Android, putString with a null value removes the key. A response without an ETag
        // therefore clears the stored one, and the next call asks without If-None-Match.
        cache.edit().putString("body", value.toString()).putString("etag", responseEtag).apply()
        val array = value.optJSONArray("nodes") ?: JSONArray()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // These checks throw IllegalStateException or IllegalArgumentException, but all carry
            // the same "UnsupportedProtocol" message, which is what callers see.
            val endpoints = item.optJSONArray("endpoints") ?: throw IllegalStateException("UnsupportedProtocol")
            val endpoint = endpoints.optJSONObject(0) ?: throw IllegalStateException("UnsupportedProtocol")
            if (endpoint.optString("protocol") != protocol) throw IllegalArgumentException("UnsupportedProtocol")
            // Reads the endpoints array again and requires exactly one entry; the endpoint must
            // also carry enabled set to true, with a missing flag counting as false.
            if (item.getJSONArray("endpoints").length() != 1 || !endpoint.optBoolean("enabled")) throw IllegalArgumentException("UnsupportedProtocol")
            if (protocol == "ss" && (
                    endpoint.optString("cipher") != "aes-128-gcm" ||
                    endpoint.optString("certificatePin").isNotEmpty() ||
                    endpoint.stringList("tlsPins").isNotEmpty() ||
                    endpoint.optString("trustCertificate").isNotEmpty() ||
                    !endpoint.getString("address").lowercase().endsWith(".nodes.control.example")
                )) throw IllegalArgumentException("UnsupportedProtocol")
            val tlsPins = endpoint.stringList("tlsPins")
            // Each accepted node gets a probe and a single ProtocolEndpoint built from the same
            // endpoint fields, with the endpoint's own id or an empty string.
            NodeView(
                item.getString("id"),
                item.optString("displayName", item.getString("id")),
                item.optString("regionCode"),
                item.optString("city"),
                item.optString("status", "unknown"),
                item.optInt("loadPercent"),
                item.optBoolean("supportsIPv6"),
                item.optBoolean("recommended"),
                NodeProbe(
                    endpoint.getString("address"),
                    endpoint.getInt("port"),
                    endpoint.getString("serverName"),
                    endpoint.getString("certificatePin"),
                    tlsPins
                ),
                listOf(protocol),
                protocol,
                listOf(
                    ProtocolEndpoint(
                        protocol,
                        endpoint.getString("address"),
                        endpoint.getInt("port"),
                        endpoint.getString("serverName"),
                        endpoint.getString("certificatePin"),
                        true,
                        tlsPins,
                        endpoint.optString("id")
                    )
                )
            )
        }
    }
    /**
     * Tries the networks in physicalNetworks order and returns the milliseconds that the first
     * successful TCP connect plus TLS handshake took. It returns null if every network fails or
     * the coroutine is cancelled. The block runs on the calling thread and blocks it. Each network
     * gets its own 5-second deadline, and each step's timeout is the time left, capped at 2
     * seconds by remainingProbeMillis.
     */
    suspend fun measureLatency(node: NodeView): Long? = kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
        // Keep each TCP connect/TLS handshake bounded; cancellation closes only the current socket.
        val activeSocket = java.util.concurrent.atomic.AtomicReference<java.net.Socket?>(null)
        // Closing the socket makes a blocked connect or handshake throw. runCatching turns that
        // into null, and the next network is skipped because the continuation is no longer active.
        continuation.invokeOnCancellation { runCatching { activeSocket.getAndSet(null)?.close() } }
        val result = physicalNetworks().firstNotNullOfOrNull { network ->
            if (!continuation.isActive) return@firstNotNullOfOrNull null
            runCatching {
                val start = System.nanoTime()
                // The 5-second budget starts before socket creation, so it covers connect,
                // layering and handshake on this one network.
                val deadline = start + 5_000_000_000L
                val socket = network.socketFactory.createSocket()
                try {
                    activeSocket.set(socket)
                    // Rechecked after registering the socket so that a cancellation arriving
                    // between creation and set still stops the attempt before connect.
                    if (!continuation.isActive) return@runCatching null
                    socket.connect(InetSocketAddress(node.probe.address, node.probe.port), remainingProbeMillis(deadline))
                    if (!continuation.isActive) return@runCatching null
                    // Shadowsocks nodes are verified against the system trust chain; other
                    // protocols use the pinned certificate trust manager.
                    val trustManagers = if (node.recommendedProtocol == "ss") {
                        null
                    } else {
                        arrayOf<TrustManager>(
                            PinnedLeafTrustManager(node.probe.certificatePin, node.probe.tlsPins)
                        )
                    }
                    // A null trust-manager array makes SSLContext use the platform's default trust
                    // managers.
                    val sslContext = SSLContext.getInstance("TLS").apply {
                        init(null, trustManagers, SecureRandom())
                    }
                    (sslContext.socketFactory.createSocket(
                        socket, node.probe.serverName, node.probe.port, true
                    ) as javax.net.ssl.SSLSocket).use { tls ->
                        tls.soTimeout = remainingProbeMillis(deadline)
                        if (node.recommendedProtocol == "ss") {
                            tls.enabledProtocols = arrayOf("TLSv1.3")
                        }
                        // With the HTTPS identification algorithm, JSSE checks the certificate's
                        // names against the serverName given to createSocket, in addition to
                        // trust-manager checks.
                        tls.sslParameters = tls.sslParameters.apply {
                            endpointIdentificationAlgorithm = "HTTPS"
                        }
                        tls.startHandshake()
                    }
                    (System.nanoTime() - start) / 1_000_000
                } finally {
                    // compareAndSet clears the reference only if it still holds this socket,
                    // because the cancellation handler may already have taken it with getAndSet.
                    activeSocket.compareAndSet(socket, null)
                    socket.close()
                }
            }.getOrNull()
        }
        // Resumes only while active; after cancellation the handler has already ended the wait and
        // the result is dropped.
        if (continuation.isActive) continuation.resume(result)
    }
    /**
     * Clamps the time left to 1..2000 ms. For example, 4.5 s left gives 2000, 300 ms left gives
     * 300, and a passed deadline gives 1, never 0, which Java sockets treat as no timeout.
     */
    fun remainingProbeMillis(deadlineNanos: Long): Int =
        ((deadlineNanos - System.nanoTime()) / 1_000_000L).coerceIn(1L, 2_000L).toInt()
    /**
     * A reward's active flag comes from the server when it is present. Otherwise it is derived on
     * the client: not revoked, expiresAt after the server-clock now, and usedBytes below
     * quotaBytes. Rewards are sorted by the raw expiresAt string, which matches time order only
     * while every value uses the same ISO-8601 layout, and empty strings sort first.
     */
    fun referrals(accessToken: String): ReferralView {
        val value = request("/v1/me/referrals", "GET", accessToken = accessToken)
        val rewards = value.optJSONArray("rewards") ?: JSONArray()
        val now = serverClock.now()
        val parsed = (0 until rewards.length())
            .map { rewards.getJSONObject(it) }
            .map { reward ->
                val expiresAt = reward.optString("expiresAt")
                // isNull is true for both an absent key and JSON null. An unparseable or empty
                // expiresAt counts as expired, and quota 1000 with 1000 used counts as inactive.
                val clientDerivedActive = reward.isNull("revokedAt") &&
                    runCatching { java.time.Instant.parse(expiresAt).isAfter(now) }.getOrDefault(false) &&
                    reward.optLong("usedBytes") < reward.optLong("quotaBytes")
                ReferralRewardView(
                    reward.optString("id"),
                    reward.optLong("quotaBytes"),
                    reward.optLong("usedBytes"),
                    expiresAt,
                    if (reward.has("active")) reward.optBoolean("active") else clientDerivedActive
                )
            }
            .sortedBy { it.expiresAt }
        return ReferralView(
            value.optString("code"),
            value.optString("shareUrl"),
            value.optInt("invitedCount"),
            if (value.has("activeRewardCount")) value.optInt("activeRewardCount") else parsed.count { it.active },
            parsed
        )
    }

    /**
     * Unlike referrals, a reward without an active flag counts as inactive, since optBoolean
     * defaults to false and nothing is derived on the client.
     */
    fun bindReferral(accessToken: String, code: String): ReferralView {
        val value = request(
            "/v1/me/referrals/bind",
            "POST",
            JSONObject().put("code", code),
            accessToken
        )
        val rewards = value.optJSONArray("rewards") ?: JSONArray()
        val parsed = (0 until rewards.length())
            .map { rewards.getJSONObject(it) }
            .map { reward ->
                ReferralRewardView(
                    reward.optString("id"),
                    reward.optLong("quotaBytes"),
                    reward.optLong("usedBytes"),
                    reward.optString("expiresAt"),
                    reward.optBoolean("active")
                )
            }
            .sortedBy { it.expiresAt }
        return ReferralView(
            value.optString("code"),
            value.optString("shareUrl"),
            value.optInt("invitedCount"),
            value.optInt("activeRewardCount", parsed.count { it.active }),
            parsed
        )
    }
    /**
     * A device is marked current by exact string equality of its id with currentDeviceId.
     */
    fun devices(accessToken: String, currentDeviceId: String): List<DeviceView> {
        val devices = request("/v1/me/devices", "GET", accessToken = accessToken).getJSONArray("devices")
        return (0 until devices.length()).map { index ->
            devices.getJSONObject(index).let {
                DeviceView(
                    it.getString("id"),
                    it.optString("name", "Device"),
                    it.optString("platform"),
                    it.getString("id") == currentDeviceId,
                    it.optString("createdAt")
                )
            }
        }
    }
    /**
     * All five order fields are required, so one incomplete order throws and fails the list; a
     * missing orders array gives an empty list.
     */
    fun orders(accessToken: String): List<OrderView> {
        val orders = request("/v1/me/orders", "GET", accessToken = accessToken).optJSONArray("orders") ?: JSONArray()
        return (0 until orders.length()).map { index ->
            orders.getJSONObject(index).let {
                OrderView(it.getString("id"), it.getString("planId"), it.getLong("priceFen"), it.getString("status"), it.getString("createdAt"))
            }
        }
    }
    /**
     * deviceId is placed into the path as given, without URL encoding.
     */
    fun deleteDevice(accessToken: String, deviceId: String) =
        request("/v1/me/devices/$deviceId", "DELETE", accessToken = accessToken).let { Unit }
    fun renameDevice(accessToken: String, deviceId: String, name: String) =
        request("/v1/me/devices/$deviceId", "PATCH", JSONObject().put("name", name), accessToken).let { Unit }
    /**
     * A negative payableFen fails the require with an IllegalArgumentException carrying
     * "PaymentCheckoutUnavailable"; zero is accepted.
     */
    fun quoteOrder(accessToken: String, planId: String, couponCode: String): Long =
        request("/v1/orders/quote", "POST", JSONObject().put("planId", planId).put("couponCode", couponCode), accessToken)
            .getLong("payableFen").also {
                require(it >= 0) { "PaymentCheckoutUnavailable" }
            }
    /**
     * The caller's idempotencyKey is passed through unchanged in the body, next to the plan and
     * coupon.
     */
    fun createOrder(accessToken: String, planId: String, couponCode: String, idempotencyKey: String): OrderView =
        request(
            "/v1/orders",
            "POST",
            JSONObject()
                .put("planId", planId)
                .put("idempotencyKey", idempotencyKey)
                .put("couponCode", couponCode),
            accessToken
        ).let {
            OrderView(it.getString("id"), it.getString("planId"), it.getLong("priceFen"), it.getString("status"), it.getString("createdAt"))
        }
    /**
     * The pay response is handed to PaymentFlow.complete together with this client and the token,
     * and whatever string it returns is the result.
     */
    fun payOrder(accessToken: String, orderId: String): String =
        PaymentFlow.complete(this, request("/v1/orders/$orderId/pay", "POST", JSONObject(), accessToken), accessToken)
    fun cancelOrder(accessToken: String, orderId: String): Unit =
        request("/v1/orders/$orderId/cancel", "POST", JSONObject(), accessToken).let { Unit }

    /**
     * The URL must pass trustedWebUrl first. FLAG_ACTIVITY_NEW_TASK is needed because starting an
     * activity from a non-activity Context requires it, and a device with no browser surfaces as
     * "PaymentCheckoutUnavailable".
     */
    internal fun openCheckout(url: String) {
        val target = trustedWebUrl(url) ?: error("PaymentCheckoutUnavailable")
        try {
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(target)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: android.content.ActivityNotFoundException) {
            throw IllegalStateException("PaymentCheckoutUnavailable", error)
        }
    }
    /**
     * Requests connection details for one node and checks them before use. The response must name
     * protocol "ss" at version 1. The ShadowTLS credential must equal the one CredentialStore
     * derives from the node id and credential, must differ from the raw credential, and must share
     * the endpoint's port. The endpoint must also carry no pins or trust certificate.
     */
    fun anyTLSBootstrap(accessToken: String, nodeId: String): BootstrapProfile {
        val protocol = "ss"
        val value = request(
            "/v2/client/bootstrap",
            "POST",
            JSONObject().put("nodeId", nodeId).put("protocol", protocol),
            accessToken,
            requestHeaders = if (protocol == "ss") mapOf("X-Pelrobex-AnyTLS-Transport" to "ss-shadowtls-v3") else emptyMap()
        )
        // The if expression is the right-hand operand of ==. With protocol fixed to "ss",
        // protocolVersion must be exactly 1, and a missing version reads as 0 and fails.
        require(value.optString("protocol") == protocol && value.optInt("protocolVersion") == if (protocol == "ss") 1 else 2) { "UnsupportedProtocol" }
        val endpoint = value.getJSONObject("endpoint")
        require(endpoint.optString("protocol") == protocol) { "UnsupportedProtocol" }
        // For ShadowTLS the camouflage server name replaces endpoint.serverName; it must equal it
        // or be a subdomain of it.
        var serverName = endpoint.getString("serverName")
        if (protocol == "ss") {
            val shadowTLS = value.getJSONObject("shadowTLS")
            val expectedSecret = CredentialStore.shadowTLSCredential(
                value.getString("nodeId"),
                value.getString("credential")
            )
            val returnedSecret = shadowTLS.getString("credential")
            // MessageDigest.isEqual compares the byte arrays without stopping at the first
            // difference.
            require(MessageDigest.isEqual(expectedSecret.toByteArray(), returnedSecret.toByteArray()) &&
                returnedSecret != value.getString("credential") &&
                shadowTLS.getInt("port") == endpoint.getInt("port")) { "AnyTLSShadowTLSUnavailable" }
            require(endpoint.optString("cipher") == "aes-128-gcm" && endpoint.optString("certificatePin").isEmpty() &&
                endpoint.stringList("tlsPins").isEmpty() &&
                endpoint.optString("trustCertificate").isEmpty()) { "UnsupportedProtocol" }
            val shadowTLSServerName = shadowTLS.getString("serverName")
            // The match needs a dot before the suffix. With serverName s, "edge." + s passes,
            // while "x" + s without the dot fails, and case is ignored on both sides.
            require(shadowTLSServerName.equals(serverName, ignoreCase = true) ||
                shadowTLSServerName.lowercase().endsWith(".${serverName.lowercase()}")) { "AnyTLSShadowTLSUnavailable" }
            serverName = shadowTLSServerName
        }
        // The profile carries the possibly replaced serverName but the raw credential from the
        // response, not the ShadowTLS one.
        return BootstrapProfile(
            value.getString("nodeId"),
            protocol,
            endpoint.getString("address"),
            endpoint.getInt("port"),
            serverName,
            endpoint.getString("certificatePin"),
            value.getString("credential"),
            endpoint.stringList("tlsPins"),
            value.optString("endpointId"),
            value.optLong("catalogRevision"),
            endpoint.optString("trustCertificate")
        )
    }
    /**
     * Reports the connected state and returns the refreshed entitlement parsed by entitlement.
     */
    fun heartbeat(accessToken: String): EntitlementView =
        entitlement(request("/v1/client/heartbeat", "POST", JSONObject().put("state", "connected"), accessToken))
    /**
     * Only id is required per session; current defaults to false when absent.
     */
    fun sessions(accessToken: String): List<SessionView> {
        val sessions = request("/v1/me/sessions", "GET", accessToken = accessToken).getJSONArray("sessions")
        return (0 until sessions.length()).map {
            sessions.getJSONObject(it).let { session ->
                SessionView(
                    session.getString("id"),
                    session.optString("deviceName"),
                    session.optString("platform"),
                    session.optBoolean("current"),
                    session.optString("expiresAt")
                )
            }
        }
    }
    fun revokeSession(accessToken: String, id: String) =
        request("/v1/me/sessions/$id", "DELETE", accessToken = accessToken).let { Unit }
    fun revokeAllSessions(accessToken: String) =
        request("/v1/me/sessions/revoke-all", "POST", JSONObject(), accessToken).let { Unit }

    /**
     * A notification counts as read when readAt is present and not JSON null.
     */
    fun notifications(accessToken: String): List<NotificationView> =
        request("/v1/me/notifications", "GET", accessToken = accessToken).getJSONArray("notifications").let { value ->
            (0 until value.length()).map { index ->
                value.getJSONObject(index).let {
                    NotificationView(
                        it.getString("id"),
                        it.optString("kind"),
                        it.optString("title"),
                        it.optString("body"),
                        it.optString("action"),
                        it.optString("createdAt"),
                        !it.isNull("readAt")
                    )
                }
            }
        }

    fun readNotification(accessToken: String, id: String) =
        request("/v1/me/notifications/$id/read", "POST", JSONObject(), accessToken = accessToken).let { Unit }

    /**
     * Only id is required per ticket; other fields default to empty strings.
     */
    fun tickets(accessToken: String): List<TicketView> =
        request("/v1/me/tickets", "GET", accessToken = accessToken).getJSONArray("tickets").let { value ->
            (0 until value.length()).map { index ->
                value.getJSONObject(index).let {
                    TicketView(
                        it.getString("id"),
                        it.optString("subject"),
                        it.optString("category"),
                        it.optString("status"),
                        it.optString("updatedAt")
                    )
                }
            }
        }

    /**
     * attachment is sent as a plain string under attachmentJson, not as a nested JSON object.
     */
    fun createTicket(
        accessToken: String,
        subject: String,
        category: String,
        body: String,
        attachment: String
    ) {
        request(
            "/v1/me/tickets",
            "POST",
            JSONObject()
                .put("subject", subject)
                .put("category", category)
                .put("body", body)
                .put("attachmentJson", attachment),
            accessToken
        )
    }

    fun updateTicket(accessToken: String, id: String, status: String) {
        request("/v1/me/tickets/$id", "PATCH", JSONObject().put("status", status), accessToken)
    }

    /**
     * Fen amounts default to 0 when absent.
     */
    fun refunds(accessToken: String): List<RefundView> =
        request("/v1/me/refund-requests", "GET", accessToken = accessToken).getJSONArray("refundRequests").let { value ->
            (0 until value.length()).map { index ->
                value.getJSONObject(index).let {
                    RefundView(
                        it.getString("id"),
                        it.optString("orderId"),
                        it.optLong("requestedFen"),
                        it.optLong("approvedFen"),
                        it.optString("status"),
                        it.optString("createdAt")
                    )
                }
            }
        }

    fun requestRefund(accessToken: String, orderId: String, reason: String, detail: String) {
        request(
            "/v1/me/refund-requests",
            "POST",
            JSONObject()
                .put("orderId", orderId)
                .put("reason", reason)
                .put("detail", detail)
                .put("amountFen", 0),
            accessToken
        )
    }

    /**
     * Caches the raw response together with the device-clock time of the fetch, so
     * cachedClientStatus can show status and age while offline.
     */
    fun clientStatus(accessToken: String): Pair<String, List<AnnouncementView>> {
        val value = request("/v1/client/status", "GET", accessToken = accessToken)
        context.getSharedPreferences("pelrobex-status-cache", Context.MODE_PRIVATE)
            .edit()
            .putString("body", value.toString())
            .putString("at", java.time.Instant.now().toString())
            .apply()
        return parseClientStatus(value)
    }

    /**
     * A missing or corrupt cache makes JSONObject("") throw, which yields "unknown" with no
     * announcements. The timestamp is "" when nothing has ever been cached.
     */
    fun cachedClientStatus(): Triple<String, List<AnnouncementView>, String> {
        val preferences = context.getSharedPreferences("pelrobex-status-cache", Context.MODE_PRIVATE)
        val parsed = runCatching {
            parseClientStatus(JSONObject(preferences.getString("body", "") ?: ""))
        }.getOrDefault("unknown" to emptyList())
        return Triple(parsed.first, parsed.second, preferences.getString("at", "") ?: "")
    }

    /**
     * A response without a status field reads as "operational".
     */
    fun parseClientStatus(value: JSONObject): Pair<String, List<AnnouncementView>> {
        val announcements = value.optJSONArray("announcements") ?: JSONArray()
        return value.optString("status", "operational") to (0 until announcements.length()).map { index ->
            announcements.getJSONObject(index).let {
                AnnouncementView(
                    it.optString("id"),
                    it.optString("severity"),
                    it.optString("title"),
                    it.optString("body"),
                    it.optString("endsAt")
                )
            }
        }
    }

    /**
     * Delegates to update and maps any exception to null.
     */
    fun release(accessToken: String): ReleaseView? = runCatching { update() }.getOrNull()

    /**
     * Fetches the release record for fixed edition, environment, channel and build values plus
     * this device's architecture and bucket. OnlineUpdater.verify returns the signed JSON, and
     * version, minimum version, notes and download URL are replaced by its values. manifest and
     * signature stay as received.
     */
    fun update(): ReleaseView? {
        // Fetched without an access token; a NotFound error means no update is available.
        return try {
            val value = request(
                "/v1/client/updates/android?" +
                    "edition=anytls&" +
                    "environment=sandbox&" +
                    "channel=beta&" +
                    "architecture=${OnlineUpdater.architecture()}&" +
                    "build=12&bucket=${OnlineUpdater.bucket(context)}",
                "GET"
            )
            val release = ReleaseView(
                value.getString("version"), value.getString("minimumSupportedVersion"), value.getString("notes"),
                value.getString("downloadUrl"), value.getString("manifest"), value.getString("signature")
            )
            val signed = OnlineUpdater.verify(release)
            release.copy(
                version = signed.getString("version"),
                minimumSupportedVersion = signed.getString("minimumSupportedVersion"),
                notes = signed.getString("notes"),
                downloadUrl = signed.getString("downloadUrl")
            )
        } catch (error: Exception) {
            // Error messages from request are codes, optionally followed by ':'. substringBefore
            // returns the whole message when there is no colon, so "NotFound" gives null and
            // "ControlPlaneUnavailable" is rethrown.
            if (error.message?.substringBefore(':') == "NotFound") null else throw error
        }
    }

    fun requestDataExport(accessToken: String): String {
        val task = request("/v1/me/data-exports", "POST", JSONObject(), accessToken)
        val downloadUrl = task.optString("downloadUrl")
        // The prefix check keeps the follow-up request a relative path on baseUrl, so an absolute
        // or foreign URL fails with "InvalidExportUrl".
        require(downloadUrl.startsWith("/v1/me/data-exports/")) { "InvalidExportUrl" }
        // Returns the export pretty-printed with two-space indentation.
        return request(downloadUrl, "GET", accessToken = accessToken).toString(2)
    }

    fun requestDeletion(accessToken: String) {
        request("/v1/me/deletion-requests", "POST", JSONObject(), accessToken)
    }

    /** The support chat configuration; without an access token it is the guest one. */
    fun supportChat(accessToken: String?): JSONObject = request("/v1/support/chat", "GET", accessToken = accessToken)

    /**
     * Same shape as the other challenge calls: challenge id plus an optional code from
     * ChallengeFlow.developmentCode.
     */
    fun requestEmailChange(accessToken: String, email: String): Pair<String, String?> {
        val value = request("/v1/me/email/change/challenges", "POST", JSONObject().put("email", email), accessToken)
        return value.getString("challengeId") to ChallengeFlow.developmentCode(value)
    }

    fun verifyEmailChange(accessToken: String, challengeId: String, code: String) {
        request("/v1/me/email/change/verify", "POST", JSONObject().put("challengeId", challengeId).put("code", code), accessToken)
    }
    /** The signed-in account's login QR: its account number and a login code the server issues. */
    fun accountQrCode(accessToken: String): AccountQrCode =
        request("/v1/me/login-qr", "POST", JSONObject(), accessToken).let { AccountQrCode.fromServer(it.getString("accountNumber"), it.getString("code")) }
    /** Signs this device in to the account of a scanned login QR. */
    fun qrLogin(code: AccountQrCode, devicePublicKey: String): AuthSession = authSession(
        request(
            "/v1/auth/qr/login",
            "POST",
            JSONObject()
                .put("accountNumber", code.accountNumber)
                .put("code", code.code)
                .put("deviceName", android.os.Build.MODEL)
                .put("platform", "android")
                .put("devicePublicKey", devicePublicKey)
        ),
        ""
    )
    /**
     * The single HTTP path for every API call: it builds the request, runs it synchronously on the
     * calling thread and maps outcomes. It returns the parsed JSON body, or the parsed
     * notModifiedBody on a 304. It throws IllegalStateException with a code message, or
     * RiskChallengeRequiredException for a 428 risk challenge. A body that is not valid JSON
     * throws JSONException, which passes through these catch clauses unchanged.
     */
    internal fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        accessToken: String? = null,
        requestHeaders: Map<String, String> = emptyMap(),
        notModifiedBody: String? = null,
        responseHeaders: (okhttp3.Headers) -> Unit = {}
    ): JSONObject {
        return try {
            val client = healthyClient()
            // header() replaces earlier values of the same name, so a requestHeaders entry can
            // override Accept or Authorization.
            val builder = Request.Builder().url("$baseUrl$path").header("Accept", "application/json")
            accessToken?.let { builder.header("Authorization", "Bearer $it") }
            requestHeaders.forEach { (name, value) -> builder.header(name, value) }
            // PATCH and POST without a body send "{}", while GET and DELETE send none; any method
            // other than these four is sent as POST.
            val requestBody = body?.toString()?.toRequestBody(JSON)
            when (method) {
                "GET" -> builder.get()
                "PATCH" -> builder.patch(requestBody ?: EMPTY_JSON)
                "DELETE" -> builder.delete()
                else -> builder.post(requestBody ?: EMPTY_JSON)
            }
            // Non-GET calls use a derived client with connection-failure retry off, so OkHttp will
            // not resend a POST, PATCH or DELETE on its own. newBuilder shares the connection pool
            // and dispatcher.
            val call = (if (method == "GET") client else client.newBuilder().retryOnConnectionFailure(false).build())
                .newCall(builder.build())
            // responseHeaders runs before any status check, so callers see headers for 304s and
            // error replies too.
            call.execute().use { response ->
                responseHeaders(response.headers)
                // Dates that do not parse as RFC 1123 are ignored, leaving the clock as it was.
                response.header("Date")?.let { date ->
                    runCatching {
                        java.time.ZonedDateTime.parse(date, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli()
                    }.onSuccess { serverClock.update(it) }
                }
                val responseBody = response.body?.string().orEmpty()
                // A 304 without a cached body falls through. Its blank body becomes {}, and since
                // 304 is not successful it ends as "ControlPlaneError".
                if (response.code == 304 && notModifiedBody?.isNotBlank() == true) {
                    return JSONObject(notModifiedBody)
                }
                val value = if (responseBody.isBlank()) JSONObject() else JSONObject(responseBody)
                if (!response.isSuccessful) {
                    if (response.code == 428 && value.optString("error") == "RiskChallengeRequired") {
                        val challenge = value.optJSONObject("challenge") ?: JSONObject()
                        throw RiskChallengeRequiredException(challenge.optString("id"), challenge.optString("url"))
                    }
                    // The server's error field becomes the exception message; for example, a 404
                    // with {"error":"NotFound"} throws IllegalStateException("NotFound"), and a
                    // bare 500 gives "ControlPlaneError".
                    error(value.optString("error", "ControlPlaneError"))
                }
                value
            }
        } catch (error: IllegalStateException) {
            // Rethrown unchanged so codes raised inside the try keep their message instead of
            // becoming "ControlPlaneUnavailable".
            throw error
        } catch (error: javax.net.ssl.SSLException) {
            // Drops the cached client and network so the next call re-selects a network instead of
            // reusing the failing one.
            invalidateClient()
            throw IllegalStateException("ControlPlaneTlsError", error)
        } catch (error: IOException) {
            invalidateClient()
            throw IllegalStateException("ControlPlaneUnavailable", error)
        }
    }

    /**
     * Returns the cached client while its network is still among physicalNetworks. Otherwise it
     * clears the cache and rebuilds. A single candidate is used without a health check. With
     * several, each is probed at /healthz in priority order and the first success is cached. With
     * no candidates the loop never runs and it throws "ControlPlaneUnavailable" with a null cause.
     */
    @Synchronized
    fun healthyClient(): OkHttpClient {
        val network = cachedNetwork
        if (network != null && physicalNetworks().contains(network)) {
            cachedClient?.let { return it }
        }
        invalidateClient()
        val candidates = physicalNetworks()
        if (candidates.size == 1) {
            return buildClient(candidates.single()).also {
                cachedNetwork = candidates.single()
                cachedClient = it
            }
        }
        var lastFailure: Throwable? = null
        for (candidate in candidates) {
            val client = buildClient(candidate)
            val health = runCatching {
                client.newCall(Request.Builder().url("$baseUrl/healthz").get().build())
                    .execute().use { response ->
                        check(response.isSuccessful) { "ControlPlaneHealthRejected:${response.code}" }
                    }
            }
            if (health.isSuccess) {
                cachedNetwork = candidate
                cachedClient = client
                return client
            }
            lastFailure = health.exceptionOrNull()
        }
        // Only the last network's failure is kept as the cause.
        throw IllegalStateException("ControlPlaneUnavailable", lastFailure)
    }

    /**
     * Builds a client bound to one network: sockets come from that network, the control-plane host
     * is resolved through it, and other hosts use system DNS. Only HTTP/1.1 is offered. A
     * malformed pin list throws IllegalArgumentException "ControlPlanePinMissing", which request
     * does not catch.
     */
    fun buildClient(network: Network): OkHttpClient {
        val host = baseUrl.toHttpUrl().host
        // Each client gets its own Dispatcher with these limits.
        val dispatcher = Dispatcher().apply {
            maxRequests = 32
            maxRequestsPerHost = 16
        }
        val builder = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                // The control-plane host is resolved on the selected network.
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname.equals(host, ignoreCase = true)) network.getAllByName(hostname).toList()
                    else Dns.SYSTEM.lookup(hostname)
            })
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .protocols(listOf(Protocol.HTTP_1_1))
        if (productionSPKIPins.isBlank()) {
            val trustManager = PinnedLeafTrustManager(developmentLeafPin)
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            }
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        } else {
            // With SPKI pins configured, the platform trust chain is used together with OkHttp's
            // certificate pinner.
            val pins = productionSPKIPins.split(',').map(String::trim).filter(String::isNotBlank)
            // Each pin must be "sha256/" followed by 43 base64 characters and "=", which is the
            // length of a base64 SHA-256 digest. Entries are trimmed and blank ones dropped, so
            // "sha256/A…=, sha256/B…=" gives two pins.
            require(pins.isNotEmpty() && pins.none { !it.matches(Regex("sha256/[A-Za-z0-9+/]{43}=")) }) {
                "ControlPlanePinMissing"
            }
            val pinner = CertificatePinner.Builder()
            pins.forEach { pinner.add(host, it) }
            builder.certificatePinner(pinner.build())
        }
        return builder.build()
    }

    @Synchronized
    fun invalidateClient() {
        // evictAll closes idle pooled connections so sockets on the old network are not kept open.
        cachedClient?.connectionPool?.evictAll()
        cachedClient = null
        cachedNetwork = null
    }
    /**
     * Lists networks that have Internet capability and are not VPNs, ordered with the active
     * network first, then Ethernet, then Wi-Fi, then others. For example, active cellular plus
     * Wi-Fi gives cellular, then Wi-Fi. A network whose capabilities are null has gone away and is
     * skipped.
     */
    fun physicalNetworks(): List<Network> {
        val active = connectivity.activeNetwork
        return connectivity.allNetworks
            .mapNotNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                ) return@mapNotNull null
                val transport = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
                    else -> 2
                }
                Triple(network, if (network == active) 0 else 1, transport)
            }
            .sortedWith(compareBy<Triple<Network, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
    }
    /**
     * Accepts a server when the SHA-256 of the whole DER leaf certificate, in hex, equals the pin,
     * or when the leaf's SPKI hash is among the SPKI pins. Only the first certificate of the chain
     * is examined.
     */
    class PinnedLeafTrustManager(
        expected: String,
        expectedSPKIPins: List<String> = emptyList()
    ) : X509TrustManager {
        /**
         * Colons are removed and letters lowercased, so "AB:CD:…" and "abcd…" are the same pin;
         * the result must be exactly 64 hex characters or construction throws
         * "ControlPlanePinMissing".
         */
        private val pin = expected.replace(":", "").lowercase()
        /**
         * SPKI pins are trimmed, and any entry not starting with "sha256/" is dropped.
         */
        private val spkiPins = expectedSPKIPins.map { it.trim() }.filter { it.startsWith("sha256/") }.toSet()
        init { require(pin.matches(Regex("[0-9a-f]{64}"))) { "ControlPlanePinMissing" } }
        /**
         * Client certificates are not checked, and no issuers are advertised for client
         * authentication.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw IllegalArgumentException("ControlPlaneCertificateMissing")
            val certificateActual = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                .joinToString("") { "%02x".format(it) }
            // Same "sha256/" plus base64 form as the pins, with NO_WRAP so there is no trailing
            // newline to break the set lookup.
            val spkiActual = "sha256/" + android.util.Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded), android.util.Base64.NO_WRAP
            )
            // Both sides are lowercase hex strings, compared with MessageDigest.isEqual.
            val legacyMatch = MessageDigest.isEqual(certificateActual.toByteArray(), pin.toByteArray())
            require(legacyMatch || spkiActual in spkiPins) { "ControlPlaneCertificateMismatch" }
        }
    }

    companion object {
        /**
         * Shared by all request bodies; EMPTY_JSON is the "{}" body that POST and PATCH send when
         * no body is given.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val EMPTY_JSON = "{}".toRequestBody(JSON)
    }
}
