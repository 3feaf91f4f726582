/*
 * Puts a service in the foreground with the system-exempted service type and the fixed
 * notification id 9301, which the service tests check.
 */
package com.ty.flutter_singbox

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

object ForegroundCompat {
    fun startForeground(service: Service, notification: Notification) =
        service.startForeground(9301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
}
