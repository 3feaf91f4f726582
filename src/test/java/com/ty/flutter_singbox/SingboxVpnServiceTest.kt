/*
 * Robolectric tests that drive SingboxVpnService through start intents carrying a JSON config and
 * excluded packages. They check the status events, the foreground notification, the tun
 * descriptor, the log file, binding and stopping. Events reach the listener through a main-looper
 * post, so each test idles the main looper before it inspects them.
 */
package com.ty.flutter_singbox

import android.app.*
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SingboxVpnServiceTest {
    private val events = mutableListOf<String>()
    private val tun = """{"inbounds":[{"type":"tun","address":["10.0.0.1/30"]}]}"""

    init {
        // Only events delivered on the main looper are recorded, so the list also proves that
        // StatusEvents switches to the main thread.
        StatusEvents.listener = { status, message -> if (Looper.myLooper() == Looper.getMainLooper()) events += "$status $message" }
    }

    /**
     * Creates the service without starting it; the intent may be null.
     */
    private fun build(intent: Intent? = null) = Robolectric.buildService(SingboxVpnService::class.java, intent).create()

    /**
     * Starts with startId 1, passing the excluded packages as a String array under
     * "disallowed_applications".
     */
    private fun start(config: String, vararg excluded: String) =
        build(Intent().putExtra("config", config).putExtra("disallowed_applications", excluded)).startCommand(0, 1)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startRunsTheEngineInForegroundAndStopClosesIt() {
        val controller = start(tun, "a.b", "c.d")
        val service = controller.get()
        idle()
        // Exactly one event, CONNECTED with no message, arrives after the start.
        assertEquals(listOf("CONNECTED null"), events)
        assertEquals(9301, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("VPN 已连接", "${notification.extras[Notification.EXTRA_TITLE]}")
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("a.b", "c.d"), ShadowVpnBuilder.excluded)
        // This passes only if the engine's log output points at filesDir/singbox.log, because this
        // config names no log file of its own.
        assertTrue(File(service.filesDir, "singbox.log").readText().contains("tun opened"))
        // A config that already names an output keeps that path.
        assertTrue(service.injectLogOutput("""{"log":{"output":"own.log"}}""").contains("own.log\""))
        val tun = service.tunHandler!!.descriptor!!.fileDescriptor
        // A second start command, with startId 2, must close the descriptor of the first tun.
        controller.startCommand(0, 2)
        assertFalse(tun.valid())
        // An ACTION_STOP followed by destroy must end with stopSelf and a final DISCONNECTED
        // event.
        service.onStartCommand(Intent("com.ty.flutter_singbox.ACTION_STOP"), 0, 2)
        controller.destroy()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("DISCONNECTED null", events.last())
    }

    @Test
    fun unparsableConfigFailsTheStartAndRevokeClosesAndStops() {
        val failed = start("not json").get()
        idle()
        // Text that is not JSON comes back from injectLogOutput unchanged.
        assertEquals("not json", failed.injectLogOutput("not json"))
        // The failed start yields a single event, and its status is ERROR.
        assertTrue(events.single().startsWith("ERROR "))
        assertTrue(shadowOf(failed).isStoppedBySelf)
        val revoked = start(tun).get()
        // Revoking the VPN must drop the command server and stop the service.
        revoked.onRevoke()
        assertNull(revoked.commandServer)
        assertTrue(shadowOf(revoked).isStoppedBySelf)
    }

    @Test
    fun withoutConfigItStopsAndBindsOnlyTheVpnWithItsChannel() {
        // Without a config extra, the service stops itself before entering the foreground.
        val service = build(Intent()).startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
        // onBind returns a binder only for VpnService.SERVICE_INTERFACE.
        assertNotNull(service.onBind(Intent(VpnService.SERVICE_INTERFACE)))
        assertNull(service.onBind(Intent("other")))
        val manager = service.getSystemService(NotificationManager::class.java)!!
        // The channel exists with low importance even though this start never showed a
        // notification.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("singbox_vpn").importance)
    }

    @Test
    fun statusTicksAndDisconnectedComeOnlyFromTheRegisteredInstance() {
        // Created but never started, so it is never the registered instance.
        val older = build()
        val newer = start(tun)
        // Gives background status polling time to deliver at least one status tick.
        Thread.sleep(2000)
        idle()
        // events[0] is the start's "CONNECTED null"; events[1] must be a status tick carrying the
        // memory JSON.
        assertTrue(events[1].startsWith("CONNECTED {\"memory\":"))
        events.clear()
        // A StatusTask for the unregistered instance must post nothing.
        StatusTask(older.get()).run()
        // Destroying the never-registered instance must not send DISCONNECTED, so the only one
        // comes from newer.
        older.destroy()
        newer.destroy()
        idle()
        assertEquals(listOf("DISCONNECTED null"), events)
    }
}
