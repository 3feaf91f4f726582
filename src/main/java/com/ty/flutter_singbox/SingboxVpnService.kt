/*
 * Runs a sing-box tunnel inside an Android VpnService, driven by start intents that carry either a
 * JSON config or a stop action. On start, onStartCommand shows a foreground notification, tears
 * down any previous session with closeAll, and sets up libbox once per process. It then starts a
 * CommandServer backed by a TunHandler, loads the config with a log path injected, and begins a
 * command client and a periodic status task. closeAll releases the scheduler, client, server and
 * tun descriptor, and runs on stop, revoke, destroy and startup failure.
 */
package com.ty.flutter_singbox

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import io.flutter.view.c_2
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class SingboxVpnService : VpnService() {
    @JvmField
    var commandServer: CommandServer? = null

    @JvmField
    var commandClient: CommandClient? = null

    @JvmField
    var tunHandler: TunHandler? = null

    @JvmField
    var statusScheduler: ScheduledExecutorService? = null

    /**
     * Guarded by the companion flag, so once it is set, later calls on any instance skip setup;
     * base and working paths both use the private files directory.
     */
    fun setupLibbox() {
        if (libboxReady) return

        val options = SetupOptions().apply {
            basePath = filesDir.absolutePath
            workingPath = filesDir.absolutePath
            tempPath = cacheDir.absolutePath
            fixAndroidStack = true
        }

        Libbox.setup(options)
        Libbox.setMemoryLimit(false)
        libboxReady = true
    }

    /**
     * Adds a log file path only when log.output is missing or empty. For example, {"log":{}} gains
     * an output pointing at singbox.log in the files directory, while an existing path is kept. A
     * parse failure returns the input unchanged.
     */
    fun injectLogOutput(config: String): String {
        return try {
            val root = JSONObject(config)
            val log = root.optJSONObject("log") ?: JSONObject().also { root.put("log", it) }
            val output = log.optString("output", "")
            if (output.isEmpty()) {
                log.put("output", File(filesDir, "singbox.log").absolutePath)
            }
            root.toString()
        } catch (_: Throwable) {
            config
        }
    }

    fun startCommandClient() {
        val handler = CommandClientHandler()
        val options = CommandClientOptions().apply {
            // Status interval is given in nanoseconds, so one second is 1,000,000,000.
            statusInterval = TimeUnit.SECONDS.toNanos(1)
            addCommand(1)
        }
        commandClient = CommandClient(handler, options)

        // The daemon flag keeps this thread from holding the process alive.
        ClientThread(CommandClientTask(commandClient!!)).apply {
            isDaemon = true
            name = "singbox-command-client"
            start()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Only the system VPN bind action receives the VpnService binder; any other bind gets
        // null.
        return if (intent?.action == SERVICE_INTERFACE) {
            super.onBind(intent)
        } else {
            null
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Records this instance as the live one; onDestroy clears the slot only if it still holds
        // this instance.
        runningService.set(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26, and the channel is created only when the lookup
            // finds none.
            if (NotificationChannels.getChannel(notificationManager) == null) {
                c_2.k()
                notificationManager.createNotificationChannel(NotificationChannels.createChannel())
            }
        }
    }

    /**
     * Each resource is closed in its own try block, so one failure is reported without skipping
     * the rest. A repeat call finds the fields already null.
     */
    fun closeAll() {
        statusScheduler?.let {
            try {
                it.shutdownNow()
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
        }
        statusScheduler = null

        commandClient?.let { client ->
            commandClient = null
            try {
                client.disconnect()
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
        }

        commandServer?.let { server ->
            commandServer = null
            // closeService stops the running sing-box service before close releases the server
            // itself.
            try {
                server.closeService()
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
            try {
                server.close()
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
        }

        // Only the tun descriptor is closed here, and only if the handler has one; the handler
        // reference is dropped either way.
        tunHandler?.descriptor?.let {
            try {
                it.close()
            } catch (e: Throwable) {
                ErrorReporter.report(e)
            }
        }
        tunHandler = null
    }

    override fun onDestroy() {
        closeAll()
        // compareAndSet keeps an older instance from clearing, or announcing a disconnect for, a
        // newer running service.
        if (runningService.compareAndSet(this, null)) {
            StatusEvents.send("DISCONNECTED", null)
        }
        super.onDestroy()
    }

    /**
     * Called when VPN permission is revoked; everything is torn down before the service stops.
     */
    override fun onRevoke() {
        closeAll()
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.ty.flutter_singbox.ACTION_STOP") {
            closeAll()
            stopSelf()
            return Service.START_NOT_STICKY
        }

        val config = intent?.getStringExtra("config")
        // A missing or blank config stops the service before it ever enters the foreground.
        if (config.isNullOrBlank()) {
            stopSelf()
            return Service.START_NOT_STICKY
        }

        val notification = NotificationBuilder(this, "singbox_vpn")
            .apply {
                contentTitle = NotificationBuilder.sanitize("VPN 已连接")
                contentText = NotificationBuilder.sanitize("sing-box")
                this.notification.icon = android.R.drawable.ic_lock_lock
                setFlag(Notification.FLAG_ONGOING_EVENT, true)
                priority = Notification.PRIORITY_LOW
                category = Notification.CATEGORY_SERVICE
            }
            .build()

        // From API 34 the foreground start goes through ForegroundCompat; older versions call
        // startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startForeground(this, notification)
        } else {
            startForeground(9301, notification)
        }

        return try {
            // Clears any previous session first, so a new config always starts with a fresh
            // server, client and tun.
            closeAll()
            setupLibbox()
            val handler = TunHandler(this)
            tunHandler = handler

            val server = CommandServer(PlatformHandler(), handler)
            commandServer = server
            server.start()
            val options = OverrideOptions()
            val excluded = intent?.getStringArrayExtra("disallowed_applications")
            // OverrideOptions keeps its defaults unless at least one package is listed.
            if (excluded != null && excluded.isNotEmpty()) {
                options.setExcludePackage(ExcludedPackages(excluded.toList()))
            }
            server.startOrReloadService(injectLogOutput(config), options)

            // CONNECTED is sent only after startOrReloadService returns without throwing; the
            // client and status task start after that.
            StatusEvents.send("CONNECTED", null)
            startCommandClient()
            statusScheduler = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(1))
            // The first status run comes after 1 second, then 5 seconds after each run finishes.
            statusScheduler?.scheduleWithFixedDelay(StatusTask(this), 1, 5, TimeUnit.SECONDS)
            Service.START_STICKY
        } catch (e: Throwable) {
            // When the exception has no message, its class's simple name is reported instead.
            StatusEvents.send("ERROR", e.message ?: e::class.java.simpleName)
            closeAll()
            stopSelf()
            Service.START_STICKY
        }
    }

    companion object {
        /**
         * Volatile makes a completed setup visible to other threads that check this flag.
         */
        @JvmField
        @Volatile
        var libboxReady = false

        @JvmField
        val runningService = AtomicReference<SingboxVpnService?>(null)
    }
}
