// Stand-in for the control-plane server (accounts, sign-in, billing, node catalog, update feed),
// written from the calls ControlPlaneClient makes. It keeps all its state in memory and serves
// plain HTTP on 127.0.0.1 (JDK HttpServer). Errors are non-2xx with {"error": "Code"}.
// Payments stay unpaid: an order is created, can be paid at a checkout URL that nothing serves and
// cancelled, but the stand-in never grants a paid entitlement by itself; only test code may call
// markOrderPaid. Start it alone with main() (port in args[0], default 8787).
package com.pelrobex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ControlPlaneStandIn(
    updateKeySeed: ByteArray = randomBytes(32),
    releaseApk: ByteArray = ByteArray(256 * 1024) { (it * 31 % 251).toByte() },
    downloadOrigin: String = "https://www.mirror-one.example",
    private val checkoutOrigin: String = "https://checkout.control.example",
) {
    /** The signed release of the update feed; release.publicKey is the app's verification key. */
    val release = StandInRelease(updateKeySeed, releaseApk, downloadOrigin)
    /** Lifetime of new access tokens; a test may shorten it to make them expire. */
    @Volatile var accessTokenTtl: Duration = Duration.ofMinutes(15)

    private val lock = Any()
    private val plans = listOf(
        Plan("monthly", "Monthly", 100L shl 30, 1, 1500, 1500),
        Plan("quarterly", "Quarterly", 300L shl 30, 3, 3900, 4500),
        Plan("yearly", "Yearly", null, 12, 12800, 18000),
    )
    private val coupons = mapOf("WELCOME20" to 20)
    private val nodes = listOf(
        Node("hk1", "Hong Kong 1", "HK", "Hong Kong", "online", 35, true),
        Node("jp1", "Tokyo 1", "JP", "Tokyo", "online", 60, false),
        Node("sg1", "Singapore 1", "SG", "Singapore", "maintenance", 0, false),
    )
    private val announcements = listOf(JSONObject().put("id", "ann_welcome").put("severity", "info")
        .put("title", "Welcome").put("body", "Service notices appear here.").put("endsAt", ""))
    private val users = LinkedHashMap<String, User>()
    private val devices = LinkedHashMap<String, Device>()
    private val sessions = LinkedHashMap<String, Session>()
    private val challenges = HashMap<String, Challenge>()
    private val orders = LinkedHashMap<String, Order>()
    private val tickets = LinkedHashMap<String, Ticket>()
    private val refunds = LinkedHashMap<String, Refund>()
    private val notifications = LinkedHashMap<String, Notification>()
    private val exports = HashMap<String, String>()
    // The support chat's website token and identity key (the chat vendor verifies identifierHash with it).
    private val chatToken = token()
    private val chatKey = randomBytes(32)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    fun start(port: Int = 0): String {
        val pool = Executors.newFixedThreadPool(4)
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(pool)
            start()
        }
        server = created; executor = pool
        return "http://127.0.0.1:${created.address.port}"
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    // ---- Test-only switches and read-only views (only test code calls these) ----

    /** Marks a pending order paid and grants its plan's entitlement. */
    fun markOrderPaid(orderId: String): Unit = synchronized(lock) {
        val order = orders[orderId]?.takeIf { it.status == "pending" } ?: error("No pending order $orderId")
        val user = users.getValue(order.userId)
        val plan = plans.first { it.id == order.planId }
        val now = Instant.now()
        val from = user.endsAt?.takeIf { it > now } ?: now.also { user.startsAt = it }
        order.status = "paid"
        user.planId = plan.id
        user.endsAt = from.atZone(ZoneOffset.UTC).plusMonths(plan.durationMonths.toLong()).toInstant()
        notify(user, "billing", "Payment received", "Your ${plan.displayName} plan is active.", "orders")
    }

    /** Seeds an email account, as an email registration would. */
    fun addUser(email: String, password: String): String = synchronized(lock) { newUser(validEmail(email), password).id }

    fun users(): List<User> = synchronized(lock) { users.values.toList() }
    fun devices(): List<Device> = synchronized(lock) { devices.values.toList() }
    fun sessions(): List<Session> = synchronized(lock) { sessions.values.toList() }
    fun orders(): List<Order> = synchronized(lock) { orders.values.toList() }
    fun tickets(): List<Ticket> = synchronized(lock) { tickets.values.toList() }
    fun refunds(): List<Refund> = synchronized(lock) { refunds.values.toList() }
    fun notifications(): List<Notification> = synchronized(lock) { notifications.values.toList() }
    fun challenges(): List<Challenge> = synchronized(lock) { challenges.values.toList() }

    // ---- HTTP plumbing ----

    private class Raw(val status: Int, val bytes: ByteArray?, val headers: Map<String, String> = emptyMap(), val type: String = "application/json")

    private inner class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        var arg = ""
        val session: Session by lazy { authenticate(exchange.requestHeaders.getFirst("Authorization")) }
        val user: User get() = users.getValue(session.userId)
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun on(verb: String, pattern: String): Boolean {
            if (verb != method) return false
            val match = Regex(pattern.replace("*", "([^/]+)")).matchEntire(path) ?: return false
            arg = match.groupValues.getOrElse(1) { "" }
            return true
        }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            when (val result = synchronized(lock) { route(call) }) {
                is Raw -> result
                else -> Raw(200, result.toString().toByteArray())
            }
        } catch (error: ApiError) {
            Raw(error.status, errorBody(error.code))
        } catch (error: JSONException) {
            Raw(400, errorBody("InvalidRequest"))
        } catch (error: IllegalArgumentException) {
            Raw(400, errorBody("InvalidRequest"))
        } catch (error: Exception) {
            Raw(500, errorBody("ControlPlaneError"))
        }
        exchange.responseHeaders.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val bytes = reply.bytes ?: ByteArray(0)
        if (bytes.isNotEmpty()) exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun errorBody(code: String) = JSONObject().put("error", code).toString().toByteArray()

    private fun route(c: Call): Any = when {
        c.on("GET", "/healthz") -> JSONObject().put("status", "ok")
        c.on("POST", "/v1/auth/register/challenges") -> c.body.getString("email").let { email ->
            if (userByEmail(validEmail(email)) != null) fail(409, "AccountAlreadyExists")
            challenge("register", validEmail(email), null)
        }
        c.on("POST", "/v1/auth/password/login") -> {
            val user = userByEmail(c.body.getString("email").trim().lowercase())
                ?.takeIf { it.password == c.body.getString("password") } ?: fail(401, "InvalidCredentials")
            signIn(user, c.body)
        }
        c.on("POST", "/v1/auth/token/refresh") -> sessionByRefresh(c.body.getString("refreshToken")).let {
            rotate(it); sessionJson(it)
        }
        c.on("POST", "/v1/auth/logout") -> JSONObject().also { sessions.remove(sessionByRefresh(c.body.getString("refreshToken")).id) }
        c.on("POST", "/v1/auth/password/reset/challenges") -> challenge("reset", validEmail(c.body.getString("email")), null)
        c.on("POST", "/v1/auth/password/reset/verify") -> {
            val password = validPassword(c.body.getString("newPassword"))
            // The app completes an email registration through this same verify, with its register challenge.
            if (challenges[c.body.getString("challengeId")]?.kind == "register") {
                val email = consume(c.body, "register", null).subject
                if (userByEmail(email) != null) fail(409, "AccountAlreadyExists")
                signIn(newUser(email, password), c.body)
            } else {
                val user = userByEmail(consume(c.body, "reset", null).subject) ?: fail(400, "InvalidVerificationCode")
                user.password = password
                sessions.values.removeIf { it.userId == user.id }
                signIn(user, c.body)
            }
        }
        c.on("POST", "/v1/auth/anytls-device/challenges") -> {
            val key = c.body.getString("devicePublicKey")
            deviceKey(key) ?: fail(400, "InvalidDeviceKey")
            challenge("device", key, null)
        }
        c.on("POST", "/v1/auth/anytls-device/verify") -> deviceVerify(c.body)
        c.on("POST", "/v1/me/password/change") -> {
            val user = c.user
            if (user.password != c.body.getString("currentPassword")) fail(403, "InvalidCredentials")
            if (user.password == c.body.getString("newPassword")) fail(400, "PasswordUnchanged")
            user.password = validPassword(c.body.getString("newPassword"))
            JSONObject()
        }
        c.on("POST", "/v1/me/email/change/challenges") -> {
            val email = validEmail(c.body.getString("email"))
            if (userByEmail(email) != null) fail(409, "AccountAlreadyExists")
            challenge("email", email, c.user.id)
        }
        c.on("POST", "/v1/me/email/change/verify") -> {
            val target = consume(c.body, "email", c.user.id)
            if (userByEmail(target.subject) != null) fail(409, "AccountAlreadyExists")
            c.user.email = target.subject
            JSONObject().put("email", target.subject)
        }
        // A login QR carries the account number and a single-use code (32 random bytes) valid for five minutes.
        c.on("POST", "/v1/me/login-qr") -> c.user.let { user ->
            val item = Challenge(newId("chl"), "qr", accountNumber(user), user.id, token(), Instant.now().plusSeconds(300))
            challenges[item.id] = item
            JSONObject().put("accountNumber", item.subject).put("code", item.code)
        }
        c.on("POST", "/v1/auth/qr/login") -> {
            val item = challenges.values.firstOrNull { it.kind == "qr" && it.code == c.body.getString("code") && it.expiresAt > Instant.now() }
                ?.takeIf { it.subject == c.body.getString("accountNumber") } ?: fail(401, "InvalidCredentials")
            challenges.remove(item.id)
            signIn(users.getValue(item.userId!!), c.body)
        }
        c.on("GET", "/v1/me/usage") -> usage(c.user)
        c.on("GET", "/v1/catalog/plans") -> JSONObject().put("plans", JSONArray(plans.map { plan ->
            JSONObject().put("id", plan.id).put("displayName", plan.displayName).put("quotaBytes", plan.quotaBytes)
                .put("durationMonths", plan.durationMonths).put("priceFen", plan.priceFen).put("originalPriceFen", plan.originalPriceFen)
        }))
        c.on("GET", "/v2/client/nodes") -> nodeCatalog(c.header("If-None-Match"))
        c.on("POST", "/v2/client/bootstrap") -> bootstrap(c)
        c.on("POST", "/v1/client/heartbeat") -> entitlement(c.user)
        c.on("GET", "/v1/me/restrictions") -> JSONObject().put("promotionEligible", true).put("trafficState", "normal").put("rateLimitKbps", 0)
        c.on("GET", "/v1/client/status") -> c.session.let { JSONObject().put("status", "operational").put("announcements", JSONArray(announcements)) }
        c.on("GET", "/v1/client/updates/android") -> {
            val q = c.query
            if (q["edition"] != "anytls" || q["environment"] != "sandbox" || q["channel"] != "beta" ||
                (q["build"]?.toLongOrNull() ?: 0) >= release.build) fail(404, "NotFound")
            release.feed()
        }
        c.method == "GET" && c.path == release.path -> apk(c.header("Range"))
        c.on("GET", "/v1/me/referrals") -> referralJson(c.user)
        c.on("POST", "/v1/me/referrals/bind") -> {
            val user = c.user
            val inviter = users.values.firstOrNull { it.referralCode == c.body.getString("code").trim().uppercase() } ?: fail(404, "NotFound")
            if (inviter.id == user.id || user.invitedBy != null) fail(409, "Conflict")
            bind(user, inviter)
            referralJson(user)
        }
        c.on("GET", "/v1/me/devices") -> JSONObject().put("devices", JSONArray(devices.mine(c.user).map { device ->
            JSONObject().put("id", device.id).put("name", device.name).put("platform", device.platform).put("createdAt", device.createdAt.toString())
        }))
        c.on("PATCH", "/v1/me/devices/*") -> devices.mine(c.user, c.arg).let { device ->
            device.name = c.body.getString("name").trim().ifEmpty { fail(400, "InvalidRequest") }
            JSONObject().put("id", device.id).put("name", device.name)
        }
        c.on("DELETE", "/v1/me/devices/*") -> devices.mine(c.user, c.arg).let { device ->
            devices.remove(device.id)
            sessions.values.removeIf { it.deviceId == device.id }
            JSONObject()
        }
        c.on("GET", "/v1/me/sessions") -> JSONObject().put("sessions", JSONArray(sessions.mine(c.user).map { session ->
            val device = devices[session.deviceId]
            JSONObject().put("id", session.id).put("deviceName", device?.name ?: "Device").put("platform", device?.platform ?: "")
                .put("current", session.id == c.session.id).put("expiresAt", session.refreshExpiresAt.toString())
        }))
        c.on("POST", "/v1/me/sessions/revoke-all") -> JSONObject().also {
            sessions.values.removeIf { it.userId == c.user.id && it.id != c.session.id }
        }
        c.on("DELETE", "/v1/me/sessions/*") -> JSONObject().also {
            sessions.remove(sessions.mine(c.user, c.arg).id)
        }
        c.on("GET", "/v1/me/notifications") -> JSONObject().put("notifications", JSONArray(notifications.mine(c.user).reversed().map(::notificationJson)))
        c.on("POST", "/v1/me/notifications/*/read") -> {
            val item = notifications.mine(c.user, c.arg)
            if (item.readAt == null) item.readAt = Instant.now()
            notificationJson(item)
        }
        c.on("GET", "/v1/me/tickets") -> JSONObject().put("tickets", JSONArray(tickets.mine(c.user).reversed().map(::ticketJson)))
        c.on("POST", "/v1/me/tickets") -> {
            val subject = c.body.getString("subject").trim()
            val text = c.body.getString("body").trim()
            if (subject.isEmpty() || text.isEmpty()) fail(400, "InvalidRequest")
            val ticket = Ticket(newId("tkt"), c.user.id, subject, c.body.optString("category").ifBlank { "general" }, text,
                c.body.optString("attachmentJson"), "open", Instant.now())
            tickets[ticket.id] = ticket
            ticketJson(ticket)
        }
        c.on("PATCH", "/v1/me/tickets/*") -> {
            val ticket = tickets.mine(c.user, c.arg)
            ticket.status = c.body.getString("status").takeIf { it in setOf("open", "resolved", "closed") } ?: fail(400, "InvalidRequest")
            ticket.updatedAt = Instant.now()
            ticketJson(ticket)
        }
        c.on("GET", "/v1/me/refund-requests") -> JSONObject().put("refundRequests", JSONArray(refunds.mine(c.user).reversed().map(::refundJson)))
        c.on("POST", "/v1/me/refund-requests") -> requestRefund(c)
        c.on("GET", "/v1/me/orders") -> JSONObject().put("orders", JSONArray(orders.mine(c.user).reversed().map(::orderJson)))
        c.on("POST", "/v1/orders/quote") -> c.session.let {
            val plan = plan(c.body.getString("planId"))
            val coupon = c.body.optString("couponCode").trim().uppercase()
            val payable = payable(plan, coupon)
            JSONObject().put("planId", plan.id).put("couponCode", coupon).put("priceFen", plan.priceFen)
                .put("discountFen", plan.priceFen - payable).put("payableFen", payable)
        }
        c.on("POST", "/v1/orders") -> createOrder(c)
        c.on("POST", "/v1/orders/*/pay") -> {
            val order = pendingOrder(c)
            JSONObject().put("orderId", order.id).put("status", order.status)
                .put("checkoutUrl", "$checkoutOrigin/pay/${order.id}").put("expiresAt", Instant.now().plusSeconds(1800).toString())
        }
        c.on("POST", "/v1/orders/*/cancel") -> pendingOrder(c).let { it.status = "cancelled"; orderJson(it) }
        c.on("POST", "/v1/me/data-exports") -> {
            val id = newId("exp").also { exports[it] = c.user.id }
            JSONObject().put("id", id).put("status", "ready").put("downloadUrl", "/v1/me/data-exports/$id")
        }
        c.on("GET", "/v1/me/data-exports/*") -> {
            if (exports[c.arg] != c.user.id) fail(404, "NotFound")
            dataExport(c.user)
        }
        c.on("POST", "/v1/me/deletion-requests") -> c.user.let { user ->
            if (user.deletionRequestedAt == null) user.deletionRequestedAt = Instant.now()
            JSONObject().put("status", "pending").put("requestedAt", user.deletionRequestedAt.toString())
        }
        // Support chat configuration: a signed-in caller gets its user id and the id's HMAC, a guest neither.
        c.on("GET", "/v1/support/chat") -> JSONObject().put("pageUrl", "https://api.vendor.example/support/chat")
            .put("baseUrl", "https://chat.vendor.example").put("websiteToken", chatToken).also { config ->
                c.header("Authorization")?.let { c.user.id }?.let { id ->
                    val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply { init(javax.crypto.spec.SecretKeySpec(chatKey, "HmacSHA256")) }
                    config.put("identifier", id).put("identifierHash", hex(mac.doFinal(id.toByteArray())))
                }
            }
        else -> fail(404, "NotFound")
    }

    // ---- Accounts and sessions ----

    private fun newUser(email: String, password: String): User {
        if (email.isNotEmpty() && userByEmail(email) != null) fail(409, "AccountAlreadyExists")
        var code: String
        do code = hex(randomBytes(4)).uppercase() while (users.values.any { it.referralCode == code })
        val user = User(newId("usr"), email, validPassword(password), code, Instant.now())
        users[user.id] = user
        notify(user, "account", "Welcome", "Your account is ready.", "")
        return user
    }

    /** The account number shown in a login QR: 100000 plus the account's place in creation order. */
    private fun accountNumber(user: User) = (100000 + users.keys.indexOf(user.id)).toString()

    private fun userByEmail(email: String) = users.values.firstOrNull { it.email.isNotEmpty() && it.email == email }

    private fun validEmail(raw: String) = raw.trim().lowercase().takeIf { it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) } ?: fail(400, "InvalidEmail")

    private fun validPassword(raw: String) = raw.takeIf { it.length in 8..128 } ?: fail(400, "InvalidPassword")

    private fun challenge(kind: String, subject: String, userId: String?): JSONObject {
        val item = Challenge(newId("chl"), kind, subject, userId, verificationCode(), Instant.now().plusSeconds(600))
        challenges[item.id] = item
        return JSONObject().put("challengeId", item.id).put("expiresAt", item.expiresAt.toString())
            .apply { if (kind != "device") put("developmentCode", item.code) }
    }

    /** A verification code is single-use; a wrong, expired or foreign one gives InvalidVerificationCode. */
    private fun consume(body: JSONObject, kind: String, userId: String?): Challenge {
        val item = challenges[body.getString("challengeId")]
            ?.takeIf { it.kind == kind && it.userId == userId && it.expiresAt > Instant.now() } ?: fail(400, "InvalidVerificationCode")
        if (item.code != body.getString("code").trim()) fail(400, "InvalidVerificationCode")
        challenges.remove(item.id)
        return item
    }

    /** The device signs "$challengeId\n$password\n$referralCode"; a known device key signs in to its account. */
    private fun deviceVerify(body: JSONObject): JSONObject {
        val key = body.getString("devicePublicKey")
        val password = body.getString("password")
        val referral = body.optString("referralCode")
        val item = challenges.remove(body.getString("challengeId"))
            ?.takeIf { it.kind == "device" && it.subject == key && it.expiresAt > Instant.now() } ?: fail(400, "InvalidVerificationCode")
        if (!deviceSignatureValid(key, body.getString("signature"), "${item.id}\n$password\n$referral")) fail(401, "InvalidCredentials")
        val known = devices.values.firstOrNull { it.publicKey == key }?.let { users[it.userId] }
        val user = known?.also { if (it.password != password) fail(401, "InvalidCredentials") } ?: newUser("", password).also { user ->
            users.values.firstOrNull { it.referralCode == referral.trim().uppercase() && it.id != user.id }?.let { bind(user, it) }
        }
        return signIn(user, body)
    }

    private fun signIn(user: User, body: JSONObject): JSONObject {
        val key = body.optString("devicePublicKey")
        val device = devices.mine(user).firstOrNull { key.isNotEmpty() && it.publicKey == key }
            ?: Device(newId("dev"), user.id, body.optString("deviceName").ifBlank { "Device" }, body.optString("platform"), key, Instant.now())
                .also { devices[it.id] = it }
        val session = Session(newId("ses"), user.id, device.id).also { sessions[it.id] = it }
        rotate(session)
        return sessionJson(session)
    }

    private fun rotate(session: Session) {
        val now = Instant.now()
        session.accessToken = token(); session.accessExpiresAt = now.plus(accessTokenTtl)
        session.refreshToken = token(); session.refreshExpiresAt = now.plus(Duration.ofDays(30))
    }

    private fun sessionJson(session: Session): JSONObject {
        val user = users.getValue(session.userId)
        return JSONObject().put("accessToken", session.accessToken).put("accessExpiresAt", session.accessExpiresAt.toString())
            .put("refreshToken", session.refreshToken).put("refreshExpiresAt", session.refreshExpiresAt.toString())
            .put("userId", user.id).put("deviceId", session.deviceId).put("email", user.email).put("referralCode", user.referralCode)
    }

    private fun authenticate(header: String?): Session {
        val token = header?.removePrefix("Bearer ")?.trim().orEmpty()
        return sessions.values.firstOrNull { token.isNotEmpty() && it.accessToken == token && it.accessExpiresAt > Instant.now() }
            ?: fail(401, "AuthRequired")
    }

    private fun sessionByRefresh(token: String) =
        sessions.values.firstOrNull { it.refreshToken == token && it.refreshExpiresAt > Instant.now() } ?: fail(401, "AuthRequired")

    private fun <T : Owned> Map<String, T>.mine(user: User) = values.filter { it.userId == user.id }
    private fun <T : Owned> Map<String, T>.mine(user: User, id: String) = this[id]?.takeIf { it.userId == user.id } ?: fail(404, "NotFound")

    private fun notify(user: User, kind: String, title: String, body: String, action: String) {
        Notification(newId("ntf"), user.id, kind, title, body, action, Instant.now()).also { notifications[it.id] = it }
    }

    // ---- Entitlement, usage, nodes ----

    private fun entitled(user: User) = user.endsAt?.let { it > Instant.now() } == true

    private fun entitlement(user: User): JSONObject {
        if (!entitled(user)) return JSONObject().put("allowed", false).put("reason", "SubscriptionRequired").put("usedBytes", 0)
        val quota = plans.first { it.id == user.planId }.quotaBytes
        return JSONObject().put("allowed", true).put("source", "subscription").put("reason", "").put("quotaBytes", quota)
            .put("usedBytes", 0).put("remainingBytes", quota).put("expiresAt", user.endsAt.toString()).put("cycleEndsAt", user.endsAt.toString())
    }

    private fun usage(user: User): JSONObject = JSONObject()
        .put("entitlement", entitlement(user))
        .put("subscription", user.planId?.let {
            JSONObject().put("planId", it).put("startsAt", user.startsAt.toString()).put("endsAt", user.endsAt.toString())
                .put("status", if (entitled(user)) "active" else "expired")
        })
        // The stand-in carries no traffic, so there are no daily rows and every device counts zero.
        .put("daily", JSONArray())
        .put("devices", JSONArray(devices.mine(user).map {
            JSONObject().put("deviceId", it.id).put("name", it.name).put("uploadBytes", 0).put("downloadBytes", 0)
        }))

    private fun endpoint(node: Node) = JSONObject().put("id", "${node.id}-ss").put("protocol", "ss").put("enabled", true)
        .put("cipher", "aes-128-gcm").put("address", node.address).put("port", 443).put("serverName", node.address)
        .put("certificatePin", "").put("tlsPins", JSONArray())

    private fun nodeCatalog(ifNoneMatch: String?): Raw {
        val body = JSONObject().put("nodes", JSONArray(nodes.map { node ->
            JSONObject().put("id", node.id).put("displayName", node.displayName).put("regionCode", node.regionCode)
                .put("city", node.city).put("status", node.status).put("loadPercent", node.loadPercent)
                .put("supportsIPv6", false).put("recommended", node.recommended).put("endpoints", JSONArray().put(endpoint(node)))
        })).toString().toByteArray()
        val etag = "\"" + hex(sha256(body)).take(16) + "\""
        return if (ifNoneMatch == etag) Raw(304, null, mapOf("ETag" to etag)) else Raw(200, body, mapOf("ETag" to etag))
    }

    private fun bootstrap(c: Call): JSONObject {
        val user = c.user
        if (c.header("X-Pelrobex-AnyTLS-Transport") != "ss-shadowtls-v3" || c.body.optString("protocol") != "ss") fail(400, "UnsupportedProtocol")
        if (!entitled(user)) fail(403, "SubscriptionRequired")
        val node = nodes.firstOrNull { it.id == c.body.getString("nodeId") && it.status == "online" } ?: fail(409, "NodeUnavailable")
        return JSONObject().put("nodeId", node.id).put("protocol", "ss").put("protocolVersion", 1)
            .put("endpointId", "${node.id}-ss").put("catalogRevision", 1).put("credential", user.credential)
            .put("endpoint", endpoint(node))
            .put("shadowTLS", JSONObject().put("credential", shadowTLSCredential(node.id, user.credential)).put("port", 443).put("serverName", node.address))
    }

    private fun apk(range: String?): Raw {
        val size = release.apk.size
        val type = "application/vnd.android.package-archive"
        val match = Regex("bytes=(\\d+)-(\\d*)").matchEntire(range?.trim().orEmpty())
            ?: return Raw(200, release.apk, mapOf("Accept-Ranges" to "bytes"), type)
        val from = match.groupValues[1].toLong()
        val to = (match.groupValues[2].toLongOrNull() ?: (size - 1L)).coerceAtMost(size - 1L)
        if (from > to) return Raw(416, null, mapOf("Content-Range" to "bytes */$size"))
        return Raw(206, release.apk.copyOfRange(from.toInt(), to.toInt() + 1), mapOf("Content-Range" to "bytes $from-$to/$size"), type)
    }

    // ---- Referrals ----

    private fun bind(user: User, inviter: User) {
        user.invitedBy = inviter.id
        val expires = Instant.now().plus(Duration.ofDays(30))
        listOf(user, inviter).forEach { it.rewards += Reward(newId("rwd"), 5L shl 30, 0, expires) }
    }

    private fun referralJson(user: User): JSONObject {
        val now = Instant.now()
        val rewards = user.rewards.map {
            JSONObject().put("id", it.id).put("quotaBytes", it.quotaBytes).put("usedBytes", it.usedBytes).put("expiresAt", it.expiresAt.toString())
                .put("revokedAt", JSONObject.NULL).put("active", it.expiresAt > now && it.usedBytes < it.quotaBytes)
        }
        return JSONObject().put("code", user.referralCode).put("shareUrl", "https://invite.example/r/${user.referralCode}")
            .put("invitedCount", users.values.count { it.invitedBy == user.id })
            .put("activeRewardCount", rewards.count { it.getBoolean("active") }).put("rewards", JSONArray(rewards))
    }

    // ---- Orders, refunds, support, data ----

    private fun plan(id: String) = plans.firstOrNull { it.id == id } ?: fail(404, "PlanUnavailable")

    private fun payable(plan: Plan, coupon: String): Long {
        if (coupon.isEmpty()) return plan.priceFen
        val percent = coupons[coupon] ?: fail(400, "CouponUnavailable")
        return plan.priceFen * (100 - percent) / 100
    }

    private fun createOrder(c: Call): JSONObject {
        val user = c.user
        val key = c.body.optString("idempotencyKey")
        orders.mine(c.user).firstOrNull { key.isNotEmpty() && it.idempotencyKey == key }?.let { return orderJson(it) }
        val plan = plan(c.body.getString("planId"))
        val coupon = c.body.optString("couponCode").trim().uppercase()
        val order = Order(newId("ord"), user.id, plan.id, payable(plan, coupon), coupon, key, "pending", Instant.now())
        orders[order.id] = order
        return orderJson(order)
    }

    private fun pendingOrder(c: Call): Order {
        val order = orders.mine(c.user, c.arg)
        if (order.status != "pending") fail(409, "Conflict")
        return order
    }

    private fun requestRefund(c: Call): JSONObject {
        val order = orders.mine(c.user, c.body.getString("orderId"))
        if (order.status != "paid" || refunds.values.any { it.orderId == order.id && it.status == "pending" }) fail(409, "Conflict")
        val amount = c.body.optLong("amountFen").takeIf { it in 0..order.priceFen } ?: fail(400, "InvalidRequest")
        val refund = Refund(newId("rfd"), c.user.id, order.id, if (amount == 0L) order.priceFen else amount,
            c.body.optString("reason"), c.body.optString("detail"), "pending", Instant.now())
        refunds[refund.id] = refund
        return refundJson(refund)
    }

    private fun orderJson(o: Order) = JSONObject().put("id", o.id).put("planId", o.planId).put("priceFen", o.priceFen)
        .put("couponCode", o.couponCode).put("status", o.status).put("createdAt", o.createdAt.toString())
    private fun ticketJson(t: Ticket) = JSONObject().put("id", t.id).put("subject", t.subject).put("category", t.category)
        .put("status", t.status).put("updatedAt", t.updatedAt.toString())
    private fun refundJson(r: Refund) = JSONObject().put("id", r.id).put("orderId", r.orderId).put("requestedFen", r.requestedFen)
        .put("approvedFen", 0).put("status", r.status).put("createdAt", r.createdAt.toString())
    private fun notificationJson(n: Notification) = JSONObject().put("id", n.id).put("kind", n.kind).put("title", n.title)
        .put("body", n.body).put("action", n.action).put("createdAt", n.createdAt.toString()).put("readAt", n.readAt?.toString() ?: JSONObject.NULL)

    private fun dataExport(user: User) = JSONObject().put("exportedAt", Instant.now().toString())
        .put("user", JSONObject().put("id", user.id).put("email", user.email).put("referralCode", user.referralCode).put("createdAt", user.createdAt.toString()))
        .put("devices", JSONArray(devices.mine(user).map { JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform) }))
        .put("orders", JSONArray(orders.mine(user).map(::orderJson)))
        .put("tickets", JSONArray(tickets.mine(user).map(::ticketJson)))
        .put("refundRequests", JSONArray(refunds.mine(user).map(::refundJson)))
        .put("notifications", JSONArray(notifications.mine(user).map(::notificationJson)))
}

/** Runs the stand-in on 127.0.0.1:args[0] (default 8787); args[1], optional, is a Base64 32-byte Ed25519 seed for the update key. */
fun main(args: Array<String>) {
    val standIn = ControlPlaneStandIn(updateKeySeed = args.getOrNull(1)?.let { Base64.getDecoder().decode(it) } ?: randomBytes(32))
    val url = standIn.start(args.getOrNull(0)?.toInt() ?: 8787)
    println("Control-plane stand-in listening at $url")
    println("Update verification key (Ed25519, Base64): ${standIn.release.publicKey}")
    Thread.currentThread().join()
}
