/*
 * Keeps a stored list of prayer names and times in private preferences, and keeps a home-screen
 * widget, an ongoing countdown notification and a wake-up alarm in step with it. Callers save the
 * list and flags through set, which then calls refresh. Refresh takes the first time still ahead,
 * redraws every placed widget, posts or cancels the notification, and arms an alarm just after
 * that time so the next tick can repeat the cycle. Refresh overwrites the last_refresh timestamp
 * that checkMissed compares against, so checkMissed must run before refresh or a missed prayer is
 * never recorded.
 */
package com.evranix.quran_evranix

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Shared brains for the live prayer countdown (widget + notification). */
object PrayerNow {
    /**
     * Channel id for the countdown notification, created in refresh the first time a countdown is
     * posted.
     */
    const val CHANNEL = "prayer_countdown_v1"
    /**
     * Action set on the alarm's broadcast intent to PrayerNowReceiver.
     */
    const val ACTION_TICK = "com.evranix.quran_evranix.PRAYER_TICK"
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("prayer_now", Context.MODE_PRIVATE)

    /**
     * Keeps at most the first 40 entries and skips any whose "n" is not a String or whose "at" is
     * not a Number. Entries are stored in the given order because load sorts them. The refresh at
     * the end makes the widget, notification and alarm follow the new list at once.
     */
    fun set(c: Context, items: List<Map<*, *>>, countdown: Boolean, flip: Boolean, english: Boolean) {
        val arr = JSONArray()
        items.take(40).forEach {
            val n = it["n"] as? String ?: return@forEach
            val at = (it["at"] as? Number)?.toLong() ?: return@forEach
            arr.put(JSONObject().put("n", n).put("at", at))
        }
        prefs(c).edit().putString("list", arr.toString())
            .putBoolean("countdown", countdown).putBoolean("flip", flip)
            .putBoolean("en", english).apply()
        refresh(c)
    }
    /**
     * Defaults apply before set has ever run: flip on, English off.
     */
    fun flipEnabled(c: Context) = prefs(c).getBoolean("flip", true)
    fun english(c: Context) = prefs(c).getBoolean("en", false)
    fun all(c: Context): List<Pair<String, Long>> = load(c)
    /**
     * Sorts by time so that the first entry later than now is the next prayer. Bad JSON or one
     * entry missing "n" or "at" empties the whole list, which refresh treats as having no prayer
     * ahead.
     */
    private fun load(c: Context): List<Pair<String, Long>> = try {
        val arr = JSONArray(prefs(c).getString("list", "[]"))
        (0 until arr.length()).map { val o = arr.getJSONObject(it); o.getString("n") to o.getLong("at") }
            .sortedBy { it.second }
    } catch (_: Exception) { emptyList() }

