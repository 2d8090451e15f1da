/*
 * Handles the status broadcast from a PackageInstaller session. When user action is pending, it
 * launches the system's confirmation screen. Otherwise it stores the result under
 * "flutter.update_install_result_v1" as "ok" or "fail:<status>:<reason>", and on failure it also
 * shows the reason in a toast.
 */
package com.evranix.quran_evranix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** يستقبل نتيجة جلسة تثبيت التحديث. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // A broadcast without a status is treated as a failure.
        val status = i.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val prefs = UpdateDownloadService.prefs(c)
        // Nothing is stored here, so the result key keeps its earlier value until a final status
        // arrives.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
            if (confirm != null) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // receiver's context, not from an activity.
                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {
                    // تعذّر فتح شاشة التأكيد: نوجّه المستخدم إلى صفحة التحديثات.
                    ApkInstaller.toast(
                        c,
                        "أكمل التثبيت من صفحة التحديثات في سكينة.",
                    )
                    try {
                        // The "route" extra asks MainActivity to open "/updates".
                        c.startActivity(
                            Intent(c, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("route", "/updates"),
                        )
                    } catch (_: Exception) {
                    }
                }
            }
            return
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            prefs.edit().putString("flutter.update_install_result_v1", "ok").apply()
            return
        }
        // The status code and its reason are both kept in the stored string, for example
        // "fail:<status>:<reason>".
        val reason = ApkInstaller.reason(status)
        prefs.edit()
            .putString("flutter.update_install_result_v1", "fail:$status:$reason")
            .apply()
        ApkInstaller.toast(c, reason)
    }
}
