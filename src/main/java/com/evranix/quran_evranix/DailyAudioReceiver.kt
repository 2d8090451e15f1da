/*
 * Reacts to four kinds of broadcast. Boot, time, timezone and package-replacement broadcasts
 * reschedule both keys. A "dismiss" broadcast marks the key skipped for today. Every other action
 * carrying a valid key re-arms the alarm and then tries to start playback.
 */
package com.evranix.quran_evranix

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat

class DailyAudioReceiver: BroadcastReceiver(){override fun onReceive(c: Context, intent: Intent){
if (intent.action in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED)) { DailyAudio.keys.forEach { DailyAudio.schedule(c, it) }; return }
val key = intent.getStringExtra("key") ?: return; if (key !in DailyAudio.keys) return
// The day is a yyyy-MM-dd string. It matches the "skip_<key>" value only on the same calendar day,
// so a skip lasts one day.
val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(java.util.Date())
if (intent.action == "dismiss") { DailyAudio.prefs(c).edit().putString("skip_$key", today).apply(); c.getSystemService(NotificationManager::class.java).cancel(DailyAudio.id(key)); return }
// Rescheduling happens before any check, so tomorrow's alarm stays set even when today's playback
// is disabled, blocked or skipped.
DailyAudio.schedule(c, key); if (!NotificationManagerCompat.from(c).areNotificationsEnabled() || !DailyAudio.prefs(c).getBoolean(key, true) || !DailyAudio.file(c, key).exists() || DailyAudio.prefs(c).getString("skip_$key", "") == today) return
// If starting the service throws, the exception's class name is recorded and the alert
// notification is posted instead.
try { val start = Intent(c, DailyAudioService::class.java).setAction("auto").putExtra("key", key); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(start) else c.startService(start) } catch (e: Exception) { DailyAudio.fallback(c, key, "fgs:${e.javaClass.simpleName}") }
}}
