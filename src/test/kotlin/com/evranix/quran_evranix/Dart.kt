package com.evranix.quran_evranix

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Dart side: starts the app as the launcher does and talks to it over its channels. */
class Dart(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /** What the app sent to Dart with invokeMethod, and the events it streamed. */
    val heard = mutableListOf<Pair<String, Any?>>()
    val events = mutableListOf<Any?>()

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode; message = errorMessage; done = true
        }
        override fun notImplemented() { code = "notImplemented"; done = true }
    }

    /** Calls [method]; the answer may come later, as with a picker. */
    fun send(method: String, args: Any? = null, channel: String = "sakina/device") =
        Reply().also { messenger.call(channel, method, args, it) }

    /** Calls [method] and waits, running the main looper, until the app answers. */
    fun call(method: String, args: Any? = null, channel: String = "sakina/device") =
        send(method, args, channel).also { reply -> settle { reply.done } }

    fun hear(channel: String) = messenger.listen(channel) { heard += it.method to it.arguments }

    fun listen(channel: String, args: Any?) = messenger.listen(channel, args, object : EventChannel.EventSink {
        override fun success(event: Any?) { events += event }
    })

    fun cancel(channel: String) = messenger.cancel(channel, null)
}

/** Runs the main looper until [done] holds, for about five seconds at most. */
fun settle(done: () -> Boolean): Boolean {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(5)
    }
    return false
}

/**
 * Delivers an alarm's or a notification button's broadcast as Android does: to the receiver that
 * its component names. Robolectric only matches manifest receivers by their intent filters.
 */
fun deliver(pending: PendingIntent?) = deliver(shadowOf(pending).savedIntent)

fun deliver(intent: Intent) {
    val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance()
    (receiver as BroadcastReceiver).onReceive(RuntimeEnvironment.getApplication(), intent)
}
