/*
 * Installs an APK file over the running app through a PackageInstaller session, on a new thread.
 * The file is copied into the session, then committed with a broadcast PendingIntent. The install
 * result therefore arrives later, at InstallResultReceiver, with action ACTION. Any failure before
 * or during the commit is shown as a toast. `reason` turns a failure status from that broadcast
 * into a message.
 */
package com.evranix.quran_evranix

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.io.File
import java.io.FileInputStream

object ApkInstaller {

    /**
     * Used as the broadcast action, and checked by the receiver side to match this installer's
     * callbacks.
     */
    const val ACTION = "com.evranix.quran_evranix.INSTALL_RESULT"

    /** Result callback → read from InstallResultReceiver. */
    fun install(c: Context, file: File) {
        // The thread holds only the application context, so it never keeps a short-lived caller
        // context alive.
        val app = c.applicationContext
        // Runs on a background thread so the UI is never blocked; a failure is shown as a toast.
        Thread {
            try {
                val installer = app.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // Limits the session to this app's own package, so a file for another package
                // fails at commit.
                params.setAppPackageName(app.packageName)
                params.setSize(file.length())
                val id = installer.createSession(params)
                val session = installer.openSession(id)
                try {
                    // Streams the whole file into a single entry from offset 0, using a 256 KiB
                    // buffer. fsync flushes the bytes to storage before commit reads them.
                    FileInputStream(file).use { input ->
                        session.openWrite("base.apk", 0, file.length()).use { out ->
                            input.copyTo(out, 256 * 1024)
                            session.fsync(out)
                        }
                    }
                    // FLAG_MUTABLE on API 31+; the result is delivered to InstallResultReceiver.
                    val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0
                    val callback = Intent(app, InstallResultReceiver::class.java)
                            .setAction(ACTION).setPackage(app.packageName)
                    // The session id is the request code, so each session gets its own
                    // PendingIntent. Without it, FLAG_UPDATE_CURRENT would overwrite a pending one
                    // from another session.
                    val pending = PendingIntent.getBroadcast(app, id, callback,
                            PendingIntent.FLAG_UPDATE_CURRENT or mutable)
                    session.commit(pending.intentSender)
                } catch (e: Exception) {
                    // Drops the half-written session, then rethrows so the outer catch shows the
                    // toast.
                    try { session.abandon() } catch (_: Exception) {}
                    throw e
                } finally {
                    try { session.close() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                // Falls back to the exception's class name when it has no message.
                toast(app, "تعذر بدء التثبيت: ${e.message ?: e.javaClass.simpleName}")
            }
        }.start()
    }

    fun toast(c: Context, m: String) {
        // The worker thread has no Looper, so the toast is posted to the main thread.
        val h = Handler(Looper.getMainLooper())
        h.post { Toast.makeText(c, m, Toast.LENGTH_LONG).show() }
    }

    /** Maps a PackageInstaller status to a human-readable Arabic message. */
    fun reason(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "يتعارض التحديث مع نسخة مثبّتة."
        PackageInstaller.STATUS_FAILURE_STORAGE -> "المساحة غير كافية. أفرغ مساحة وحاول مرة أخرى."
        PackageInstaller.STATUS_FAILURE_INVALID -> "ملف التحديث غير صالح."
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "التحديث غير متوافق مع هذا الجهاز."
        PackageInstaller.STATUS_FAILURE_ABORTED -> "أُلغي التثبيت."
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "منع النظام التثبيت."
        else -> "فشل التثبيت."
    }
}
