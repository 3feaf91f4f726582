/*
 * A Runnable that blocks inside the command client's connect call and reports anything it throws
 * instead of letting the thread die with it.
 */
package com.ty.flutter_singbox

import io.nekohasekai.libbox.CommandClient

class CommandClientTask(private val client: CommandClient) : Runnable {
    override fun run() = try {
        client.connect()
    } catch (e: Throwable) {
        ErrorReporter.report(e)
    }
}
