package com.xd.sdk.push.global.delegate

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.xd.sdk.common.XDGCommon
import com.xd.sdk.common.data.model.DeviceConfig
import com.xd.sdk.common.data.model.DevicePreferencesConfig
import com.xd.sdk.common.data.model.PUSH_TYPE_FIREBASE
import com.xd.sdk.common.net.CommonApiManager
import com.xd.sdk.common.net.NetworkError
import com.xd.sdk.common.net.NetworkObserver
import com.xd.sdk.common.utils.EnvHelper
import com.xd.sdk.common.utils.GsonUtils
import com.xd.sdk.common.utils.XDLogger
import com.xd.sdk.common.utils.safeOnError
import com.xd.sdk.common.utils.safeOnSuccess
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL

/**
 * Implementation of a FirebaseMessagingService
 */
class XDFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Starts from the current time for this service instance, so notifications posted by it or by
     * earlier instances get distinct ids and do not replace each other.
     */
    private var notificationId = System.currentTimeMillis().toInt()

    companion object {
        // AppsFlyer uninstall tracking data key.
        private const val AF_UNINSTALL_TRACKING = "af-uinstall-tracking"

        // read from Android Manifest meta-data with this key
        private const val DEFAULT_FIREBASE_NOTIFICATION_ICON_KEY =
            "com.google.firebase.messaging.default_notification_icon"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        handleMessage(message)
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        XDLogger.i("Firebase Messaging Service onDeletedMessages call")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // notify AppsFlyerSDK that the new token has been refreshed
        try {
            // Catches everything, so an AppsFlyer failure cannot stop the device preference update
            // below.
            AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        } catch (ignore: Throwable) {
        }

        // update device preferences.
        updateDevicePreferencesOnNewToken(token)

        // The raw token is logged only when debug logging is on.
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("Firebase Messaging Service onNewToken call: $token")
        }
    }

    /**
     * Handle message received by Firebase
     *
     * @param remoteMessage
     */
    private fun handleMessage(remoteMessage: RemoteMessage) {
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("remoteMessage From: ${remoteMessage.from}, message ID: ${remoteMessage.messageId}")
        }
        // A data message carrying the AppsFlyer uninstall key, the same string as
        // AF_UNINSTALL_TRACKING, is dropped without showing anything.
        if (remoteMessage.data.isNotEmpty()) {
            XDLogger.i("remoteMessage data: ${remoteMessage.data}")

            //if contains AF uninstall data, do nothing.
            if (remoteMessage.data.containsKey("af-uinstall-tracking")) {
                //AF Uninstall info.
                return
            }
        } else {
            XDLogger.i("remoteMessage data is empty.")
        }

        // Only messages with a notification payload are displayed; data-only messages are just
        // logged.
        remoteMessage.notification?.let { notification ->
            XDLogger.i("Notification Message Title: ${notification.title} - Body: ${notification.body} - ImageUrl: ${notification.imageUrl.toString()}")

            // When there is an image URL, the notification is posted on the main thread after the
            // download. If the download fails, it is still posted without the image.
            val loadLargeIconObservable = notification.imageUrl?.toString()?.let { imageUrl ->
                loadLargeIcon(imageUrl).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bitmap ->
                        sendNotification(
                            notification,
                            remoteMessage.data,
                            bitmap
                        )
                    }, { _ ->
                        sendNotification(notification, remoteMessage.data, null)
                    })
            }

            // A null result means there was no image URL, so the notification is posted right
            // away.
            if (loadLargeIconObservable == null) {
                sendNotification(notification, remoteMessage.data, null)
            }
        }
    }

    /**
     * Build an Android Notification and display it.
     *
     * @param notification
     * @param dataMap
     * @param largeIcon
     */
    private fun sendNotification(
        notification: RemoteMessage.Notification,
        dataMap: Map<String, String>,
        largeIcon: Bitmap?
    ) {
        // Each call consumes a new id. When the payload omits them, visibility falls back to
        // VISIBILITY_SECRET and priority to PRIORITY_DEFAULT. On Android 8 and later, the
        // "xd_general_notifications" channel must already exist or the notification is not shown.
        XDLogger.i("generateNotification: ${notification.title} - ${notification.body} - ${notification.icon} - ${notification.imageUrl.toString()} - ${notification.clickAction}")

        // prepare pending intent
        val notifyId = notificationId++
        val actionPendingIntent = generateContentIntent(notification, dataMap, notifyId)

        // prepare builder
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(
                this,
                "xd_general_notifications"
            )
                .setSmallIcon(getIconResource(notification.icon)).setContentTitle(notification.title)
                .setContentText(notification.body).setAutoCancel(true)
                .setContentIntent(actionPendingIntent)
                .setVisibility(notification.visibility ?: NotificationCompat.VISIBILITY_SECRET)
                .setPriority(
                    notification.notificationPriority ?: NotificationCompat.PRIORITY_DEFAULT
                )

        // A color string that parseColor rejects is ignored, so the builder keeps its default
        // color.
        notification.color?.let { colorStr ->
            if (colorStr.isNotEmpty()) {
                try {
                    val colorInt = Color.parseColor(colorStr)
                    builder.setColor(colorInt)
                } catch (ignore: Throwable) {
                }
            }
        }

        // The same bitmap serves as the large icon and as the expanded picture.
        largeIcon?.let {
            builder.setLargeIcon(largeIcon)
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(largeIcon))
        }

        val notifyManager = NotificationManagerCompat.from(this)
        // If the user has turned notifications off, nothing is posted, though the id was already
        // consumed.
        if (notifyManager.areNotificationsEnabled()) {
            notifyManager.notify(notifyId, builder.build())
        }
    }

    /**
     * Generate a PendingIntent which will be fired when the notification item is tapped.
     *
     * @param notification
     * @param dataMap
     * @param notifyId
     * @return
     */
    private fun generateContentIntent(
        notification: RemoteMessage.Notification,
        dataMap: Map<String, String>,
        notifyId: Int
    ): PendingIntent {
        // The data map travels as a single JSON string under "extrasMap". The package makes the
        // intent reach this app's XDNotificationOpenService, which handles the action.
        val intent = Intent()
        intent.action = "com.xd.sdk.push.global.action.ACTION_NOTIFICATION_OPEN"
        intent.setPackage(packageName)
        intent.putExtra("title", notification.title)
        intent.putExtra("summary", notification.body)
        intent.putExtra("extrasMap", GsonUtils.obj2Json((dataMap)))
        intent.putExtra("notificationId", notifyId)
        return PendingIntent.getService(
            this,
            notifyId,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Get icon res id.
     * If there is no resource id can be found, Application icon will be returned.
     *
     * @param icon icon drawable name in string
     * @return icon resource int id
     */
    private fun getIconResource(icon: String?): Int {
        // With an icon name, it is looked up as a drawable in this package. Without one, the
        // manifest meta-data default icon is read. A -1 result or an exception falls back to the
        // application icon.
        var idRes = -1
        try {
            idRes = if (!icon.isNullOrEmpty()) {
                resources.getIdentifier(icon, "drawable", packageName)
            } else {
                packageManager
                    ?.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    ?.metaData
                    ?.getInt(DEFAULT_FIREBASE_NOTIFICATION_ICON_KEY, -1) ?: -1
            }
        } catch (e: Throwable) {
            XDLogger.w("getIconResource error: ${e.message}")
        }

        if (idRes == -1) {
            idRes = applicationInfo.icon
        }

        return idRes
    }

    /**
     * Load the image at the url as a Bitmap, or emit an error if it fails
     *
     * @param imageUrl
     * @return
     */
    private fun loadLargeIcon(imageUrl: String): Single<Bitmap> {
        // Blocking network read; the caller subscribes on the io scheduler so it stays off the
        // main thread.
        return Single.create<Bitmap> { emitter ->
            try {
                val connection = URL(imageUrl).openConnection()
                try {
                    emitter.safeOnSuccess(connection.getInputStream().use { BitmapFactory.decodeStream(it) })
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }
            } catch (e: Throwable) {
                XDLogger.w("loadLargeIcon error: ${e.message}")
                emitter.safeOnError(e)
            }
        }
    }

    /**
     * Update push token
     *
     * @param token
     */
    private fun updateDevicePreferencesOnNewToken(token: String) {
        // Before the SDK is initialized the new token is not sent, and nothing here retries it
        // later.
        if (!XDGCommon.isInitialized()) {
            XDLogger.w("updateDevicePreferencesOnNewToken failed: SDK not initialized.")
            return
        }

        // Registers the token with push type "FIREBASE"; success and failure are only logged.
        CommonApiManager.updateDevicePreferences(
            DevicePreferencesConfig(
                deviceConfig = DeviceConfig(
                    pushType = PUSH_TYPE_FIREBASE,
                    pushId = token
                )
            )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<Unit>() {
                override fun onRequestSuccess(data: Unit) {
                    XDLogger.i("updateDevicePreferencesOnNewToken success")
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    XDLogger.i("updateDevicePreferencesOnNewToken failure: ${networkError.message}")
                }
            })
    }
}
