/*
 * Collects notification fields in mutable properties and assembles them into a platform
 * Notification on build. The bare Notification field only holds flags and the small icon; build
 * copies that icon and ORs those flags into the built notification.
 */
package com.ty.flutter_singbox

import android.app.Notification
import android.content.Context

class NotificationBuilder(private val context: Context, private val channelId: String) {
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = Notification.PRIORITY_DEFAULT
    var category: String? = null
    val notification = Notification()

    /**
     * Sets or clears only the bits in mask. For example, mask FLAG_ONGOING_EVENT with on false
     * leaves every other flag as it was.
     */
    fun setFlag(mask: Int, on: Boolean) {
        notification.flags = if (on) notification.flags or mask else notification.flags and mask.inv()
    }

    fun build(): Notification = Notification.Builder(context, channelId).setContentTitle(contentTitle)
        .setContentText(contentText).setSmallIcon(notification.icon).setPriority(priority).setCategory(category)
        .build().apply { flags = flags or notification.flags }

    companion object {
        /**
         * Keeps at most the first 5120 characters; null stays null.
         */
        fun sanitize(text: CharSequence?) = text?.take(5120)
    }
}
