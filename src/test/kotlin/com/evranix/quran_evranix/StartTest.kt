/*
 * Checks what starting the app through the Dart test helper does when the launch intent carries a
 * route. The route is handed out once over the sakina/route channel, and a later intent reaches
 * the listener as an open call. Two daily alarms are scheduled, at 9 and 21 local time. Cache
 * folders and stale update files planted beforehand must all be gone, which shows the sweep
 * deletes them.
 */
package com.evranix.quran_evranix

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startHandsTheRouteOverArmsBothDailyAlarmsAndSweepsTheCache() {
        // Each folder gets a file inside, and the later check asks whether the folder itself
        // exists, so the folder must be removed along with its contents.
        val swept = listOf("share", "audio-export", "audio-import").map { File(app.cacheDir, it) }
        swept.forEach { it.mkdirs(); File(it, "old").writeText("x") }
        // An update that is not newer than the installed version, and a download nobody runs.
        val stale = listOf(UpdateDownloadService.apkFile(app), UpdateDownloadService.partFile(app))
        stale.forEach { it.parentFile?.mkdirs(); it.writeText("x") }
        UpdateDownloadService.prefs(app).edit().putString("flutter.update_ready_v1", "{\"versionCode\":1}").apply()
        val dart = Dart(Intent(app, MainActivity::class.java).putExtra("route", "/adhkar"))
        dart.hear("sakina/route")
        assertEquals("/adhkar", dart.call("take", channel = "sakina/route").value)
        // A second take gives null, so the launch route can be read only once.
        assertNull(dart.call("take", channel = "sakina/route").value)
        // The new intent goes to the listener registered by hear, which records it as the pair
        // open to /quran.
        dart.controller.newIntent(Intent().putExtra("route", "/quran"))
        assertEquals(listOf("open" to "/quran"), dart.heard)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .associate { shadowOf(it.operation).savedIntent.getStringExtra("key") to it.triggerAtMs }
        assertEquals(setOf("morning", "evening"), alarms.keys)
        // Trigger times are converted in the default time zone, so the expected 9 and 21 are local
        // hours.
        val hours = alarms.mapValues { Calendar.getInstance().apply { timeInMillis = it.value }.get(Calendar.HOUR_OF_DAY) }
        assertEquals(mapOf("morning" to 9, "evening" to 21), hours)
        assertTrue(settle { (swept + stale).none { it.exists() } })
    }
}
