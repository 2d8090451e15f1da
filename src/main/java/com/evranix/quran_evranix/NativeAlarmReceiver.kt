/*
 * Dispatches broadcasts by action to NativeAlarms. A fired alarm passes its "id" extra, or -1 if
 * it is absent, to fire. A refill alarm runs refill and then ensureRefill. Boot, package
 * replacement, time and timezone changes trigger rearm, and all other actions are ignored.
 */
package com.evranix.quran_evranix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** يستقبل المنبّهات المجدولة وأحداث النظام التي تستلزم إعادة الجدولة. */
class NativeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            NativeAlarms.ACTION_FIRE ->
                NativeAlarms.fire(context, intent.getIntExtra("id", -1))
            NativeAlarms.ACTION_REFILL -> {
                NativeAlarms.refill(context)
                NativeAlarms.ensureRefill(context)
            }
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> NativeAlarms.rearm(context)
        }
    }
}
