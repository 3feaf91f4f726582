/*
 * A Robolectric shadow for VpnService.Builder. It records every disallowed package in a shared
 * list, and its establish returns a read-write descriptor on a fresh temporary file instead of a
 * real interface.
 */
package com.ty.flutter_singbox

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.*

/** The system's VPN, which Robolectric lacks. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder.also { excluded += packageName }

    @Implementation
    fun establish() = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        // Static, so it holds the packages from every builder in the process.
        val excluded = mutableListOf<String>()
    }
}
