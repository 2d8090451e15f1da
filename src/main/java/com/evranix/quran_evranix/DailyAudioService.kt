/*
 * Plays one daily audio file, chosen by a "key" extra, in a foreground service. Its notification
 * buttons send "pause", "resume" and "stop" actions back into onStartCommand. A keyed start first
 * checks notification permission, the key, the file and the channel. It then calls
 * startForeground, requests audio focus and prepares a MediaPlayer asynchronously, and playback
 * begins in the prepared callback. The player, paused and resumeOnGain are shared by the command
 * handler, the focus listener and the noisy-audio receiver. onDestroy releases the player, the
 * focus and the receiver, and clears activeKey.
 */
package com.evranix.quran_evranix

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * خدمة أمامية تشغّل صوت الأذكار اليومية مع إشعار فيه أزرار
 * الإيقاف المؤقت والاستئناف والإيقاف.
 */
class DailyAudioService : Service() {
    /**
     * Null until a keyed start sets it up; it is released and replaced on each keyed start that
     * passes the checks, and released again in onDestroy.
     */
    private var player: MediaPlayer? = null
    /**
     * Kept on API 26+ so the same request object can be abandoned before a new request and in
     * onDestroy.
     */
    private var focus: AudioFocusRequest? = null
    // Kept so that the focus asked for below API 26 can be abandoned with the same listener.
    private val legacyFocus = AudioManager.OnAudioFocusChangeListener { onFocus(it) }
    /**
     * Drives the notification's text, button and ongoing flag; the focus-loss branches return
     * early when it is already true.
     */
    private var paused = false
    /**
     * Empty until a keyed start passes every check; notice() reads it for the title and the art.
     */
    private var key = ""
    /**
     * Set only by a transient focus loss; the user's pause and a permanent loss clear it, so a
     * later AUDIOFOCUS_GAIN restarts playback only after a transient loss.
     */
    private var resumeOnGain = false

