package com.evranix.quran_evranix

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AdhanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        dart = Dart()
        shadowOf(app).clearStartedServices()
    }

    @Test
    fun aFiredAdhanPlaysThroughAdhanService() {
        val at = System.currentTimeMillis() + 60_000
        UpdateDownloadService.prefs(app).edit().putString("flutter.card_frame", "gold").apply()
        assertEquals(1, dart.call("nativeReplace", listOf(mapOf("id" to 7, "at" to at, "adhan" to true, "sound" to "adhan_rifaat",
            "title" to "الظهر", "body" to "سورة الكهف ﷺ ٣", "image" to "notif_day", "channel" to "reminders5_prayer_adhan_rifaat"))).value)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .first { it.triggerAtMs == at }
        deliver(alarm.operation)
        val started = shadowOf(app).nextStartedService
        assertEquals("adhan_rifaat", started.getStringExtra("sound"))
        val service = Robolectric.buildService(AdhanService::class.java, started).create().startCommand(0, 1).get()
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals(NativeAlarms.playbackChannel, notice.channelId)
        assertEquals("الظهر", notice.extras.getString("android.title"))
        // The banner: the day scene, framed in the frame the user picked, showing the body.
        @Suppress("DEPRECATION")
        val banner = notice.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!
        assertEquals(banner.width, 2 * banner.height)
        assertEquals(0xFFE8CF8A.toInt(), banner.getPixel(2, banner.height / 2))
        assertEquals(0xFF4A90C2.toInt(), banner.getPixel(banner.width / 2, banner.height / 5))
        assertTrue(banner.getPixel(banner.width / 2, banner.height * 208 / 512) != 0xFF4A90C2.toInt())
        assertTrue(dart.call("lastAdhan").value.toString().endsWith("تم التشغيل: " + NativeAlarms.label("adhan_rifaat")))
        // The sound ends, and the service with it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun silentModeAndDndHoldTheLoudSoundUnlessAllowed() {
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        val silent = "الهاتف على الوضع الصامت"
        assertEquals("إشعار بس: $silent", dart.call("testAdhan", mapOf("sound" to "adhan_ismail")).value)
        assertEquals("الأذان بالإشعار بس: $silent", shadowOf(nm).getNotification(-1).extras.getString("android.text"))
        assertNull(shadowOf(app).nextStartedService)

        dart.call("adhanPrefs", mapOf("onSilent" to true))
        val played = "تم التشغيل: " + NativeAlarms.label("adhan_ismail")
        assertEquals(played, dart.call("testAdhan", mapOf("sound" to "adhan_ismail")).value)
        assertNotNull(shadowOf(app).nextStartedService)

        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertEquals("إشعار بس: وضع عدم الإزعاج مفعّل", dart.call("testAdhan", mapOf("sound" to "adhan_ismail")).value)
        assertEquals(played, dart.call("testAdhan", mapOf("sound" to "adhan_ismail", "alarm" to true)).value)
    }

    @Test
    fun aSoundThatCannotPlayFallsBackAndTheStopButtonEndsPlayback() {
        val play = Intent(app, AdhanService::class.java).setAction("play").putExtra("title", "العصر")
        val failed = Robolectric.buildService(AdhanService::class.java, Intent(play).putExtra("sound", "adhan_none"))
            .create().startCommand(0, 1).get()
        assertEquals("العصر", shadowOf(nm).getNotification(9406).extras.getString("android.title"))
        assertTrue(shadowOf(failed).isStoppedBySelf)

        val controller = Robolectric.buildService(AdhanService::class.java, Intent(play).putExtra("sound", "adhan_husary"))
            .create().startCommand(0, 1)
        val stop = shadowOf(controller.get()).lastForegroundNotification.actions.single { it.title == "إيقاف" }
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
