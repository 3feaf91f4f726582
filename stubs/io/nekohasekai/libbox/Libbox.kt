// Stand-in for libbox, the native proxy engine no registry serves: it opens the tun inbounds, logs
// and sends measured status; it proxies nothing.
package io.nekohasekai.libbox

import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    /**
     * Does nothing in this stub, unlike libbox, whose setup applies the given base, working and
     * temp paths.
     */
    fun setup(options: SetupOptions) {}
    fun setMemoryLimit(enabled: Boolean) {}
}

class SetupOptions(var basePath: String = "", var workingPath: String = "", var tempPath: String = "", var fixAndroidStack: Boolean = false)

class OverrideOptions {
    internal val excluded = mutableListOf<String>()
    fun setExcludePackage(packages: StringIterator) {
        while (packages.hasNext()) excluded += packages.next()
    }
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

class TunOptions(val address: List<String>, val mtu: Int, val excludePackage: List<String>)

interface PlatformInterface { fun openTun(options: TunOptions): Int }

interface CommandServerHandler

@Volatile internal var runningServer: CommandServer? = null

class CommandServer(handler: CommandServerHandler, private val platform: PlatformInterface) {
    private var log: File? = null

    fun start() { runningServer = this }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        val root = JSONObject(config)
        log = root.optJSONObject("log")?.let { File(it.getString("output")) }
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        for (i in 0 until inbounds.length()) {
            val tun = inbounds.getJSONObject(i).takeIf { it.optString("type") == "tun" } ?: continue
            val address = tun.optJSONArray("address") ?: JSONArray()
            val fd = platform.openTun(TunOptions(List(address.length(), address::getString), tun.optInt("mtu", 9000), options.excluded))
            log("tun opened: fd $fd, excluded ${options.excluded}")
        }
        log("service started")
    }

    /**
     * Empty here, unlike libbox, where it stops the running service.
     */
    fun closeService() {}

    fun close() {
        if (runningServer === this) runningServer = null
    }

    private fun log(line: String) = log?.appendText("INFO $line\n")
}

class StatusMessage(val memory: Long, val threads: Int)

interface CommandClientHandler { fun writeStatus(message: StatusMessage) }

class CommandClientOptions {
    var statusInterval = 0L
    internal val commands = mutableSetOf<Int>()
    fun addCommand(command: Int) { commands += command }
}

class CommandClient(private val handler: CommandClientHandler, private val options: CommandClientOptions) {
    @Volatile private var disconnected = false

    fun connect() {
        val server = runningServer ?: throw IllegalStateException("no command server running")
        while (!disconnected && runningServer === server && 1 in options.commands) {
            val runtime = Runtime.getRuntime()
            handler.writeStatus(StatusMessage(runtime.totalMemory() - runtime.freeMemory(), Thread.activeCount()))
            TimeUnit.NANOSECONDS.sleep(options.statusInterval)
        }
    }

    fun disconnect() { disconnected = true }
}
