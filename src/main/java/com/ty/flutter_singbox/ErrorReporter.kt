/*
 * Logs any throwable at error level under the "singbox" tag, together with its stack trace.
 */
package com.ty.flutter_singbox

import android.util.Log

object ErrorReporter {
    fun report(e: Throwable) {
        Log.e("singbox", e.message, e)
    }
}
