package com.evranix.quran_evranix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The tick armed just after each prayer: moves the countdown on to the following one. */
class PrayerNowReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action == PrayerNow.ACTION_TICK) PrayerNow.refresh(c)
    }
}
