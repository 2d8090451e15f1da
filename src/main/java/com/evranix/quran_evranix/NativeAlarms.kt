package com.evranix.quran_evranix

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * NativeAlarms — the OS-level alarms behind the app's reminders and adhan.
 *
 * Stores the plan handed over by Flutter, arms every entry as an alarm clock
 * (`AlarmManager.setAlarmClock`), and when one fires either starts
 * [AdhanService] to play the sound or posts the entry's notification.
 */
object NativeAlarms {

    /** Sound keys that have a bundled adhan recording. */
    val adhanSounds = setOf(
        "adhan_rifaat", "adhan_ismail",
        "adhan_afasy_fajr1", "adhan_afasy_fajr2",
        "adhan_abdelbasset", "adhan_naeena", "adhan_banna",
        "adhan_husary", "adhan_shaaisha", "adhan_minshawi",
        "adhan_makkah1", "adhan_madinah", "adhan_aqsa_qazzaz",
        "adhan_huda_default",
        "adhan_nafees", "adhan_alihassan", "adhan_qatami",
        "adhan_egypt", "adhan_halab", "adhan_aqsa",
        "adhan_abdul_ghaffar", "adhan_abdul_hakam",
        "adhan_al_hussaini", "adhan_bakir_bash", "adhan_hafez",
        "adhan_hafiz_murad", "adhan_naghshbandi", "adhan_saber",
        "adhan_sharif_doman", "adhan_yusuf_islam",
        "adhan_kuwait_fajr1", "adhan_algeria_fajr", "adhan_makkah_fajr",
        "adhan_madinah_fajr", "adhan_naeena_fajr", "adhan_egypt_fajr",
        "adhan_mijlad_fajr", "adhan_quds_fajr",
    )

    /** Arabic display name for every selectable sound key. */
    val adhanLabels = mapOf(
        "adhan_rifaat" to "أذان الشيخ محمد رفعت",
        "adhan_ismail" to "أذان الشيخ مصطفى إسماعيل",
        "adhan_afasy_fajr1" to "أذان الفجر · الشيخ مشاري العفاسي (١)",
        "adhan_afasy_fajr2" to "أذان الفجر · الشيخ مشاري العفاسي (٢)",
        "adhan_kuwait_fajr1" to "أذان الفجر · الكويت",
        "adhan_algeria_fajr" to "أذان الفجر · الجزائر",
        "adhan_makkah_fajr" to "أذان الفجر · الحرم المكي",
        "adhan_madinah_fajr" to "أذان الفجر · المسجد النبوي",
        "adhan_naeena_fajr" to "أذان الفجر · الشيخ أحمد نعينع",
        "adhan_egypt_fajr" to "أذان الفجر · مصر",
        "adhan_mijlad_fajr" to "أذان الفجر · الشيخ أحمد نواف المجلاد",
        "adhan_quds_fajr" to "أذان الفجر · القدس",
        "adhan_abdelbasset" to "أذان الشيخ عبد الباسط عبد الصمد",
        "adhan_naeena" to "أذان الشيخ أحمد نعينع",
        "adhan_banna" to "أذان الشيخ محمد علي البنا",
        "adhan_husary" to "أذان الشيخ محمود خليل الحصري",
        "adhan_shaaisha" to "أذان الشيخ أبو العينين شعيشع",
        "adhan_minshawi" to "أذان الشيخ محمد صديق المنشاوي",
        "adhan_makkah1" to "أذان الحرم المكي",
        "adhan_madinah" to "أذان المسجد النبوي",
        "adhan_aqsa_qazzaz" to "أذان المسجد الأقصى · الشيخ ناجي قزاز",
        "adhan_huda_default" to "الأذان الافتراضي",
        "adhan_nafees" to "أذان الشيخ أحمد النفيس",
        "adhan_alihassan" to "أذان الشيخ علي حسن عبد الخالق",
        "adhan_qatami" to "أذان الشيخ ناصر القطامي",
        "adhan_egypt" to "الأذان المصري",
        "adhan_halab" to "أذان حلب",
        "adhan_aqsa" to "الأذان الأقصى",
        "adhan_abdul_ghaffar" to "أذان الشيخ عبد الغفار",
        "adhan_abdul_hakam" to "أذان الشيخ عبد الحكم",
        "adhan_al_hussaini" to "أذان الشيخ الحسيني",
        "adhan_bakir_bash" to "أذان الشيخ باكر باش",
        "adhan_hafez" to "أذان الشيخ حافظ",
        "adhan_hafiz_murad" to "أذان الشيخ حافظ مراد",
        "adhan_naghshbandi" to "أذان الشيخ سيد النقشبندي",
        "adhan_saber" to "أذان الشيخ صابر",
        "adhan_sharif_doman" to "أذان الشيخ شريف دومان",
        "adhan_yusuf_islam" to "أذان يوسف إسلام",
        "system" to "نغمة الهاتف",
        "silent" to "إشعار بدون صوت",
    )

