package com.sydatix.com.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.sydatix.com.R

class VideoGenerationKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )

        val openIntent = Intent(this, VideoGenerationActivity::class.java).apply {
            putExtra(VideoGenerationActivity.EXTRA_SCENE_FILE, intent?.getStringExtra(VideoGenerationActivity.EXTRA_SCENE_FILE))
            putExtra(VideoGenerationActivity.EXTRA_TITLE, intent?.getStringExtra(VideoGenerationActivity.EXTRA_TITLE))
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, pendingFlags)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.yjlogo)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.video_generating_in_background))
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val serviceType = if (Build.VERSION.SDK_INT >= 35) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            }
            startForeground(NOTIFICATION_ID, notification, serviceType)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "video_generation"
        private const val NOTIFICATION_ID = 7126
    }
}
