/*
 * Creates daemon threads, so they never keep the JVM alive; every thread from one factory gets the
 * same name, singbox-worker-<id>.
 */
package com.ty.flutter_singbox

import java.util.concurrent.ThreadFactory

class NamedThreadFactory(val id: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, "singbox-worker-$id").apply { isDaemon = true }
}