    /** Fallback label for a key it does not recognise. */
    fun label(sound: String): String = adhanLabels[sound] ?: "الأذان"

    /** Where imam-recorded sounds are stored — the ONLY directory a custom
     *  file may be played from. */
    fun soundDir(c: Context): File = File(c.filesDir, "custom_sounds")

    /**
     * Validate an untrusted file path and return it only when it names a real
     * file inside [soundDir]. Rejects `..`, absolute paths that escape the
     * directory, and symlink escapes via canonical-path comparison.
     */
    fun safeFile(c: Context, path: String): File? {
        return try {
            // A relative path resolves against the process working directory, not against the
            // sound directory.
            val f = File(path).canonicalFile
            // A missing path or a directory is rejected here, before the containment test.
            if (!f.isFile) return null
            // The trailing "/" keeps a sibling directory such as "custom_sounds2" from passing the
            // prefix test. Both sides are canonical, so "..", "." and symlinks are resolved before
            // the comparison.
            val root = soundDir(c).canonicalPath + "/"
            if (f.path.startsWith(root)) f else null
        } catch (_: Exception) {
            null
        }
    }

    private const val PREFS = "native_alarms"
    private const val KEY = "list"
    private const val LAST = "last_result"
    const val ACTION_FIRE = "com.evranix.quran_evranix.NATIVE_ALARM"
    const val ACTION_REFILL = "com.evranix.quran_evranix.REFILL"
    const val playbackChannel = "adhan_playback_v1"
    private const val REFILL_REQ = 9406

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun load(c: Context): JSONArray =
        try { JSONArray(prefs(c).getString(KEY, "[]")) } catch (_: Exception) { JSONArray() }

    private fun save(c: Context, items: JSONArray) {
        prefs(c).edit().putString(KEY, items.toString()).apply()
    }

