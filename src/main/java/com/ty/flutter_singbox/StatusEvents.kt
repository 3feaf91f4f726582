/*
 * Forwards status events to one listener, always on the main thread. The listener is read when the
 * posted task runs, not when send is called.
 */
package com.ty.flutter_singbox

import android.os.Handler
import android.os.Looper

object StatusEvents {
    var listener: ((status: String, message: String?) -> Unit)? = null

    fun send(status: String, message: String?) {
        Handler(Looper.getMainLooper()).post { listener?.invoke(status, message) }
    }
}
