package com.evranix.quran_evranix

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class CompassTest {
    private val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    /** A rotation about the vertical axis by [degrees], as the rotation-vector sensor reports it. */
    private fun turn(degrees: Double): SensorEvent {
        val half = Math.toRadians(degrees) / 2
        return SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat()))
            .setTimestamp(1).build()
    }

    @Test
    fun headingsStreamWhileDartListensAndPauseWithTheActivity() {
        sensors.addSensor(rotation)
        val dart = Dart()
        dart.listen("sakina/compass", mapOf("lat" to 21.4225, "lon" to 39.8262))
        dart.activity.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        sensors.sendSensorEventToListeners(turn(0.0))
        sensors.sendSensorEventToListeners(turn(90.0))
        val (north, turned) = dart.events.map { it as Map<*, *> }
        assertEquals(true, north["available"])
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, north["accuracy"])
        val declination = GeomagneticField(21.4225f, 39.8262f, 0f, System.currentTimeMillis()).declination
        assertEquals(declination.toDouble(), north["heading"] as Double, 0.05)
        // The declination shifts both; a quarter turn to the left turns the heading 90° west.
        assertEquals(90.0, ((north["heading"] as Double) - (turned["heading"] as Double) + 360) % 360, 0.01)

        dart.controller.pause()
        assertFalse(sensors.hasListener(dart.activity))
        dart.controller.resume()
        assertTrue(sensors.hasListener(dart.activity))
        dart.cancel("sakina/compass")
        assertFalse(sensors.hasListener(dart.activity))
        dart.controller.pause().resume()
        assertFalse(sensors.hasListener(dart.activity))
    }

    @Test
    fun withoutARotationSensorTheCompassIsUnavailable() {
        val dart = Dart()
        dart.listen("sakina/compass", null)
        assertEquals(listOf(mapOf("available" to false)), dart.events)
    }
}
