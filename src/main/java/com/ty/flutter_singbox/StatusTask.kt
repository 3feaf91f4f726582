/*
 * Publishes the latest client status as a CONNECTED event, for example
 * {"memory":1024,"threads":5}. It does so only when a status has arrived and the given service is
 * the very instance currently registered as running; otherwise it sends nothing.
 */
package com.ty.flutter_singbox

class StatusTask(private val service: SingboxVpnService) : Runnable {
    override fun run() {
        val status = CommandClientHandler.latest
        if (status == null || SingboxVpnService.runningService.get() !== service) return
        StatusEvents.send("CONNECTED", """{"memory":${status.memory},"threads":${status.threads}}""")
    }
}
