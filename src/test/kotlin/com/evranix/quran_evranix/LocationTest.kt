/*
 * Tests the locate call. It asks for coarse location permission, turns a second request away with
 * busy while one is pending, and answers with lat, lon and accuracy from a fix. It either uses or
 * rejects cached fixes depending on their age and on which providers are on. Time moves through
 * the main looper's idleFor, so the 45 s and 30 s time outs fire without real waiting.
 */
package com.evranix.quran_evranix

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = shadowOf(app.getSystemService(LocationManager::class.java))
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * Every fix has the same coordinates and 25 m accuracy, and its time is ageMs before now; the
     * tests change only the provider and the age.
     */
    private fun fix(provider: String, ageMs: Long) = Location(provider).apply {
        latitude = 21.4225; longitude = 39.8262; accuracy = 25f; time = System.currentTimeMillis() - ageMs
    }

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun oneRequestAsksPermissionAndAnswersWithTheFirstFix() {
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val dart = Dart()
        val reply = dart.send("locate")
        // The first locate is still waiting on the permission dialog, so the second one is refused
        // with busy at once.
        assertEquals("busy", dart.call("locate").code)
        assertTrue(shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.contains(coarse))
        shadowOf(app).grantPermissions(coarse)
        // The shadow activity does not answer the dialog by itself. The test grants the permission
        // in the shadow and then delivers the result with request code 201 by hand; the reply
        // comes only after a fix is simulated.
        dart.activity.onRequestPermissionsResult(201, arrayOf(coarse), intArrayOf(PackageManager.PERMISSION_GRANTED))
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 0))
        settle { reply.done }
        assertEquals(mapOf("lat" to 21.4225, "lon" to 39.8262, "accuracy" to 25f), reply.value)
    }

    @Test
    fun cachedFixesProvidersDenialAndTimeOuts() {
        val dart = Dart()
        // The dialog goes unanswered for 45 s, then the user declines.
        val unanswered = dart.send("locate")
        // The first request never gets a permission answer, and 45 s of looper time is enough for
        // it to fail with the time out message.
        pass(45_000)
        assertEquals("Location timed out", unanswered.message)
        val declined = dart.send("locate")
        dart.activity.onRequestPermissionsResult(201, arrayOf(coarse), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Location permission declined", declined.message)

        shadowOf(app).grantPermissions(coarse)
        // No provider on: the newest fix of the past week, else an error.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals("Location services are off", dart.call("locate").message)
        // The passive fix is 8 days old and the GPS fix is 2 days old. Both carry the same
        // coordinates, so the check only proves that a cached fix is returned once one young
        // enough exists.
        lm.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 8 * 86_400_000L))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 2 * 86_400_000L))
        assertEquals(21.4225, (dart.call("locate").value as Map<*, *>)["lat"])

        // A network fix younger than 6 h answers at once; an older one waits 30 s for a new one.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 3_600_000L))
        assertEquals(25f, (dart.call("locate").value as Map<*, *>)["accuracy"])
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 7 * 3_600_000L))
        val waiting = dart.send("locate")
        // At 29 s the reply is still pending; one more second reaches the 30 s wait, and the time
        // out error arrives.
        pass(29_000)
        assertEquals(false, waiting.done)
        pass(1_000)
        assertEquals("Location timed out", waiting.message)
    }
}
