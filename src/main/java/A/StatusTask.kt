package A

import R4.StatusEvents
import com.ty.flutter_singbox.SingboxVpnService
import w2.CommandClientHandler

class StatusTask(private val service: SingboxVpnService) : Runnable {
    override fun run() {
        val status = CommandClientHandler.latest
        if (status == null || SingboxVpnService.runningService.get() !== service) return
        StatusEvents.send("CONNECTED", """{"memory":${status.memory},"threads":${status.threads}}""")
    }
}
