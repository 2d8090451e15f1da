/*
 * Drives the update flow end to end against a local HTTP server that serves a fixed body with a
 * known SHA-256. A download is started through Dart, and the recorded service intent is then run
 * by hand. The test checks the final state, the notification, the file on disk, and how
 * installUpdate refuses a missing permission, a foreign path and a foreign signer. Further tests
 * cover a digest mismatch, recovery of a file already on disk, clearing of artifacts, and how
 * install results are written to prefs.
 */
package com.evranix.quran_evranix

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Bytes cycle through 0 to 250, so for example index 300 holds 49 (300 % 251).
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character digest.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    /**
     * Port 0 lets the system pick a free port, which download reads back through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        server.createContext("/app.apk") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        // dlState is set through the class, so it outlives a test; resetting it keeps an earlier
        // ready or failed state from leaking in.
        UpdateDownloadService.dlState = "idle"
        dart = Dart()
    }

    @After
    fun tearDown() = server.stop(0)

    @Suppress("UNCHECKED_CAST")
    private fun download(sha256: String): Map<String, Any?> {
        // Clearing the list makes nextStartedService below return the intent from this call.
        shadowOf(app).clearStartedServices()
        dart.call("startUpdateDownload", mapOf("url" to "http://127.0.0.1:${server.address.port}/app.apk",
            "sha256" to sha256, "size" to body.size, "versionName" to "1.1.0", "versionCode" to 2))
        // Robolectric records started services without running them, so the test builds the
        // service from that intent and runs create and startCommand itself.
        Robolectric.buildService(UpdateDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        settle { UpdateDownloadService.dlState != "running" }
        return dart.call("updateDownloadState").value as Map<String, Any?>
    }

    @Test
    fun anUpdateDownloadsVerifiedAndAnUntrustedSignerIsRefused() {
        val state = download(sha)
        assertEquals("ready", state["state"])
        val apk = UpdateDownloadService.apkFile(app)
        assertEquals(apk.path, state["path"])
        assertTrue(body.contentEquals(apk.readBytes()))
        // Notification 4202 marks a finished download, and its tap intent opens the /updates
        // route.
        assertEquals("/updates", shadowOf(nm.getNotification(4202).contentIntent).savedIntent.getStringExtra("route"))

        assertEquals("permission", dart.call("installUpdate", mapOf("path" to apk.path)).value)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Any path other than apkFile's is answered with an error whose message is Invalid path.
        assertEquals("Invalid path", dart.call("installUpdate", mapOf("path" to apk.path + ".copy")).message)
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature("30820102")))
        // The package name and version code 2 match the download, so only the signer differs and
        // the mismatch answer comes from it.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = app.packageName; longVersionCode = 2; signingInfo = signing
        })
        assertEquals("mismatch", dart.call("installUpdate", mapOf("path" to apk.path)).value)
    }

    @Test
    fun aWrongDigestFailsRecoveryChecksTheFileAndClearingRemovesAll() {
        // The digest is well formed at 64 hex characters but does not match the body.
        val failed = download("00".repeat(32))
        assertEquals("failed", failed["state"])
        // After a failure, neither the partial file nor the finished file is left behind, and
        // notification 4203 is posted.
        assertFalse(UpdateDownloadService.partFile(app).exists() || UpdateDownloadService.apkFile(app).exists())
        assertTrue(nm.getNotification(4203) != null)

        val apk = UpdateDownloadService.apkFile(app).apply { writeBytes(body) }
        val ready = mapOf("sha256" to sha, "size" to body.size, "versionCode" to 2)
        // Size and versionCode match but the digest does not, so recovery must hash the file
        // rather than only check that it exists.
        assertFalse(dart.call("recoverReadyUpdate", ready + ("sha256" to "ab".repeat(32))).value as Boolean)
        assertTrue(dart.call("recoverReadyUpdate", ready).value as Boolean)

        // After clearing, the apk and both update records in prefs are gone.
        assertTrue(dart.call("clearUpdateArtifacts", mapOf("versionCode" to 1)).value as Boolean)
        assertFalse(apk.exists())
        assertNull(UpdateDownloadService.prefs(app).getString("flutter.update_ready_v1", null))
        assertNull(UpdateDownloadService.prefs(app).getString("flutter.update_target_v1", null))
    }

    @Test
    fun theInstallResultIsRecorded() {
        // Each delivery copies this intent and adds one status, so the two results do not share
        // extras.
        val result = Intent(app, InstallResultReceiver::class.java).setAction(ApkInstaller.ACTION)
        deliver(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        val prefs = UpdateDownloadService.prefs(app)
        assertEquals("ok", prefs.getString("flutter.update_install_result_v1", null))
        deliver(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        // A failure overwrites the earlier ok as fail, then the status code, then
        // ApkInstaller.reason for that code, joined by colons.
        assertEquals("fail:${PackageInstaller.STATUS_FAILURE_STORAGE}:" + ApkInstaller.reason(PackageInstaller.STATUS_FAILURE_STORAGE),
            prefs.getString("flutter.update_install_result_v1", null))
    }
}
