/*
 * Encrypts a credential and an access token with one AES key from the Android keystore, and stores
 * the Base64 ciphertext and its GCM IV in private preferences. key() finds or creates that key
 * under the alias. Each save uses a fresh cipher, and load decrypts with the stored IV. A
 * companion function derives a per-node secret from a credential through two chained HMAC-SHA256
 * steps.
 */
package com.pelrobex.app.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("tata_anytls_secret_v2", Context.MODE_PRIVATE)
    private val alias = "tata-anytls-v2-credential"

    fun save(value: String) {
        require(value.isNotBlank()) { "Credential must not be blank" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks one. It is read back after doFinal and stored
        // beside the ciphertext, because decryption needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        preferences.edit()
            .putString("ciphertext", Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    fun load(): String? {
        val ciphertext = preferences.getString("ciphertext", null) ?: return null
        val iv = preferences.getString("iv", null) ?: return null
        // Any failure yields null instead of throwing, such as corrupt Base64, a tag mismatch or a
        // key that was regenerated.
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
            cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)).decodeToString()
        }.getOrNull()
    }

    /** The session's access token, kept encrypted beside the credential under its own keys. */
    fun saveAccessToken(token: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        preferences.edit()
            .putString("accessToken", Base64.encodeToString(cipher.doFinal(token.toByteArray()), Base64.NO_WRAP))
            .putString("accessTokenIv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    fun clearAccessToken() {
        preferences.edit().remove("accessToken").remove("accessTokenIv").apply()
    }

    fun clear() {
        // Removes the credential, the access token and both IVs, since they all share this
        // preferences file.
        preferences.edit().clear().apply()
    }

    /**
     * Returns the existing key for the alias, or else generates one limited to GCM without
     * padding. Every save and load therefore shares one key.
     */
    fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return generator.generateKey()
    }

    companion object {
        fun shadowTLSCredential(nodeId: String, credential: String): String {
            // Length is counted in UTF-8 bytes, so 16 two-byte characters pass but 31 ASCII
            // characters fail.
            require(nodeId.isNotBlank() && credential.toByteArray().size >= 32) { "InvalidShadowTLSCredential" }
            // The node id keys an HMAC over the credential. The 32-byte result then keys the next
            // HMAC, in HKDF's extract-then-expand shape.
            val salt = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(nodeId.toByteArray(), "HmacSHA256"))
                doFinal(credential.toByteArray())
            }
            val derived = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(salt, "HmacSHA256"))
                doFinal("Pelrobex.SS.ShadowTLS.v3".toByteArray() + byteArrayOf(1))
            }
            // The 32 derived bytes encode to 43 URL-safe characters without padding.
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(derived)
        }
    }
}
