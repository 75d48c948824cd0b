/*
 * Persists the signed-in session as JSON in private preferences, keeps EC signing key pairs in the
 * Android keystore per account alias, and holds the automatic device account's generated password.
 * Session writes use commit, so they are on disk when save or clear returns; per-user key and
 * password records use apply. A key pair is created on the first publicKey or automaticPublicKey
 * call, and signAutomaticChallenge needs the automatic account's pair to exist already.
 */
package com.pelrobex.app.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import org.json.JSONObject

/**
 * The stored session, the per-account device key pairs (Android keystore, aliases from
 * DeviceKeyAlias) and the generated passwords of automatic device accounts.
 */
class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("pelrobex-session", Context.MODE_PRIVATE)

    /**
     * Any parse failure, such as a missing token field, yields null instead of throwing; the
     * return inside the block leaves load directly when nothing is stored.
     */
    fun load(): AuthSession? = runCatching {
        val value = JSONObject(preferences.getString("session", null) ?: return null)
        value.authSession(value.getString("email"), value.optString("referralCode"))
    }.getOrNull()

    fun save(session: AuthSession) {
        val value = JSONObject()
            .put("accessToken", session.accessToken).put("accessExpiresAt", session.accessExpiresAt)
            .put("refreshToken", session.refreshToken).put("refreshExpiresAt", session.refreshExpiresAt)
            .put("userId", session.userId).put("deviceId", session.deviceId)
            .put("email", session.email).put("referralCode", session.referralCode)
        preferences.edit().putString("session", value.toString()).commit()
    }

    fun clear() {
        preferences.edit().remove("session").commit()
    }

    /** The public key of the account's device key pair, made on first use. */
    fun publicKey(accountIdentity: String): String = publicKeyFor(DeviceKeyAlias.forAccount(accountIdentity))

    /** Records which device key the signed-in account holds. */
    fun rememberDeviceKey(session: AuthSession, devicePublicKey: String) {
        preferences.edit().putString("deviceKey:${session.userId}", devicePublicKey).apply()
    }

    fun generatedPassword(userId: String): String? = preferences.getString("generatedPassword:$userId", null)

    fun forgetGeneratedPassword(userId: String) {
        preferences.edit().remove("generatedPassword:$userId").apply()
    }

    /** Binds the automatic account's generated password to the user it created. */
    fun rememberGeneratedPassword(userId: String) {
        // Copies the device-wide automatic password under this user's key.
        preferences.edit().putString("generatedPassword:$userId", automaticPassword()).apply()
    }

    /** The generated password of this device's automatic account, made once. */
    fun automaticPassword(): String = synchronized(this) {
        // Synchronized so that concurrent first calls agree on one password: 24 random bytes give
        // 32 URL-safe characters, committed before use.
        preferences.getString("automaticPassword", null) ?: Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))
            .also { preferences.edit().putString("automaticPassword", it).commit() }
    }

    fun automaticPublicKey(): String = publicKeyFor(DeviceKeyAlias.forAccount(AUTOMATIC_ACCOUNT))

    /** SHA256withECDSA over "challengeId\npassword\nreferral" with the automatic account's key. */
    fun signAutomaticChallenge(challengeId: String, password: String, referral: String): String {
        // The cast fails if automaticPublicKey has never created this pair.
        val key = keyStore().getKey(DeviceKeyAlias.forAccount(AUTOMATIC_ACCOUNT), null) as PrivateKey
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update("$challengeId\n$password\n$referral".toByteArray(Charsets.UTF_8))
            sign()
        }
        // Standard Base64 with padding, unlike the URL-safe password.
        return Base64.getEncoder().encodeToString(signature)
    }

    /**
     * load(null) must run before the AndroidKeyStore answers any query.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Synchronized so that two first calls for one alias do not each generate a pair.
     */
    private fun publicKeyFor(alias: String): String = synchronized(this) {
        val certificate = keyStore().getCertificate(alias)
        // An existing certificate's key is reused; otherwise a new EC pair for signing with
        // SHA-256 is made under the alias.
        val public = certificate?.publicKey ?: KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").run {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            generateKeyPair().public
        }
        // The encoded form is the X.509 SubjectPublicKeyInfo bytes, sent as Base64.
        Base64.getEncoder().encodeToString(public.encoded)
    }

    private companion object {
        const val AUTOMATIC_ACCOUNT = "automatic-device-account"
    }
}
