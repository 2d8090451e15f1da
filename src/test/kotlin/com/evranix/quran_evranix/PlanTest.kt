/*
 * Tests the native alarm plan. nativeReplace keeps upcoming entries and arms one fire alarm for
 * each. nativeTail holds later entries, and a nightly refill alarm promotes them a whole day at a
 * time; boot arms everything again. PlanSlice.promote and horizonDays are also checked directly
 * against a capped list. Each test sets its clock through SystemClock.
 */
package com.evranix.quran_evranix

import android.app.AlarmManager
import android.content.Intent
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

// The app's own classes are instrumented here, so that their clock is the one the test sets.
@Config(instrumentedPackages = ["com.evranix.quran_evranix"])
@RunWith(RobolectricTestRunner::class)
class PlanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = app.getSystemService(AlarmManager::class.java)
    private val am = shadowOf(alarms)
    /**
     * t0 is a fixed noon in the default time zone; h and d are one hour and one day in
     * milliseconds.
     */
    private val t0 = Calendar.getInstance().apply { set(2026, Calendar.JUNE, 10, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    private val h = 3_600_000L
    private val d = 24 * h

    /**
     * Keeps the scheduled alarms whose saved intent has the given action, which tells fire, refill
     * and other alarms apart.
     */
    private fun armed(action: String) = am.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }
    private fun entry(id: Int, at: Long) = mapOf("id" to id, "at" to at, "title" to "تذكير", "channel" to "reminders")

    @Before
    fun setUp() {
        SystemClock.setCurrentTimeMillis(t0)
    }

    @Test
    fun thePlanIsArmedRefilledNightlyAndReArmedOnBoot() {
        val dart = Dart()
        // The entries sit at t0 minus 1 h, plus 1 h, plus 1 d and plus 2 d. The past entry is
        // dropped, so three are kept and armed, and the last of them, two days ahead, gives the
        // horizon of 2.
        val plan = listOf(-h, h, d, 2 * d).mapIndexed { i, off -> entry(i + 1, t0 + off) }
        assertEquals(3, dart.call("nativeReplace", plan).value)
        assertEquals(3, dart.call("nativeCount").value)
        assertEquals(3, armed(NativeAlarms.ACTION_FIRE).size)
        assertEquals(2, dart.call("nativeHorizon").value)

        // Eighteen tail entries, one a day from day 3 to day 20, are all held until the refill
        // alarm below is delivered.
        assertEquals(18, dart.call("nativeTail", (3..20).map { entry(100 + it, t0 + it * d) }).value)
        deliver(armed(NativeAlarms.ACTION_REFILL).single().operation)
        // Days 3 to 13 move up; the rest wait, and the horizon is now long enough.
        assertEquals(14, dart.call("nativeCount").value)
        // 14 is the three plan entries plus eleven days from day 3 to day 13, and day 13 becomes
        // the horizon.
        assertEquals(13, dart.call("nativeHorizon").value)
        // With a 13-day horizon, a refill called directly promotes nothing.
        assertEquals(0, dart.call("nativeRefill").value)

        // All alarms are cancelled first, so the counts after the boot broadcast show only what
        // was armed on boot: 14 fire alarms, one refill and two with the action scheduled.
        am.scheduledAlarms.forEach { alarms.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The condition is already true, so this idles the looper once and lets the broadcast run.
        settle { true }
        assertEquals(14, armed(NativeAlarms.ACTION_FIRE).size)
        assertEquals(1, armed(NativeAlarms.ACTION_REFILL).size)
        assertEquals(2, armed("scheduled").size)
    }

    @Test
    fun theRefillRunsTheSameNightAndReachesAcrossTheYearsEnd() {
        fun at(month: Int, day: Int, hour: Int, minute: Int = 0) =
            Calendar.getInstance().apply { set(2026, month, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val dart = Dart()
        // Month index 12 in a lenient Calendar rolls over into January of the next year, so these
        // are twelve entries at 5:00 on January 4 to 15.
        val january = (4..15).map { entry(100 + it, at(Calendar.JANUARY + 12, it, 5)) }
        SystemClock.setCurrentTimeMillis(at(Calendar.DECEMBER, 17, 1))
        dart.call("nativeTail", january)
        // With the clock at 1:00, the refill is armed for 3:20 on the same night, not the next
        // one.
        assertEquals(at(Calendar.DECEMBER, 17, 3, 20), armed(NativeAlarms.ACTION_REFILL).single().triggerAtMs)

        SystemClock.setCurrentTimeMillis(at(Calendar.DECEMBER, 28, 12))
        // Days 32 to 34 roll into the new year. All six entries lie ahead of noon on the 28th, so
        // all are kept, and the horizon is six days.
        assertEquals(6, dart.call("nativeReplace", (29..34).map { entry(it, at(Calendar.DECEMBER, it, 5)) }).value)
        assertEquals(6, dart.call("nativeHorizon").value)
        // The January tail set above is still held, and the refill promotes seven of its entries,
        // for 13 in all.
        assertEquals(7, dart.call("nativeRefill").value)
        assertEquals(13, dart.call("nativeCount").value)
    }

    @Test
    fun promotionTakesWholeDaysWithinTheCapAndTheHorizon() {
        // An empty plan has a horizon of zero.
        assertEquals(0, PlanSlice.horizonDays(emptyList(), t0))
        // A horizon of a week or more needs nothing.
        assertEquals(emptyList<Int>(), PlanSlice.promote(listOf(t0 + 7 * d), listOf(t0 + 8 * d), t0))
        // Tomorrow to day 13, whole days; today and day 14 stay in the tail.
        val tail = listOf(t0 + h, t0 + d, t0 + d + h, t0 + 13 * d, t0 + 14 * d)
        // The results are indexes into the tail: 1, 2 and 3 are the entries at one day, one day
        // plus an hour, and thirteen days. Index 0 lies on today and index 4 on day 14.
        assertEquals(listOf(1, 2, 3), PlanSlice.promote(emptyList(), tail, t0))
        // A day that no longer fits under the cap ends the selection.
        val nearlyFull = List(PlanSlice.CAP - 2) { t0 }
        // With CAP - 2 entries, two slots are free. Day 1's single entry fits, but day 2's pair
        // would need three slots, so the selection stops after index 0.
        assertEquals(listOf(0), PlanSlice.promote(nearlyFull, listOf(t0 + d, t0 + 2 * d, t0 + 2 * d, t0 + 3 * d), t0))
        // A plan already at the cap takes nothing.
        assertEquals(emptyList<Int>(), PlanSlice.promote(List(PlanSlice.CAP) { t0 }, tail, t0))

        // The plan itself keeps the earliest 480.
        assertEquals(480, Dart().call("nativeReplace", (1..481).map { entry(it, t0 + it * 60_000L) }).value)
        // The latest entry, the 481st, has no fire alarm, so it was the one dropped.
        assertTrue(armed(NativeAlarms.ACTION_FIRE).none { it.triggerAtMs == t0 + 481 * 60_000L })
    }
}