    private fun pending(c: Context, id: Int, flags: Int = PendingIntent.FLAG_UPDATE_CURRENT): PendingIntent? {
        val intent = Intent(c, NativeAlarmReceiver::class.java)
            .setAction(ACTION_FIRE)
            // The data URI is what distinguishes two alarms' intents — for
            // PendingIntent matching the Intent *extras* are not consulted.
            .setData(Uri.parse("sakina-alarm://fire/$id"))
            .putExtra("id", id)
        // FLAG_IMMUTABLE is always added. With FLAG_NO_CREATE this returns null when no matching
        // PendingIntent exists.
        return PendingIntent.getBroadcast(
            c, id, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Arm one alarm clock for a single plan entry. Each entry gets its OWN
     * requestCode so they never collide.
     */
    private fun arm(c: Context, item: JSONObject) {
        val am = c.getSystemService(AlarmManager::class.java)
        // getInt and getLong throw when "id" or "at" is missing. replace skips such entries before
        // they get here.
        val id = item.getInt("id")
        val at = item.getLong("at")
        val show = Intent(c, MainActivity::class.java)
        // Every alarm shares request code 9400 and an identical intent, so one PendingIntent
        // serves as the "show" target for all of them.
        val showPi = PendingIntent.getActivity(
            c, 9400, show,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            // The `!!` holds because FLAG_UPDATE_CURRENT always yields a PendingIntent.
            // setAlarmClock throws SecurityException when exact alarms are not permitted to the
            // app.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(at, showPi), pending(c, id)!!)
        } catch (_: SecurityException) {
            // Best-effort fallback: still Doze-exempt, but without the system
            // "alarm" indicator. Better than losing the reminder.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, id)!!)
        }
    }

    private fun cancelAll(c: Context, items: JSONArray) {
        val am = c.getSystemService(AlarmManager::class.java)
        for (i in 0 until items.length()) {
            val id = items.getJSONObject(i).optInt("id", -1)
            // FLAG_NO_CREATE looks up without creating. An entry with no "id" becomes -1, which
            // matches only an alarm armed under -1.
            val pi = pending(c, id, PendingIntent.FLAG_NO_CREATE)
            if (pi != null) {
                am.cancel(pi)
                // Cancelling the PendingIntent too makes a later FLAG_NO_CREATE lookup for this id
                // return null.
                pi.cancel()
            }
        }
    }

    /** The safety cap applied to the plan: at most this many entries are armed. */
    private const val MAX_PLAN = 480

    /**
     * Replace the whole plan. Cancels the previous set, stores the new one and
     * arms every entry still in the future. Returns how many were kept.
     */
    fun replace(c: Context, items: List<Map<*, *>>): Int {
        // The previous plan is cancelled through its stored ids. The tail is not touched here.
        cancelAll(c, load(c))
        val accepted = JSONArray()
        val now = System.currentTimeMillis()
        // Earliest first, capped so any caller stays inside the alarm budget. Past entries are
        // dropped before the cap, so they take no slot from a future one.
        val capped = items.filter {
            ((it["at"] as? Number)?.toLong() ?: Long.MAX_VALUE) > now
        }.sortedBy {
            (it["at"] as? Number)?.toLong() ?: Long.MAX_VALUE
        }.take(MAX_PLAN)
        for (raw in capped) {
            val o = JSONObject()
            // Copy every string-keyed, non-null entry.
            for ((k, v) in raw) {
                if (k is String && v != null) o.put(k, v)
            }
            // Entries lacking "id" or "at" are neither stored nor armed, and are not counted.
            if (!o.has("id") || !o.has("at")) continue
            // The test is strictly later than now, so an entry due at this exact millisecond is
            // dropped.
            if (o.getLong("at") > now) {
                // Register the adhan's channel when the plan is stored, not
                // only when it fires.
                if (o.optBoolean("adhan", false)) {
                    adhanChannel(c, o.optString("sound", ""))
                }
                accepted.put(o)
                arm(c, o)
            }
        }
        save(c, accepted)
        return accepted.length()
    }

    fun count(c: Context): Int = load(c).length()

    // ── Unbounded recurrence ──────────────────────────────────────────
    private const val TAIL = "tail"

    /**
     * Store the part of a plan that is not armed yet. It is held OUTSIDE
     * [load] on purpose: only armed entries live in the main list, and the
     * tail is promoted into it by [refill].
     */
    fun storeTail(c: Context, items: JSONArray) {
        // Replaces the whole tail. An empty array clears it.
        prefs(c).edit().putString(TAIL, items.toString()).apply()
    }

    private fun loadTail(c: Context): JSONArray = try {
        JSONArray(prefs(c).getString(TAIL, "[]"))
    } catch (_: Throwable) {
        JSONArray()
    }

    /** Days currently covered by armed alarms, read from the stored `at` values. */
    fun horizonDays(c: Context): Int {
        val stored = load(c)
        val ats = (0 until stored.length()).map { stored.getJSONObject(it).getLong("at") }
        return PlanSlice.horizonDays(ats, System.currentTimeMillis())
    }

    /**
     * Nightly refill: promote stored tail alarms chosen by [PlanSlice.promote]
     * and arm them through [arm]. Returns how many were promoted.
     */
    fun refill(c: Context): Int {
        val stored = load(c)
        val tail = loadTail(c)
        // Without a tail there is nothing to promote, and the stored list is left as is.
        if (tail.length() == 0) return 0
        val now = System.currentTimeMillis()
        val armedAts = (0 until stored.length())
            .map { stored.getJSONObject(it).getLong("at") }
        val tailAts = (0 until tail.length())
            .map { tail.getJSONObject(it).getLong("at") }
        // promote returns indices into tail, which are matched against the loop position below.
        val promotable = PlanSlice.promote(armedAts, tailAts, now)
        if (promotable.isEmpty()) return 0

        val remaining = JSONArray()
        val taken = promotable.toHashSet()
        for (i in 0 until tail.length()) {
            val o = tail.getJSONObject(i)
            if (i in taken) {
                // A promoted entry already in the past leaves the tail without being stored or
                // armed. It still counts in the returned total and in the note.
                if (o.getLong("at") > now) {
                    stored.put(o)
                    arm(c, o)
                }
            } else {
                remaining.put(o)
            }
        }
        save(c, stored)
        storeTail(c, remaining)
        note(c, "refill +${promotable.size}")
        return promotable.size
    }

    /**
     * Arm the daily refill alarm. The same PendingIntent is rebuilt
     * (FLAG_UPDATE_CURRENT) and replaces any existing one, so calling this
     * repeatedly cannot double-schedule.
     */
    fun ensureRefill(c: Context) {
        try {
            val am = c.getSystemService(AlarmManager::class.java) ?: return
            val intent = Intent(c, NativeAlarmReceiver::class.java)
                .setAction(ACTION_REFILL)
            val pending = PendingIntent.getBroadcast(
                c, REFILL_REQ, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The first run is the next 03:20 local time. Called at 22:00 on day D, it first runs
            // at 03:20 on D+1; called at 01:00 on day D, at 03:20 on D.
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 3)
                set(Calendar.MINUTE, 20)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            // The alarm is inexact, so the system may deliver it later than 03:20.
            am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                cal.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pending)
        } catch (_: Throwable) {
            // Best-effort.
        }
    }

    /** Next (soonest future) armed alarm's fire time, 0 when none. */
    fun nextAt(c: Context): Long {
        val now = System.currentTimeMillis()
        val items = load(c)
        var best = 0L
        for (i in 0 until items.length()) {
            val at = items.getJSONObject(i).optLong("at", 0)
            // 0 doubles as "none yet". Entries without "at" read as 0 and never pass the now test.
            if (at > now && (best == 0L || at < best)) best = at
        }
        return best
    }

    /**
     * Everything the diagnostic report needs, as one JSON string: the last
     * outcome, the next and number of armed alarms, notification permission,
     * muted sound channels, the device model and the battery exemption.
     */
    fun diag(c: Context): String {
        val o = JSONObject()
        o.put("last", last(c))
        o.put("next", nextAt(c))
        o.put("count", count(c))
        o.put("missed", PrayerNow.missed(c))
        o.put("lastRefresh", PrayerNow.lastRefresh(c))
        o.put("notifOn", NotificationManagerCompat.from(c).areNotificationsEnabled())

        // Which of OUR sound channels the user has silenced at the system level.
        val muted = JSONArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = c.getSystemService(NotificationManager::class.java)
            for (ch in nm.getNotificationChannels()) {
                val id = ch.id
                val ours = id.startsWith("adhan_alert_v2_") ||
                    id.startsWith("adhan_fallback") ||
                    (id.startsWith("reminders5_prayer_") && !id.endsWith("_silent"))
                // Importance below DEFAULT means the channel makes no sound, so it counts as
                // muted. Channels ending in "_silent" are excluded.
                if (ours && ch.importance < NotificationManager.IMPORTANCE_DEFAULT) {
                    muted.put(ch.name.toString())
                }
            }
        }
        o.put("muted", muted)
        o.put("model", (Build.MANUFACTURER + " " + Build.MODEL + " · Android " +
            Build.VERSION.RELEASE).trim())
        // Whether the app is exempt from battery optimisation (true when unknown).
        o.put("battery", try {
            // The catch also covers a device where the call is unavailable, and reports true there.
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(c.packageName)
        } catch (_: Throwable) { true })
        return o.toString()
    }

