/*
 * Tests the prayer countdown. setPrayerNow takes named times, shows the next one in a notice and a
 * home screen widget, and arms a tick alarm 1.5 s after that prayer; delivering the tick moves
 * everything on to the following prayer. The notice opens a screen that lists all the times, laid
 * out right to left. With the countdown off no notice is posted, and resumeCheck records a prayer
 * whose tick never ran as missed in alarmDiag.
 */
package com.evranix.quran_evranix

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

// The app's own classes are instrumented here, so that their clock is the one the test sets.
@Config(instrumentedPackages = ["com.evranix.quran_evranix"])
@RunWith(RobolectricTestRunner::class)
class PrayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Noon today in the default time zone. The items sit at 6:00, 12:01 and 15:00, so at noon
     * Dhuhr is next.
     */
    private val noon = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    private val items = listOf(
        mapOf("n" to "الفجر", "at" to noon - 6 * 3_600_000L),
        mapOf("n" to "الظهر", "at" to noon + 60_000L),
        mapOf("n" to "العصر", "at" to noon + 3 * 3_600_000L),
    )

    /**
     * Collects the text of each TextView under v, depth first in child order, so neighbouring
     * labels keep their order in the list.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * single fails the test unless exactly one tick alarm is armed.
     */
    private fun tick() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .single { shadowOf(it.operation).savedIntent.action == PrayerNow.ACTION_TICK }

    @Test
    fun theCountdownWidgetAndTickFollowTheNextPrayer() {
        SystemClock.setCurrentTimeMillis(noon)
        val dart = Dart()
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        dart.call("setPrayerNow", mapOf("items" to items))
        // A widget placed now fills itself; later ones follow each refresh.
        val widget = awm.createWidget(PrayerWidget::class.java, R.layout.widget_prayer)
        assertEquals("الصلاة القادمة: الظهر", nm.getNotification(9410).extras.getString("android.title"))
        assertTrue(texts(awm.getViewFor(widget)).containsAll(listOf("الظهر", PrayerNow.fmt(noon + 60_000L))))
        // The tick is due 1,500 ms after the next prayer: 12:01 is noon plus 60,000 ms, and adding
        // 1.5 s gives noon plus 61,500 ms.
        assertEquals(noon + 61_500L, tick().triggerAtMs)

        val screen = Robolectric.buildActivity(PrayerScreenActivity::class.java,
            shadowOf(nm.getNotification(9410).contentIntent).savedIntent).setup().get()
        val shown = texts(screen.window.decorView)
        // The heading and the next prayer's name are neighbours in the view tree, so the name
        // directly follows the heading in the text list.
        assertEquals("الظهر", shown[shown.indexOf("الصلاة القادمة") + 1])
        assertTrue(shown.containsAll(listOf("الفجر", "العصر", PrayerNow.fmt(noon + 3 * 3_600_000L))))
        // In Arabic each row runs right to left: the name stands right of its time.
        val asr = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "العصر", View.FIND_VIEWS_WITH_TEXT) }.single()
        // getChildAt(1) is the row's second child; the Asr label's left edge has to be further
        // right than that child's.
        assertTrue(asr.left > (asr.parent as ViewGroup).getChildAt(1).left)

        // The clock is set to the tick time and the tick is delivered the way Android would, after
        // which Asr is shown as next and its own tick is armed 1.5 s after it.
        SystemClock.setCurrentTimeMillis(noon + 61_500L)
        deliver(tick().operation)
        assertEquals("الصلاة القادمة: العصر", nm.getNotification(9410).extras.getString("android.title"))
        assertTrue(texts(awm.getViewFor(widget)).contains("العصر"))
        assertEquals(noon + 3 * 3_600_000L + 1_500L, tick().triggerAtMs)
    }

    @Test
    fun countdownOffRemovesTheNoticeAndAnUnseenPrayerIsMissed() {
        SystemClock.setCurrentTimeMillis(noon)
        val dart = Dart()
        dart.call("setPrayerNow", mapOf("items" to items, "countdown" to false))
        // Nothing is posted under the notice id read in the test above.
        assertNull(nm.getNotification(9410))

        // The Dhuhr tick never ran; the app comes back ten minutes after it.
        SystemClock.setCurrentTimeMillis(noon + 10 * 60_000L)
        dart.call("resumeCheck")
        // alarmDiag answers with a JSON string, and its missed field joins the prayer name and its
        // time with a vertical bar.
        val diag = JSONObject(dart.call("alarmDiag").value as String)
        assertEquals("الظهر|${noon + 60_000L}", diag.getString("missed"))
    }
}
