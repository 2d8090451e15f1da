/*
 * Tests the document picker calls. A picked backup's text goes back to Dart; a second call while
 * the picker is open gets busy, a cancel gets null and a file above one megabyte gets TOO_BIG. An
 * audio archive is copied to a file the user creates, and a picked archive is copied into the
 * cache. Each test reads the request the activity started and answers it through the shadow
 * activity.
 */
package com.evranix.quran_evranix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = shadowOf(app.contentResolver)

    /** The user picks [bytes] in the document picker that the app opened for [dart]. */
    private fun pick(dart: Dart, bytes: ByteArray?): Intent {
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        val uri = Uri.parse("content://documents/${request.requestCode}")
        bytes?.let { resolver.registerInputStream(uri, ByteArrayInputStream(it)) }
        val answer = if (bytes == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(dart.activity).receiveResult(request.intent, answer, Intent().setData(uri))
        return request.intent
    }

    @Test
    fun aPickedBackupReachesDartOnceAtATimeUpToOneMegabyte() {
        val dart = Dart()
        val reply = dart.send("pickBackup")
        assertEquals("busy", dart.call("pickBackup").code)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(dart, "{\"v\":1}".toByteArray()).action)
        assertTrue(settle { reply.done })
        assertEquals("{\"v\":1}", reply.value)

        val cancelled = dart.send("pickBackup")
        pick(dart, null)
        // A cancel is answered during receiveResult itself, so done can be checked without
        // settling the looper.
        assertTrue(cancelled.done)
        assertNull(cancelled.value)

        val big = dart.send("pickBackup")
        // 1024 * 1024 + 1 bytes, one byte over the limit, is enough to be refused.
        pick(dart, ByteArray(1024 * 1024 + 1) { 'a'.code.toByte() })
        assertTrue(settle { big.done })
        assertEquals("TOO_BIG", big.message)
    }

    @Test
    fun anAudioArchiveIsSavedWhereTheUserPicksAndImportedIntoTheCache() {
        val dart = Dart()
        val zip = File(app.cacheDir, "audio-export/a.zip").apply { parentFile?.mkdirs(); writeBytes(ByteArray(5000) { 3 }) }
        val saved = dart.send("saveAudioArchive", mapOf("path" to zip.path, "name" to "quran (1)"))
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        // The suggested name replaces the space and the parentheses with underscores and adds
        // .zip, so quran (1) becomes quran__1_.zip.
        assertEquals("quran__1_.zip", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://documents/saved.zip")
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(target, out)
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        assertTrue(settle { saved.done })
        assertEquals(true, saved.value)
        // The file written to the chosen URI must match the archive byte for byte.
        assertTrue(zip.readBytes().contentEquals(out.toByteArray()))
        // A path with no file behind it answers false rather than an error.
        assertEquals(false, dart.call("saveAudioArchive", mapOf("path" to "/nowhere.zip")).value)

        val imported = dart.send("pickAudioArchive")
        pick(dart, byteArrayOf(80, 75, 3, 4))
        assertTrue(settle { imported.done })
        // The imported copy lands under a fixed name in the cache's audio-import folder, whatever
        // the picked URI was.
        assertEquals(File(app.cacheDir, "audio-import/imported.zip").path, imported.value)
        assertTrue(byteArrayOf(80, 75, 3, 4).contentEquals(File(imported.value as String).readBytes()))
    }
}
