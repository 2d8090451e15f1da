package com.evranix.quran_evranix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

/**
 * خدمة أمامية تشغّل الأذان عند وقت الصلاة، بالصوت المضمّن أو بملف الإمام المسجّل، مع إشعار فيه
 * زر الإيقاف. Whatever can't be played falls back to NativeAlarms.fallback.
 */
class AdhanService : Service() {
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notice(title: String, sound: String, alarm: Boolean, image: String, body: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The player makes the sound, so the channel itself stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(NativeAlarms.playbackChannel) == null) {
            nm.createNotificationChannel(NotificationChannel(
                NativeAlarms.playbackChannel, "تشغيل الأذان", NotificationManager.IMPORTANCE_LOW))
        }
        val open = PendingIntent.getActivity(
            this, 9401, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 9408, Intent(this, AdhanService::class.java).setAction("stop"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(this, NativeAlarms.playbackChannel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (title.isEmpty()) "حان وقت الصلاة" else title)
            .setContentText(NativeAlarms.label(sound))
            .setContentIntent(open)
            .setOngoing(true)
            // An alarm-class adhan is the one that was let through silent mode and DND.
            .setCategory(if (alarm) NotificationCompat.CATEGORY_ALARM
                else NotificationCompat.CATEGORY_REMINDER)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف", stop)
            .setDeleteIntent(stop)
        NativeAlarms.cardFor(this, image, body)?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
        }
        return builder.build()
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        if (i?.action != "play") {
            stopSelf(); return START_NOT_STICKY
        }
        val title = i.getStringExtra("title") ?: ""
        val sound = i.getStringExtra("sound") ?: ""
        val file = i.getStringExtra("file") ?: ""
        val alarm = i.getBooleanExtra("alarm", false)
        try {
            startForeground(ID, notice(title, sound, alarm,
                i.getStringExtra("image") ?: "", i.getStringExtra("body") ?: ""))
        } catch (e: Exception) {
            NativeAlarms.fallback(this, title, "تعذّر بدء الخدمة (${e.javaClass.simpleName})", sound)
            stopSelf(); return START_NOT_STICKY
        }
        // A new adhan replaces the one playing.
        player?.release()
        player = null
        try {
            player = MediaPlayer().apply {
                // Routed on the alarm stream, as the adhan channels are.
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                setWakeMode(this@AdhanService, PowerManager.PARTIAL_WAKE_LOCK)
                if (file.isNotEmpty()) {
                    val f = NativeAlarms.safeFile(this@AdhanService, file)
                        ?: throw Exception("الملف المخصص مرفوض")
                    setDataSource(f.path)
                } else {
                    val id = resources.getIdentifier(sound, "raw", packageName)
                    if (id == 0) throw Exception("الصوت غير موجود")
                    resources.openRawResourceFd(id).use {
                        setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                }
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stopSelf() }
                setOnErrorListener { _, what, _ ->
                    NativeAlarms.fallback(this@AdhanService, title, "خطأ المشغّل $what", sound)
                    stopSelf(); true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            NativeAlarms.fallback(this, title, e.message ?: e.javaClass.simpleName, sound)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        player = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val ID = 9407
    }
}
