/*
 * Starts the service under Robolectric with the config file named by the "config" system property
 * and the comma-separated packages in "exclude", then prints every event. It runs the service for
 * about seven seconds, stops and destroys it, and finally prints the log file and the packages the
 * shadow builder recorded.
 */
package com.ty.flutter_singbox

import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The start of the README; not a test. */
@RunWith(RobolectricTestRunner::class)
class StartVpn {
    @Test
    fun run() {
        StatusEvents.listener = { status, message -> println("event: $status ${message ?: ""}") }
        // Fails when the config property is unset, because File then gets a null path.
        val intent = Intent().putExtra("config", File(System.getProperty("config")).readText())
            .putExtra("disallowed_applications", System.getProperty("exclude")?.split(",")?.toTypedArray())
        val controller = Robolectric.buildService(SingboxVpnService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        // Seventy rounds of idling plus 100 ms sleeps, about seven seconds in all, let main-looper
        // events and background ticks come through.
        repeat(70) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        service.onStartCommand(Intent("com.ty.flutter_singbox.ACTION_STOP"), 0, 2)
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // A missing log file prints as an empty string.
        println("log:\n${File(service.filesDir, "singbox.log").takeIf { it.exists() }?.readText() ?: ""}excluded: ${ShadowVpnBuilder.excluded}")
    }
}
