// Test-side host behaviour, never app code: the JVM's ProxySelector sends the update mirror hosts to a local
// CONNECT proxy that ends TLS with a keytool-made certificate the JVM trust store is set to trust, and passes
// the plain request on to the control-plane stand-in. close() restores the selector and the trust store.
package com.pelrobex.app

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Construction blocks until keytool finishes and the accept loop has started, so the proxy is
 * ready when the constructor returns.
 */
class MirrorHost(standInUrl: String) : AutoCloseable {
    /** The head of every request that reached a mirror. */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Only its host and port are used; every tunnelled request is sent there as plain bytes.
     */
    private val standIn = URI(standInUrl)
    /**
     * Port 0 picks a free port, with a backlog of 50, bound to loopback so only this machine can
     * connect.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Read before setDefault replaces it, so close() can put it back.
     */
    private val previous = ProxySelector.getDefault()
    /**
     * A fresh temp directory for each instance means keytool never finds an existing store with
     * the same alias.
     */
    private val store = File(Files.createTempDirectory("mirror").toFile(), "mirror.p12")

    init {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // check fails construction if keytool exits non-zero; the SAN names both mirror hosts so
        // one certificate serves either, valid for two days.
        check(ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASS,
            "-alias", "mirror", "-keyalg", "EC", "-validity", "2", "-dname", "CN=www.mirror-one.example",
            "-ext", "SAN=dns:www.mirror-one.example,dns:www.mirror-two.example").start().waitFor() == 0)
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        // Server-side context built from the generated key pair; the nulls take the default trust
        // managers and random source.
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }.keyManagers, null, null)
        }
        // The generated store doubles as the JVM trust store so clients accept the self-made
        // certificate; the JVM reads these properties when its default SSL context is first built.
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        ProxySelector.setDefault(object : ProxySelector() {
            // Only the two mirror hosts go through the local proxy; every other URI connects
            // directly.
            override fun select(uri: URI) = listOf(if (uri.host in MIRRORS) Proxy(Proxy.Type.HTTP, server.localSocketAddress) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, address: SocketAddress, error: java.io.IOException) = Unit
        })
        // The loop ends when accept throws, which happens once close() closes the server socket.
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // One thread per client; errors are swallowed and the socket is closed either way.
                thread(isDaemon = true) { runCatching { serve(client, tls) }; client.close() }
            }
        }
    }

    private fun serve(client: Socket, tls: SSLContext) {
        check(head(client.getInputStream()).startsWith("CONNECT "))
        // After this reply the client starts its TLS handshake on the same socket.
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        // Wraps the accepted socket in server mode; autoClose true closes the raw socket along
        // with the TLS one.
        val secure = tls.socketFactory.createSocket(client, null, client.port, true) as SSLSocket
        secure.useClientMode = false
        Socket(standIn.host, standIn.port).use { upstream ->
            val request = head(secure.inputStream).also { requests += it }
            upstream.getOutputStream().write(request.toByteArray())
            thread(isDaemon = true) { runCatching { secure.inputStream.copyTo(upstream.getOutputStream()) }; upstream.close() }
            upstream.getInputStream().copyTo(secure.outputStream)
        }
    }

    private fun head(input: InputStream): String {
        val text = StringBuilder()
        // Reads one byte at a time as one char each until a blank line ends the head; end of
        // stream before that throws.
        while (!text.endsWith("\r\n\r\n")) text.append(input.read().takeIf { it >= 0 }?.toChar() ?: error("closed"))
        return text.toString()
    }

    override fun close() {
        server.close()
        ProxySelector.setDefault(previous)
        listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
    }

    private companion object {
        const val PASS = "changeit"
        val MIRRORS = setOf("www.mirror-one.example", "www.mirror-two.example")
    }
}
