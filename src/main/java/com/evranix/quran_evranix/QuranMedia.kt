package com.evranix.quran_evranix

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/** Passes the playback notification's button presses to Dart over `sakina/media`. */
object QuranMedia {
    private var channel: MethodChannel? = null

    fun setChannel(c: MethodChannel) {
        channel = c
    }

    /** [action] is the button's name: prev, play, pause or next. Channels are main-thread only. */
    fun press(action: String) {
        Handler(Looper.getMainLooper()).post { channel?.invokeMethod(action, null) }
    }
}
