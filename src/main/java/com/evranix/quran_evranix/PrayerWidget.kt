package com.evranix.quran_evranix

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** The home-screen countdown widget; PrayerNow fills every placed instance. */
class PrayerWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        PrayerNow.refresh(c)
    }
}
