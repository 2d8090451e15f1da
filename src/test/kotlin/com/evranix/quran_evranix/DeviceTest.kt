package com.evranix.quran_evranix

import android.content.Intent
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun devicePagesAndFacts() {
        val dart = Dart()
        val pages = mapOf(
            "locationSettings" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            "appSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "batterySettings" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "notificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "appInfoSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openTanzil" to Intent.ACTION_VIEW,
        )
        for ((method, action) in pages) {
            // Each call answers true before its page is checked. nextStartedActivity pops the
            // started activity from the queue, so each pass of the loop sees only the page its own
            // call opened.
            assertEquals(method, true, dart.call(method).value)
            val opened = shadowOf(dart.activity).nextStartedActivity
            assertEquals(method, action, opened.action)
        }

        assertEquals(false, dart.call("batteryUnrestricted").value)
        // The shadow power manager starts with the package not exempt, which is why the first
        // answer is false; marking it exempt flips the next answer.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, dart.call("batteryUnrestricted").value)

        dart.call("keepScreenOn", mapOf("on" to true))
        assertTrue(dart.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        dart.call("keepScreenOn", mapOf("on" to false))
        assertEquals(0, dart.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        assertEquals(true, dart.call("vibrate", mapOf("complete" to true)).value)
        // The vibrator shadow keeps the length of the last vibration: 80 ms with complete set to
        // true, and 25 ms when no arguments are given.
        assertEquals(80L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        dart.call("vibrate")
        assertEquals(25L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

        assertEquals("1.0.0 (1)", dart.call("appVersion").value)
        assertEquals(1L, dart.call("appVersionCode").value)
        assertEquals("notImplemented", dart.call("unknown").code)
    }
}
