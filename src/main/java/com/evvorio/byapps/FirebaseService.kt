/*
 * Turns incoming push messages into notifications that open RedirectActivity when tapped, and
 * records the messaging token. For a data payload, the title, body, image address and redirect URL
 * are read and the image is downloaded. The notification's PendingIntent carries the redirect URL
 * and, if the app was in front, an isForeground flag. The token from onNewToken goes under
 * "fcm_token" in prefs, where MainActivity reads it for its app check request.
 */
package com.evvorio.byapps

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import com.evvorio.byapps.SharedPreference.Companion.prefs

class FirebaseService : FirebaseMessagingService() {

    /**
     * Overwrites any earlier token, so later requests send the most recent one received.
     */
    override fun onNewToken(token: String) {
        Log.d("fcm", "Refreshed token")
        prefs.setString("fcm_token", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("fcm", "From: ${remoteMessage.from}")

        // 메시지에 데이터 페이로드가 포함되어 있는 경우
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("fcm", "data is not empty Message redirect url : ${remoteMessage.data["redirect_url"]}")

            val title = remoteMessage.data["title"] ?: ""
            val body = remoteMessage.data["body"] ?: ""
            val image = remoteMessage.data["image"] ?: ""
            val redirectUrl = remoteMessage.data["redirect_url"] ?: ""


            sendNotification(title, body, getBitmapFromURL(image), redirectUrl)
        }

        // 메세지에 알림 페이로드가 포함된 경우(알림 메세지를 수신함)
        remoteMessage.notification?.let {
            Log.d("fcm", "Message Notification Body: ${remoteMessage.notification}")
        }
    }

    /**
     * True when a process named after this package runs at foreground importance; a null process
     * list counts as background.
     */
    private fun isAppOnForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = context.packageName
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    private fun sendNotification(messageTitle: String, messageBody: String, bitmap: Bitmap?, redirectUrl: String?) {
        Log.d("func", "sendNotification func start")
        // RedirectActivity reads isForeground to choose between broadcasting to the open
        // MainActivity and starting a new one.
        val resultIntent = Intent(this, RedirectActivity::class.java).apply {
            putExtra("redirect_url", redirectUrl)

            if(isAppOnForeground(applicationContext)) {
                putExtra("isForeground", true)
            }
        }

      // Current time truncated to Int serves as request code, so each notification gets its own
      // PendingIntent with its own redirect URL.
      val resultPendingIntent =
            PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = "id"
        Log.d("channelId", "id")
        // 알림 (Notification) 빌더 만들기
        //Oreo 버전이상 channel 필요
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setLargeIcon(bitmap)
            .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // 중요도에 따라 소리, 진동, 화면 팝업 등을 지정할 수 있습니다.
            .setPriority(NotificationManagerCompat.IMPORTANCE_MAX)
            // 알림이 도착했을 때 잠깐 나타나는 글
            .setTicker(messageTitle)
            //notification 생성 시간 표시
            .setShowWhen(true)
            .setContentIntent(resultPendingIntent)
            .setVibrate(longArrayOf(1, 1000))
            .setGroup("ShopApp")

        // With no image the big picture style would show nothing, so it is replaced by a text
        // style.
        if(bitmap == null) {
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle())
        }
        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /* Oreo 버전 이상은 반드시 Channel 을 통해야 합니다.*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset the user's settings for
            // it, so this runs on every message.
            val channel =
                NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
        // A time-based id keeps each message as its own notification instead of replacing the
        // previous one.
        NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), notificationBuilder.build())

    }
}
