// Test-side host behaviour that Robolectric lacks, never app code: an online non-VPN network, the proxy-core
// stand-in placed in nativeLibraryDir as Android's installer would, and a VpnService.Builder shadow that takes
// string addresses (libcore's parseNumericAddress is missing on the JVM) and returns a tun descriptor (a temp
// file) from establish(). Robolectric's own ShadowNetwork serves ControlPlaneClient: its socket factory works,
// and OkHttp looks up no name for the stand-in's 127.0.0.1 address.
package com.pelrobex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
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

    /** Copies stubs/libtata_anytls/libtata_anytls.so into nativeLibraryDir (under dataDir where unset) as executable. */
    fun installProxyCore(context: Context) {
        val info = context.applicationInfo
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(context.dataDir, "lib").path
        val target = File(info.nativeLibraryDir, "libtata_anytls.so")
        target.parentFile!!.mkdirs()
        File("stubs/libtata_anytls/libtata_anytls.so").copyTo(target, overwrite = true)
        check(target.setExecutable(true))
    }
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
    ).also { last = it }

    companion object {
        /** The descriptor handed out last, so tests can see that a teardown closed it. */
        @Volatile var last: ParcelFileDescriptor? = null
    }
}