    private val manager get() = getSystemService(AudioManager::class.java)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Builds a PendingIntent that re-delivers the named action to this service; the request code
     * is the name's hash offset by 9200.
     */
    private fun action(name: String): PendingIntent {
        val intent = Intent(this, DailyAudioService::class.java).setAction(name)
        return PendingIntent.getService(
            this, name.hashCode() + 9200, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** إشعار التشغيل مع أزرار التحكم وصورة البطاقة إن وُجدت. */
    private fun notice(): Notification {
        // Tapping the notification body opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 9300,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // While paused, the notification is not ongoing, so the user can swipe it away, and the
        // delete intent then sends "stop".
        val builder = NotificationCompat.Builder(this, DailyAudio.channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(DailyAudio.label(key))
            .setContentText(if (paused) "متوقف مؤقتًا" else "مشاري العفاسي · تشغيل الأذكار")
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(!paused)
            .addAction(
                if (paused) android.R.drawable.ic_media_play
                else android.R.drawable.ic_media_pause,
                if (paused) "استئناف" else "إيقاف مؤقت",
                action(if (paused) "resume" else "pause"),
            )
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف", action("stop"))
            .setDeleteIntent(action("stop"))
        // Key "morning" gets the day art; every other key gets the dusk art.
        val artName = if (key == "morning") "notif_day" else "notif_dusk"
        BannerCard.art(this, artName)?.let { builder.setLargeIcon(it) }
        // Decoding and rendering are wrapped in a Throwable catch, so any failure here only drops
        // the big picture and the notification is still built.
        try {
            // getIdentifier returns 0 when no drawable has that name, and then no bitmap is
            // decoded.
            val artId = resources.getIdentifier(artName, "drawable", packageName)
            val art = if (artId != 0) BitmapFactory.decodeResource(resources, artId) else null
            if (art != null) {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(BannerCard.render(this, art, "", artName)),
                )
            }
        } catch (_: Throwable) {
        }
        return builder.build()
    }

    /**
     * Posts under id 9200, the same id passed to startForeground, so it replaces the foreground
     * notification in place.
     */
    private fun update() {
        getSystemService(NotificationManager::class.java)
            .notify(9200, notice())
    }

    /** يتبع تغيّر تركيز الصوت: خفض أو إيقاف مؤقت عند الفقد، واستئناف عند العودة بعد فقد مؤقت. */
    private fun onFocus(focusChange: Int) {
        when (focusChange) {
            // Permanent loss: pause and clear resumeOnGain, so a later gain does not restart
            // playback.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // An earlier pause is left as it is, together with its resumeOnGain value.
                if (paused) return
                resumeOnGain = false
                pause()
            }
            // Transient loss: pause, but remember to resume when focus returns.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (paused) return
                resumeOnGain = true
                pause()
            }
            // MediaPlayer لا يخفض الصوت وحده، فنخفّضه يدوياً.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                try {
                    // Ducks to 20% of full volume until the next AUDIOFOCUS_GAIN.
                    player?.setVolume(0.2f, 0.2f)
                } catch (_: Exception) {
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                try {
                    // Full volume is restored on every gain, whether or not a duck happened.
                    player?.setVolume(1f, 1f)
                } catch (_: Exception) {
                }
                // Resumes only when the pause came from a transient loss, never after a pause by
                // the user.
                if (resumeOnGain && paused) {
                    resumeOnGain = false
                    try {
                        player?.start()
                        paused = false
                        update()
                    } catch (_: Exception) {
                        stopSelf()
                    }
                }
            }
        }
    }

    /**
     * Shared by the focus listener, the "pause" action and the noisy receiver; if pausing throws,
     * the whole service stops.
     */
    private fun pause() {
        try {
            player?.pause()
            paused = true
            update()
        } catch (_: Exception) {
            stopSelf()
        }
    }

    /**
     * Control actions are handled first and return early. Every path returns START_NOT_STICKY, so
     * the system does not recreate the service with a null intent after killing it.
     */
    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        when (i?.action) {
            "pause" -> {
                // A pause by the user cancels any pending resume on focus gain.
                resumeOnGain = false
                pause(); return START_NOT_STICKY
            }
            "resume" -> {
                try {
                    player?.start()
                    paused = false
                    update()
                } catch (_: Exception) {
                    stopSelf()
                }
                return START_NOT_STICKY
            }
            "stop" -> {
                stopSelf(); return START_NOT_STICKY
            }
        }
        // Any other action, including none and "auto", needs a "key" extra. Without one, the call
        // returns without stopping the service.
        val k = i?.getStringExtra("key") ?: return START_NOT_STICKY
        // With notifications disabled the foreground notification cannot be shown, so nothing
        // plays.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            stopSelf(); return START_NOT_STICKY
        }
        // The key must be one of DailyAudio.keys, and its audio file must already exist on disk.
        if (k !in DailyAudio.keys || !DailyAudio.file(this, k).exists()) {
            stopSelf(); return START_NOT_STICKY
        }
        // المستخدم عطّل قناة إشعار التشغيل.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val play = getSystemService(NotificationManager::class.java)
                .getNotificationChannel(DailyAudio.channel)
            // A null channel does not stop the service, because DailyAudio.channels() below is
            // called before posting.
            if (play != null && play.importance == NotificationManager.IMPORTANCE_NONE) {
                // As below: a foreground start reaches startForeground before the service stops.
                try { startForeground(9200, notice()) } catch (_: Exception) { }
                stopSelf(); return START_NOT_STICKY
            }
        }
        // "auto" marks a scheduled start. Other keyed starts skip the two checks below and replace
        // whatever this service is already playing.
        val auto = i.action == "auto"
        if (auto) {
            // التشغيل التلقائي لا يقاطع صوتاً يعمل.
            if (player != null || manager.isMusicActive) {
                // Reported with reason "music_active". If this service is already playing, that
                // playback keeps running.
                DailyAudio.fallback(this, k, "music_active")
                // A foreground start must reach startForeground before the service stops, or the
                // system ends the app.
                if (player == null) {
                    try { startForeground(9200, notice()) } catch (_: Exception) { }
                    stopSelf()
                }
                return START_NOT_STICKY
            }
            // التشغيل التلقائي معطّل لهذا المفتاح.
            if (!DailyAudio.prefs(this).getBoolean(k, true)) {
                stopSelf(); return START_NOT_STICKY
            }
        }
        // Set before startForeground, so the first notification already shows the new key's title
        // and art.
        key = k
        activeKey = k
        DailyAudio.channels(this)
        try {
            // If the service cannot enter the foreground, it reports the exception class and stops
            // before taking focus or creating a player.
            startForeground(9200, notice())
        } catch (e: Exception) {
            DailyAudio.fallback(this, key, "startFg:${e.javaClass.simpleName}")
            stopSelf(); return START_NOT_STICKY
        }
        // Releasing the old player and abandoning the old focus request lets a new key start from
        // a clean state.
        player?.release()
        player = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus?.let { manager.abandonAudioFocusRequest(it) }
        }
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener { onFocus(it) }
                .build()
            // If focus is not granted, the service reports "focus" and stops without creating a
            // player.
            if (manager.requestAudioFocus(focus!!) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                DailyAudio.fallback(this, key, "focus")
                stopSelf(); return START_NOT_STICKY
            }
        } else {
            @Suppress("DEPRECATION")
            if (manager.requestAudioFocus(
                    legacyFocus,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                ) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                DailyAudio.fallback(this, key, "focus")
                stopSelf(); return START_NOT_STICKY
            }
        }
        try {
            paused = false
            player = MediaPlayer().apply {
                setAudioAttributes(attrs)
                // A partial wake lock is held during playback, so the CPU keeps running with the
                // screen off.
                setWakeMode(this@DailyAudioService, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(DailyAudio.file(this@DailyAudioService, key).path)
                // prepareAsync returns at once, and playback starts here once preparation
                // finishes; update() then redraws the notification for the playing state.
                setOnPreparedListener { mp ->
                    mp.start()
                    update()
                }
                // At the end of the file the service stops, and onDestroy does the cleanup.
                setOnCompletionListener { stopSelf() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { mp, what, _ ->
                    DailyAudio.fallback(this@DailyAudioService, key, "player:$mp/$what")
                    stopSelf(); true
                }
                prepareAsync()
            }
            // The flag keeps repeated keyed starts from registering the receiver more than once.
            if (!noisyRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                }
                noisyRegistered = true
            }
            getSystemService(NotificationManager::class.java).cancel(DailyAudio.id(key))
        } catch (e: Exception) {
            // Setup failures are reported with the exception class name, and then the service
            // stops.
            DailyAudio.fallback(this, key, "setup:${e.javaClass.simpleName}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private var noisyRegistered = false
    private val noisy = object : BroadcastReceiver() {
        // An AUDIO_BECOMING_NOISY broadcast, such as an unplugged headset, pauses playback through
        // the same path as the pause button.
        override fun onReceive(c: Context, i: Intent) = pause()
    }

    override fun onDestroy() {
        activeKey = null
        player?.release()
        player = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus?.let { manager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION") manager.abandonAudioFocus(legacyFocus)
        }
        focus = null
        // Unregistering only when registered avoids the IllegalArgumentException thrown for an
        // unknown receiver.
        if (noisyRegistered) unregisterReceiver(noisy)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * activeKey is set by a keyed start that passes all checks and cleared in onDestroy, so other
     * code can read which key is playing.
     */
    companion object {
        /** مفتاح الصوت الذي تشغّله الخدمة حالياً، أو null. */
        var activeKey: String? = null
    }
}