    /**
     * Formats epoch millis as hour, minute and AM/PM in the device locale and default time zone,
     * so 13:05 local shows as "1:05 PM" in an English locale.
     */
    fun fmt(at: Long): String =
        SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(at))

    /** If a prayer passed recently while Sakina was closed / app was killed,
     *  remember it for the "you missed it" nudge. */
    fun checkMissed(c: Context) {
        val now = System.currentTimeMillis()
        val last = prefs(c).getLong("last_refresh", 0L)
        // Takes the latest prayer that passed between one minute and six hours ago, skipping
        // Sunrise in either language. Example: at 12:00 with entries at 05:00, 11:30 and 12:30,
        // only 11:30 is in range. It counts as missed if last_refresh is nonzero and earlier than
        // 11:30, such as 10:00. A refresh at 11:45, or none ever (0), records nothing.
        val recent = load(c).filter {
            it.second <= now - 60_000 && it.second > now - 6 * 3_600_000 &&
                it.first != "الشروق" && it.first != "Sunrise"
        }.maxByOrNull { it.second }
        // We missed it only if no refresh happened after it passed.
        if (recent != null && last > 0L && last < recent.second)
            // Stored as "name|millis" and replaced by any later find; nothing here clears it.
            prefs(c).edit().putString("missed", "${recent.first}|${recent.second}").apply()
    }
    fun missed(c: Context): String {
        val v = prefs(c).getString("missed", "") ?: ""
        // Reads the millis after the bar. A value with no bar, a non-numeric tail, or an age over
        // 24 hours gives "", so callers receive either "" or the whole "name|millis" string.
        val at = v.substringAfter('|', "").toLongOrNull() ?: return ""
        return if (System.currentTimeMillis() - at > 24 * 3_600_000) "" else v
    }

    fun lastRefresh(c: Context) = prefs(c).getLong("last_refresh", 0L)

    fun refresh(c: Context) {
        val now = System.currentTimeMillis()
        // Written on every refresh, even when no prayer is ahead; this is the time checkMissed
        // checks.
        prefs(c).edit().putLong("last_refresh", now).apply()
        val items = load(c)
        // Relies on load's sort. The result is null when every time has passed or the list is
        // empty.
        val next = items.firstOrNull { it.second > now }
        val en = english(c)
        // widget
        val wm = AppWidgetManager.getInstance(c)
        // Each placed widget gets freshly built views; when none are placed, nothing is built.
        val ids = wm.getAppWidgetIds(ComponentName(c, PrayerWidget::class.java))
        if (ids.isNotEmpty())
            for (id in ids) wm.updateAppWidget(id, views(c, next, en))

        // notification
        val nm = c.getSystemService(NotificationManager::class.java)
        val canNotify = NotificationManagerCompat.from(c).areNotificationsEnabled()
        // Cancels id 9410, the same id notify uses, when no prayer is ahead, the countdown flag is
        // off (it defaults to on), or notifications are disabled for the app.
        if (next == null || !prefs(c).getBoolean("countdown", true) || !canNotify) {
            nm.cancel(9410)
        } else {
            // Channel created lazily — no spare toggle appears until this feature is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(CHANNEL) == null) {
                val ch = NotificationChannel(CHANNEL,
                    if (en) "Next prayer countdown" else "العد التنازلي للصلاة",
                    NotificationManager.IMPORTANCE_LOW)
                ch.setShowBadge(false)
                nm.createNotificationChannel(ch)
            }
            val open = PendingIntent.getActivity(c, 9411,
                Intent(c, PrayerScreenActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The chronometer counts down to setWhen, so the shade timer keeps running between
            // refreshes. Example timeout: a prayer 10 minutes away gives 600,000 + 120,000 =
            // 720,000 ms.
            val n = NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle((if (en) "Next prayer: " else "الصلاة القادمة: ") + next.first)
                .setContentText(fmt(next.second))
                .setOngoing(true).setOnlyAlertOnce(true)
                .setWhen(next.second).setShowWhen(true).setUsesChronometer(true)
                .setChronometerCountDown(true).setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(open).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true) // always silent: the Adhan is the alert, not the countdown
                // Self-clear ~2 min after the prayer (never sooner than 1 min from now).
                .setTimeoutAfter(maxOf(60_000L, next.second - now + 120_000L))
                .build()
            // A SecurityException from posting is swallowed, so the alarm setup below still runs.
            try {
                nm.notify(9410, n)
            }
            catch (_: SecurityException) {}
        }
        // tick just after the next prayer time
        val am = c.getSystemService(AlarmManager::class.java)
        // The same request code and intent each time reuse one PendingIntent, so a new alarm
        // replaces the earlier one instead of stacking, and cancel below matches it.
        val tickPi = PendingIntent.getBroadcast(c, 9412,
            Intent(c, PrayerNowReceiver::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (next != null) {
            val showPi = PendingIntent.getActivity(c, 9414,
                Intent(c, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // setAlarmClock fires on time even in Doze; tapping the alarm info opens the app.
            try {
                // Fires 1.5 s after the prayer so that a refresh run then no longer finds this
                // time later than now, and it moves on to the following prayer.
                am.setAlarmClock(AlarmManager.AlarmClockInfo(next.second + 1500L, showPi), tickPi)
            } catch (_: SecurityException) {
                // Exact alarms not allowed: fall back to a wake-up that still runs while idle.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.second + 1500L, tickPi)
            }
        } else {
            // With nothing ahead, the pending tick is dropped and ticking stops until another set
            // or refresh.
            am.cancel(tickPi)
        }
    }

    /**
     * Builds the widget: a prompt with a stopped counter when next is null, otherwise the name,
     * the time and a running countdown.
     */
    fun views(c: Context, next: Pair<String, Long>?, en: Boolean): RemoteViews {
        val rv = RemoteViews(c.packageName, R.layout.widget_prayer)
        rv.setTextViewText(R.id.pw_label, if (en) "Next prayer" else "الصلاة القادمة")
        if (next == null) {
            rv.setTextViewText(R.id.pw_name, if (en) "Open Sakina" else "افتح سكينة")
            rv.setTextViewText(R.id.pw_time, "")
            // A base of the current elapsed time with running false freezes the counter at zero.
            rv.setChronometer(R.id.pw_count, SystemClock.elapsedRealtime(), "%s", false)
        } else {
            rv.setTextViewText(R.id.pw_name, next.first)
            rv.setTextViewText(R.id.pw_time, fmt(next.second))
            rv.setChronometerCountDown(R.id.pw_count, true)
            // Moves the wall-clock target onto the elapsed-realtime timeline the chronometer uses.
            // A prayer 15 minutes away gives elapsedRealtime + 900,000, counting down from 15:00.
            rv.setChronometer(R.id.pw_count,
                SystemClock.elapsedRealtime() + (next.second - System.currentTimeMillis()), null, true)
        }
        val open = PendingIntent.getActivity(c, 9413,
            Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // A tap anywhere on the widget root opens MainActivity.
        rv.setOnClickPendingIntent(R.id.pw_root, open)
        return rv
    }
}
