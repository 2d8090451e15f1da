/*
 * Prepares two bundled audio tracks, keyed "morning" and "evening", and keeps one daily alarm per
 * key at a fixed hour. The alarm broadcast goes to DailyAudioReceiver, which starts
 * DailyAudioService, and fallback posts an alert notification with play and skip actions when that
 * start fails. Shared state lives in the "daily_audio" preferences: a per-key enabled flag that
 * defaults to true, plus skip and last-failure entries. schedule sets an alarm only when the key
 * is enabled and file yields an existing file.
 */
package com.evranix.quran_evranix

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Calendar

object DailyAudio {
    const val channel = "daily_audio_playback_v1"
    const val alertChannel = "daily_audio_alert_v2"
    val keys = setOf("morning", "evening")
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("daily_audio", Context.MODE_PRIVATE)
    fun file(c: Context, key: String): File {
        require(key in keys)
        val dir = File(c.filesDir, "daily_audio").also { it.mkdirs() }
        val out = File(dir, "$key.mp3")
        if (!out.exists()) {
            // Copy the bundled raw resource to a temp file, verify its SHA-256, then move it into place.
            val raw = c.resources.getIdentifier("daily_$key", "raw", c.packageName)
            // The ".part" name keeps an unverified or half-written copy from ever being seen as
            // out, so the exists check above only passes for a verified file.
            val tmp = File(out.path + ".part")
            c.resources.openRawResource(raw).use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
            // The expected lowercase hex SHA-256 differs per key; any key other than "morning" is
            // checked against the second value.
            val expected = if (key == "morning") "d5533173cda7ae8dba5a91b006e9c03b65a1436d767144a4aff620b90c452185" else "d1766a13f0040d639d8e08c8607d66e94bfa0f2ef8048d30026c9597ad495909"
            val md = MessageDigest.getInstance("SHA-256")
            tmp.inputStream().use { input ->
                val buf = ByteArray(65536)
                // The loop stops when read returns -1 at end of stream, hashing in 64 KiB chunks
                // rather than loading the whole file.
                while (true) { val read = input.read(buf); if (read <= 0) break; md.update(buf, 0, read) }
            }
            // Each byte becomes exactly two lowercase hex digits, matching the form of expected.
            val actual = md.digest().joinToString("") { "%02x".format(it) }
            if (actual != expected) { tmp.delete(); throw IOException("Bundled audio checksum failed") }
            if (!tmp.renameTo(out)) throw IOException("Cannot prepare bundled audio")
        }
        return out
    }
    fun label(key: String) = if (key == "morning") "أذكار الصباح" else "أذكار المساء"
    /**
     * This is the local hour for the alarm: 9 for morning and 21 for every other key.
     */
    fun hour(key: String) = if (key == "morning") 9 else 21
    /**
     * Request codes are built from these ids with offsets: +10 for skip and +20 for the show
     * intent. For example, morning uses 9101, 9111 and 9121, and evening uses 9102, 9112 and 9122,
     * so they never collide.
     */
    fun id(key: String) = if (key == "morning") 9101 else 9102
    fun channels(c: Context) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(channel, "تشغيل الأذكار", NotificationManager.IMPORTANCE_LOW)); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(alertChannel, "تنبيه الأذكار", NotificationManager.IMPORTANCE_HIGH)) }
    fun alarm(c: Context, key: String): PendingIntent = PendingIntent.getBroadcast(c, id(key), Intent(c, DailyAudioReceiver::class.java).setAction("scheduled").putExtra("key", key), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    /**
     * The existing alarm is cancelled first, so a disabled key has none. For example, at 21:30 the
     * morning time of 9:00 today has passed, so the alarm moves to 9:00 tomorrow. If setAlarmClock
     * throws SecurityException, an inexact idle-allowed alarm is set instead.
     */
    fun schedule(c: Context, key: String) { require(key in keys); val alarm = c.getSystemService(AlarmManager::class.java); val pi = alarm(c, key); alarm.cancel(pi); if (!prefs(c).getBoolean(key, true) || !file(c, key).exists()) return; val t = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour(key)); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis; val show = PendingIntent.getActivity(c, id(key) + 20, Intent(c, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE); try { alarm.setAlarmClock(AlarmManager.AlarmClockInfo(t, show), pi) } catch (x: SecurityException) { alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi) } }
    fun playIntent(c: Context, key: String): PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(c, id(key), Intent(c, DailyAudioService::class.java).setAction("play").putExtra("key", key), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.getService(c, id(key), Intent(c, DailyAudioService::class.java).setAction("play").putExtra("key", key), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    /**
     * The failure time and reason are stored under "last_fail_<key>". A SecurityException from
     * notify, such as when posting is not allowed, is ignored.
     */
    fun fallback(c: Context, key: String, why: String = "") { channels(c); prefs(c).edit().putString("last_fail_$key", java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.ROOT).format(java.util.Date()) + " " + why).apply(); val skip = PendingIntent.getBroadcast(c, id(key) + 10, Intent(c, DailyAudioReceiver::class.java).setAction("dismiss").putExtra("key", key), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE); val n = NotificationCompat.Builder(c, alertChannel).setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(label(key)).setContentText("حان وقت الأذكار. اضغط تشغيل.").setContentIntent(playIntent(c, key)).setAutoCancel(true).addAction(android.R.drawable.ic_media_play, "تشغيل", playIntent(c, key)).addAction(android.R.drawable.ic_menu_close_clear_cancel, "تخطي اليوم", skip).build(); try { c.getSystemService(NotificationManager::class.java).notify(id(key), n) } catch (_: SecurityException) { } }
}
