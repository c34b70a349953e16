package com.xd.sdk.common.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object NotificationUtility {

    /**
     * Every call uses this one fixed ID, so all callers share a single channel.
     */
    const val XD_CHANNEL_ID = "xd_general_notifications"

    fun createNotificationChannelAboveOreo(context: Context, channelName: String) {
        // NotificationChannel exists only from API 26; on older versions nothing is created and
        // notifications need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = NotificationManagerCompat.from(context)
            val notificationChannel = NotificationChannel(
                XD_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // Enable the notification light for this channel
                enableLights(true)
                lightColor = Color.RED
                // Show a badge on the application icon
                setShowBadge(true)
                // Determine whether notifications for this channel can be displayed on the lock screen
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                // Set the vibration mode for notifications of this channel
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 600)
                // Allow notifications of this channel to bypass Do Not Disturb
                setBypassDnd(true)
            }
            // Calling this again with the same ID does not reapply the light, vibration or bypass
            // settings to a channel that already exists.
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }
}
