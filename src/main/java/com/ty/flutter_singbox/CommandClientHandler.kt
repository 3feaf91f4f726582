/*
 * Receives status messages from the libbox command client and keeps only the newest one in a
 * shared static slot, which StatusTask reads.
 */
package com.ty.flutter_singbox

import io.nekohasekai.libbox.StatusMessage

class CommandClientHandler : io.nekohasekai.libbox.CommandClientHandler {
    override fun writeStatus(message: StatusMessage) {
        latest = message
    }

    companion object {
        /**
         * This is volatile because writeStatus runs on the client's connect thread while
         * StatusTask reads the value from another thread.
         */
        @Volatile
        var latest: StatusMessage? = null
    }
}