    /**
     * Re-schedule the whole plan from what is stored, dropping entries that
     * have already passed, and make sure the daily refill is armed.
     */
    fun rearm(c: Context) {
        // This runs first, so the daily refill is armed even if arming an entry below throws.
        ensureRefill(c)
        val now = System.currentTimeMillis()
        val kept = JSONArray()
        val items = load(c)
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            // getLong throws when "at" is missing. replace and refill store only entries whose
            // "at" they have read.
            if (o.getLong("at") > now) {
                kept.put(o)
                arm(c, o)
            }
        }
        save(c, kept)
    }

    /** Remove one entry by id and return it, or null when it is not stored. */
    private fun take(c: Context, id: Int): JSONObject? {
        val items = load(c)
        val keep = JSONArray()
        var found: JSONObject? = null
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            // With duplicate ids every match is removed and the last one is returned. The list is
            // rewritten even when nothing matched.
            if (o.getInt("id") == id) found = o else keep.put(o)
        }
        save(c, keep)
        return found
    }

    /** Make sure the channel exists for this entry's sound / low priority. */
    private fun channel(c: Context, o: JSONObject) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(NotificationManager::class.java)
        val id = o.getString("channel")
        // An existing channel is left untouched. Its sound and importance can't change after
        // creation, so a new "low" or "sound" under the same id has no effect.
        if (nm.getNotificationChannel(id) != null) return
        val importance = if (o.optBoolean("low", false))
            NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH
        val ch = NotificationChannel(id, o.optString("channelName", "التذكيرات"), importance)
        val sound = o.optString("sound", "")
        // "silent" wins over any "sound" value.
        if (o.optBoolean("silent", false)) {
            ch.setSound(null, null)
            ch.enableVibration(false)
        } else if (sound.isNotEmpty()) {
            val res = c.resources
                .getIdentifier(sound, "raw", c.packageName)
            // An unknown raw name leaves the channel on the system default sound.
            if (res != 0) {
                ch.setSound(
                    Uri.parse("android.resource://${c.packageName}/$res"),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
            }
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * One channel per adhan sound. The version stamp in the id lets a changed
     * sound or routing get a fresh channel instead of keeping the settings of
     * one already created on the device.
     */
    fun adhanChannelId(sound: String) = "adhan_alert_v2_$sound"

    /** Register THIS sound's channel when it does not exist yet, routed on the
     *  alarm stream. */
    fun adhanChannel(c: Context, sound: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Only sounds with a bundled recording get a channel.
        if (sound !in adhanSounds) return
        val nm = c.getSystemService(NotificationManager::class.java)
        val id = adhanChannelId(sound)
        // Once created, the channel keeps its settings. A change of sound or routing needs a new
        // id from adhanChannelId.
        if (nm.getNotificationChannel(id) != null) return
        val res = c.resources
            .getIdentifier(sound, "raw", c.packageName)
        // Without the raw resource no channel is made. Callers check for the channel afterwards
        // and fall back.
        if (res == 0) return
        val ch = NotificationChannel(
            id, "الأذان", NotificationManager.IMPORTANCE_HIGH)
        ch.setSound(
            Uri.parse("android.resource://${c.packageName}/$res"),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        ch.enableVibration(true)
        nm.createNotificationChannel(ch)
    }

    /**
     * Read back from the system whether the notification was actually posted,
     * its channel's importance and the ringer mode, as one line.
     */
    fun postState(c: Context, notifId: Int, chId: String): String {
        return try {
            val nm = c.getSystemService(NotificationManager::class.java)
            val posted = nm.activeNotifications.any { it.id == notifId }
            val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.getNotificationChannel(chId)?.importance else null
            val ringer = c.getSystemService(AudioManager::class.java).ringerMode
            "قناة=$chId أهمية=${importance ?: "غير موجودة"} " +
                "ظاهر=${if (posted) "نعم" else "لا"} رنين=$ringer"
        } catch (t: Throwable) {
            "تعذّر فحص الإشعار (${t.javaClass.simpleName})"
        }
    }

    /** Record what happened, with a timestamp. */
    fun note(c: Context, text: String) {
        // Only the latest outcome is kept, as "millis|text". Each call overwrites the previous
        // one.
        prefs(c).edit().putString(LAST,
            "${System.currentTimeMillis()}|$text").apply()
    }

    fun last(c: Context): String = prefs(c).getString(LAST, "") ?: ""

    /** The adhan-on-silent switch, kept in plain SharedPreferences so the
     *  alarm receiver can read it. */
    fun setOnSilent(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("adhan_on_silent", v).apply()
    }

    private fun onSilent(c: Context): Boolean =
        prefs(c).getBoolean("adhan_on_silent", false)

    /**
     * Run the entry scheduled under [id] and drop it from the stored list.
     */
    fun fire(c: Context, id: Int) {
        // Refresh prayer times first; best-effort, a failure must not stop
        // the alarm from running.
        try { PrayerNow.refresh(c) } catch (_: Throwable) {}
        // The entry leaves the stored list before it runs, so it is gone even if run throws.
        val a = take(c, id)
        if (a == null) {
            note(c,
                "المنبّه $id غير موجود (استُبدلت القائمة قبل وقته)")
            return
        }
        run(c, a)
    }

    /**
     * Runs a one-off entry with id -1 through run without storing it, and returns the outcome
     * text. Any notification it posts uses id -1.
     */
    fun test(c: Context, sound: String, alarm: Boolean): String {
        // This sound's OWN channel, freshly created if it is missing.
        adhanChannel(c, sound)
        val o = JSONObject()
        o.put("id", -1)
        o.put("adhan", true)
        o.put("sound", sound)
        o.put("alarm", alarm)
        o.put("title", "تجربة الأذان")
        o.put("channel", "reminders5_prayer_$sound")
        o.put("channelName", "التذكيرات")
        return run(c, o)
    }

    /**
     * Fallback notification used when the adhan could not be played. It posts
     * on the selected sound's channel when that exists, otherwise on a plain
     * high-importance fallback channel, and records the outcome.
     */
    fun fallback(c: Context, title: String, reason: String, sound: String = "") {
        val chosen = sound in adhanSounds
        val body = if (chosen) "إشعار بصوت الأذان" else "إشعار بدل الصوت"
        try {
        val nm = c.getSystemService(NotificationManager::class.java)
        // Use the SELECTED sound's channel when there is one to play, so the
        // fallback actually makes that sound.
        var chId: String
        // A non-bundled sound goes straight to the fallback channel. Before Android 8 the channel
        // id is passed but has no effect.
        if (chosen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            adhanChannel(c, sound)
            chId = adhanChannelId(sound)
        } else {
            chId = "adhan_fallback_v1"
        }
        // adhanChannel creates nothing when the sound has no raw resource, so the selected id may
        // still be absent here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(chId) == null) {
            chId = "adhan_fallback_v1"
            // The fallback channel is created once, with the system default sound.
            if (nm.getNotificationChannel(chId) == null) {
                nm.createNotificationChannel(NotificationChannel(chId,
                    "تنبيه الأذان", NotificationManager.IMPORTANCE_HIGH))
            }
        }
        val show = PendingIntent.getActivity(c, 9401,
            Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The fixed id 9406 means a newer fallback replaces one still showing. REFILL_REQ is a
        // PendingIntent request code, a separate number space.
        nm.notify(9406, NotificationCompat.Builder(c, chId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (title.isEmpty()) "حان وقت الصلاة" else title)
            .setContentText("تعذّر تشغيل الأذان: $reason")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(show)
            .setAutoCancel(true)
            .build())
        // The note carries the system's read-back of the post.
        note(c, "$body: $reason | ${postState(c, 9406, chId)}")
        } catch (t: Throwable) {
            // Record that the backup failed so SOME outcome line exists.
            note(c, "فشل نشر الإشعار البديل (${t.javaClass.simpleName}): $reason")
        }
    }

    /** Why this fire must not play the LOUD sound, or null when it may. */
    private fun loudBlock(c: Context): String? {
        val am = c.getSystemService(AudioManager::class.java)
        val nm = c.getSystemService(NotificationManager::class.java)
        // Any interruption filter other than ALL (or unknown) counts as DND.
        val filter = nm.currentInterruptionFilter
        // INTERRUPTION_FILTER_UNKNOWN is treated as not DND.
        val dnd = filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        return AdhanGate.blockReason(onSilent(c), am.ringerMode, dnd)
    }

    private fun run(c: Context, o: JSONObject): String {
        val sound = o.optString("sound", "")
        val file = o.optString("file", "")
        val title = o.optString("title")
        val hasFile = file.isNotEmpty()
        // Only entries that carry a sound leave an outcome note on the quiet paths.
        val hasSound = o.optBoolean("adhan", false) || hasFile
        // Read once and used by every outcome below.
        val notifOn = NotificationManagerCompat.from(c).areNotificationsEnabled()
        val block = loudBlock(c)
        val alarm = o.optBoolean("alarm", false)
        // Why the sound service could not be started; empty when nothing failed.
        var failed = ""
        // Imam-recorded file → plays only outside a silent-mode block.
        if (file.isNotEmpty()) {
            val cf = safeFile(c, file)
            // A path rejected by safeFile falls through to the bundled sound without setting
            // failed, so no service failure is reported for it.
            if (cf != null && block == null) {
                try {
                    val svc = Intent(c, AdhanService::class.java)
                        .setAction("play")
                        .putExtra("file", file)
                        .putExtra("title", title)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        c.startForegroundService(svc)
                    } else {
                        c.startService(svc)
                    }
                    if (hasSound) note(c, "تم التشغيل: ملف مخصص")
                    return "تم التشغيل: ملف مخصص"
                } catch (_: Exception) {
                    failed = "الخدمة فشلت"
                }
            }
        }
        val isAdhan = o.optBoolean("adhan", false) && sound in adhanSounds
        // With "alarm" set, the bundled adhan plays even through a silent-mode or DND block. The
        // custom file above never overrides a block.
        if (isAdhan && (alarm || block == null)) {
            try {
                val svc = Intent(c, AdhanService::class.java)
                    .setAction("play")
                    .putExtra("sound", sound)
                    .putExtra("title", title)
                    .putExtra("alarm", alarm)
                    .putExtra("image", o.optString("image", ""))
                    .putExtra("body", o.optString("body", ""))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c.startForegroundService(svc)
                } else {
                    c.startService(svc)
                }
                // Playback is still noted when notifications are off, with that flagged.
                note(c, "تم التشغيل: ${label(sound)}" +
                    if (!notifOn) " (الإشعارات معطّلة للتطبيق)" else "")
                return "تم التشغيل: ${label(sound)}"
            } catch (_: Exception) {
                failed = "الخدمة فشلت"
            }
        }
        // With notifications disabled nothing is posted, not even the fallback.
        if (!notifOn) {
            // Nothing can be delivered; say so, with the failure if there was one.
            val out = "الإشعارات معطّلة للتطبيق، فلا صوت ولا إشعار" +
                if (failed.isNotEmpty()) " ($failed)" else ""
            if (hasSound) note(c, out)
            return out
        }
        // A service failure takes precedence over the block reason in the text shown.
        val why: String? = if (failed.isNotEmpty()) failed else block
        // The service failed while loud play was allowed: post on the adhan's
        // own sound channel instead, or the fallback when that is impossible.
        if (failed.isNotEmpty() && block == null && sound in adhanSounds) {
            adhanChannel(c, sound)
            val chId = adhanChannelId(sound)
            val nm = c.getSystemService(NotificationManager::class.java)
            // Before Android 8 there are no channels, so the check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    nm.getNotificationChannel(chId) == null) {
                fallback(c, title, failed + " (قناة الصوت غير موجودة)", sound)
                return "الخدمة فشلت، قناة الصوت غير موجودة"
            }
            val state = try {
                // post rethrows SecurityException only when given an explicit channel. That is how
                // this branch learns it must try the fallback.
                post(c, o, why, chId)
                "الخدمة فشلت، نُشر إشعار بصوت الأذان | " +
                    postState(c, o.getInt("id"), chId)
            } catch (t: Throwable) {
                fallback(c, title,
                    "$failed (فشل نشر الإشعار: ${t.javaClass.simpleName})", sound)
                "الخدمة فشلت وفشل الإشعار الأول، جُرّب البديل"
            }
            note(c, state)
            return state
        }
        // Posts on the entry's own "channel". Every entry that reaches this line must carry that
        // key, since getString throws without it.
        post(c, o, why)
        val state = if (why != null) "إشعار بس: $why" else "إشعار عادي"
        if (hasSound) note(c, state)
        return state
    }

    /** The entry's drawable [img] rendered as a card with [body], or null when
     *  there is no such image. */
    fun cardFor(c: Context, img: String, body: String): Bitmap? {
        if (img.isEmpty()) return null
        val res = c.resources.getIdentifier(img, "drawable", c.packageName)
        if (res == 0) return null
        val bmp: Bitmap = try {
            // decodeResource returns null for undecodable data, and then there is no card.
            BitmapFactory.decodeResource(c.resources, res) ?: return null
        } catch (_: Throwable) {
            return null
        }
        return try {
            // A failed render still yields the plain image.
            BannerCard.render(c, bmp, body, img)
        } catch (_: Throwable) {
            bmp
        }
    }

    private fun post(c: Context, o: JSONObject, why: String? = null, channelOverride: String? = null) {
        // With an explicit channel, the entry's own channel is not created.
        if (channelOverride == null) channel(c, o)
        val show = PendingIntent.getActivity(c, 9401,
            Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = o.optString("title")
        val builder = NotificationCompat.Builder(c, channelOverride ?: o.getString("channel"))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setPriority(if (o.optBoolean("low", false))
                NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(show)
            .setAutoCancel(true)
        val plainBody = o.optString("body", "")
        // A reason replaces the body as the notification text.
        why?.let {
            builder.setContentText("الأذان بالإشعار بس: $it")
        }
        val img = o.optString("image", "")
        if (img.isNotEmpty()) {
            val res = c.resources.getIdentifier(img, "drawable",
                c.packageName)
            if (res != 0) {
                try {
                    val bmp = BitmapFactory.decodeResource(c.resources, res)
                    if (bmp != null) {
                        // The body is drawn onto the card only for a normal
                        // notification; with a reason the image goes out as is.
                        val pic = if (why != null) bmp else try {
                            BannerCard.render(c, bmp, plainBody, img)
                        } catch (_: Throwable) { bmp }
                        builder.setStyle(NotificationCompat.BigPictureStyle()
                            .bigPicture(pic)
                            .setBigContentTitle(title))
                    }
                } catch (_: Throwable) {
                    // Never lose a reminder over its decoration.
                }
            }
        }
        if (why == null && plainBody.isNotEmpty()) builder.setContentText(plainBody)
        // Posted under the entry's id, so a later post with the same id replaces it.
        try {
            c.getSystemService(NotificationManager::class.java)
                .notify(o.getInt("id"), builder.build())
        } catch (e: SecurityException) {
            // Only a post on an explicit channel reports the failure to its caller.
            if (channelOverride != null) throw e
        }
    }
}
