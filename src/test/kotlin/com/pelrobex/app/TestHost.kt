// Test-side host behaviour that Robolectric lacks, never app code: an online non-VPN network, the proxy-core
// stand-in placed in nativeLibraryDir as Android's installer would, a Network whose sockets and lookups use the
// JVM's, and a VpnService.Builder that takes string addresses (libcore's parseNumericAddress is missing on
// the JVM) and returns a tun descriptor (a temp file) from establish().
package com.pelrobex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import javax.net.SocketFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

object TestHost {
    /** Gives the active network Wi-Fi transport with INTERNET and NOT_VPN. */
    fun online(context: Context) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Copies stubs/libtata_anytls/libtata_anytls.so into nativeLibraryDir and makes it executable. */
    fun installProxyCore(context: Context) {
        val info = context.applicationInfo
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(context.dataDir, "lib").path
        val target = File(info.nativeLibraryDir, "libtata_anytls.so")
        target.parentFile!!.mkdirs()
        File("stubs/libtata_anytls/libtata_anytls.so").copyTo(target, overwrite = true)
        check(target.setExecutable(true))
    }
}

@Implements(Network::class)
class ShadowHostNetwork : ShadowNetwork() {
    @Implementation
    public override fun getSocketFactory(): SocketFactory = SocketFactory.getDefault()

    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE,
    ).also { established += it }

    companion object {
        /** Every descriptor handed out, so tests can see that a teardown closed it. */
        val established = mutableListOf<ParcelFileDescriptor>()
    }
}
