/*
 * Answers libbox's openTun callback on an Android VpnService. It builds a VPN interface from the
 * options, keeps the established descriptor and returns its raw fd to libbox.
 */
package com.ty.flutter_singbox

import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress

class TunHandler(private val service: VpnService) : PlatformInterface {
    /**
     * Null until openTun succeeds, and replaced on each later call.
     */
    var descriptor: ParcelFileDescriptor? = null

    override fun openTun(options: TunOptions): Int {
        val builder = service.Builder().setSession("sing-box").setMtu(options.mtu)
        for (address in options.address) {
            val ip = InetAddress.getByName(address.substringBefore('/'))
            builder.addAddress(ip, address.substringAfter('/').toInt())
                .addRoute(InetAddress.getByName(if (ip.address.size == 4) "0.0.0.0" else "::"), 0)
        }
        options.excludePackage.forEach { builder.addDisallowedApplication(it) }
        // A null from establish becomes an IllegalStateException, so libbox gets an error instead
        // of an fd.
        descriptor = builder.establish() ?: error("tun not established")
        return descriptor!!.fd
    }
}
