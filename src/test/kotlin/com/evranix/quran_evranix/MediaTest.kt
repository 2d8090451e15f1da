/*
 * Checks the media channel. show starts the playback service, whose foreground notice carries the
 * text and previous, pause or play, and next buttons. A button's intent, fed back to the service,
 * reaches Dart as a method call on sakina/media, and hide stops the service and clears the notice.
 * Each intent the app starts is fed by hand to one service controller, with a start id that rises
 * each time.
 */
package com.evranix.quran_evranix

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun playbackControlsShowAndTheirButtonsReachDart() {
        val dart = Dart()
        dart.hear("sakina/media")
        // Clears the services started while the activity was set up, so nextStartedService below
        // returns the one that show started.
        shadowOf(app).clearStartedServices()
        val show = mapOf("title" to "الفاتحة", "text" to "الآية ١", "playing" to true, "prev" to true, "next" to true)
        assertEquals(true, dart.call("show", show, "sakina/media").value)
        val controller = Robolectric.buildService(QuranMediaService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val shadow = shadowOf(controller.get())
        var notice = shadow.lastForegroundNotification
        assertEquals("الآية ١", notice.extras.getString("android.text"))
        assertEquals(listOf("السابق", "إيقاف مؤقت", "التالي"), notice.actions.map { it.title.toString() })

        // The third button, next, is delivered to the service as a start command. Its call to Dart
        // arrives through the looper, which is why settle waits for it.
        controller.withIntent(shadowOf(notice.actions[2].actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(settle { dart.heard.isNotEmpty() })
        assertEquals(listOf("next" to null), dart.heard)

        dart.call("show", show + ("playing" to false), "sakina/media")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        notice = shadow.lastForegroundNotification
        // The middle title follows the playing flag: pause while playing, play once playing is
        // false.
        assertEquals(listOf("السابق", "تشغيل", "التالي"), notice.actions.map { it.title.toString() })

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.allNotifications.size)
        dart.call("hide", null, "sakina/media")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
        assertTrue(shadow.isStoppedBySelf)
        assertTrue(nm.allNotifications.isEmpty())
    }
}
