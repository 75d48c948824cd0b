// Test-side host behaviour, never app code: Robolectric has no "AndroidKeyStore" JCA provider, so tests
// call TestKeyStore.install() to register an in-memory one under that name. It offers KeyStore
// "AndroidKeyStore" (load(null), getKey, setEntry/setKeyEntry, containsAlias, deleteEntry, aliases) and
// KeyGenerator "AES" and "HmacSHA256" and KeyPairGenerator "EC", which take a KeyGenParameterSpec and store
// the generated key (for EC the private key, its public key behind getCertificate) under its keystoreAlias. Keys live in TestKeyStore.keys for the life of the JVM, as on a device.
package com.pelrobex.app

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.PublicKey
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object TestKeyStore {
    const val NAME = "AndroidKeyStore"
    val keys: MutableMap<String, Key> = ConcurrentHashMap()
    val publicKeys: MutableMap<String, PublicKey> = ConcurrentHashMap()

    /** Idempotent; replaces a provider of that name left by another class loader (another sandbox). */
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == HostProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(HostProvider())
    }

    private class HostProvider : Provider(NAME, "1.0", "In-memory host stand-in for AndroidKeyStore") {
        init {
            service("KeyStore", NAME) { Store() }
            for (algorithm in listOf("AES", "HmacSHA256")) service("KeyGenerator", algorithm) { Generator(algorithm) }
            service("KeyPairGenerator", "EC") { PairGenerator() }
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            putService(object : Service(this, type, algorithm, create.javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = create()
            })
    }

    private class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), algorithm).also { key -> alias?.let { keys[it] = key } }
    }

    private class PairGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }
            .generateKeyPair().also { pair -> alias?.let { keys[it] = pair.private; publicKeys[it] = pair.public } }
    }

    /** Holds only the public key, which is all callers read from getCertificate. */
    private class HostCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded() = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "HostCertificate($key)"
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); publicKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = publicKeys[alias]?.let(::HostCertificate)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date(0) else null
    }
}
