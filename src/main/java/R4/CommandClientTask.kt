package R4

import io.nekohasekai.libbox.CommandClient
import s3.ErrorReporter

class CommandClientTask(private val client: CommandClient) : Runnable {
    override fun run() = try {
        client.connect()
    } catch (e: Throwable) {
        ErrorReporter.report(e)
    }
}
