/*
 * Looks up and builds the low-importance "singbox_vpn" channel titled "VPN". createChannel only
 * constructs the channel, so a caller must still register it with the manager.
 */
package com.ty.flutter_singbox

import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationChannels {
    fun getChannel(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel("singbox_vpn")

    fun createChannel() = NotificationChannel("singbox_vpn", "VPN", NotificationManager.IMPORTANCE_LOW)
}
