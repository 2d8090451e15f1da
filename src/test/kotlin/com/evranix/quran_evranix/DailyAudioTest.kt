package com.evranix.quran_evranix

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DailyAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        dart = Dart()
        shadowOf(app).clearStartedServices()
    }

    private fun buttons(id: Int) = shadowOf(nm).getNotification(id).actions.map { it.title.toString() }

    @Test
    fun theMorningAudioPlaysAtNineWithPauseAndStop() {
        dart.call("dailyAudioPrefs", mapOf("evening" to false))
        assertEquals(mapOf("morning" to true, "evening" to false), dart.call("dailyAudioState").value)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(9, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }.get(Calendar.HOUR_OF_DAY))

        deliver(alarm.operation)
        val controller = Robolectric.buildService(DailyAudioService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        settle { true }
        val copy = File(app.filesDir, "daily_audio/morning.mp3")
        assertArrayEquals(app.resources.openRawResource(R.raw.daily_morning).readBytes(), copy.readBytes())
        assertEquals(listOf("إيقاف مؤقت", "إيقاف"), buttons(9200))

        val pause = shadowOf(shadowOf(nm).getNotification(9200).actions[0].actionIntent).savedIntent
        controller.withIntent(pause).startCommand(0, 2)
        assertEquals("متوقف مؤقتًا", shadowOf(nm).getNotification(9200).extras.getString("android.text"))
        val resume = shadowOf(shadowOf(nm).getNotification(9200).actions[0].actionIntent).savedIntent
        controller.withIntent(resume).startCommand(0, 3)
        assertEquals(listOf("إيقاف مؤقت", "إيقاف"), buttons(9200))
    }

    @Test
    fun nothingStartsWithNotificationsOffOrAfterSkippingTheDay() {
        shadowOf(nm).setNotificationsEnabled(false)
        deliver(DailyAudio.alarm(app, "morning"))
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(nm).setNotificationsEnabled(true)

        // Music already playing: the automatic start gives way to the fallback notification.
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        deliver(DailyAudio.alarm(app, "evening"))
        val service = Robolectric.buildService(DailyAudioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(9200, shadowOf(service).lastForegroundNotificationId)
        assertEquals(listOf("تشغيل", "تخطي اليوم"), buttons(9102))
        deliver(shadowOf(nm).getNotification(9102).actions[1].actionIntent)
        assertNull(shadowOf(nm).getNotification(9102))
        deliver(DailyAudio.alarm(app, "evening"))
        assertNull(shadowOf(app).nextStartedService)

        // The playback channel turned off: the automatic start still goes to the foreground, then ends.
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(false)
        nm.createNotificationChannel(NotificationChannel("daily_audio_playback_v1", "x", NotificationManager.IMPORTANCE_NONE))
        deliver(DailyAudio.alarm(app, "morning"))
        val off = Robolectric.buildService(DailyAudioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(9200, shadowOf(off).lastForegroundNotificationId)
        assertNull(DailyAudioService.activeKey)
    }
}
