/*
 * Tests the share calls. Text, the installed APK, a JSON backup and a card image each open a
 * chooser, whose inner intent carries the text or a stream that the test reads back. saveImage
 * inserts the card into the pictures collection. Card paths pass only for existing PNG files
 * inside the cache's cards folder, and empty JSON text is refused.
 */
package com.evranix.quran_evranix

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The intent inside the chooser that the app opened last. */
    private fun shared(dart: Dart): Intent {
        val chooser = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Suppress("DEPRECATION")
    private fun read(intent: Intent) =
        app.contentResolver.openInputStream(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }

    @Test
    fun textApkBackupAndCardAreShared() {
        val dart = Dart()
        assertEquals(true, dart.call("shareText", mapOf("text" to "سكينة")).value)
        assertEquals("سكينة", shared(dart).getStringExtra(Intent.EXTRA_TEXT))

        val installed = File(app.applicationInfo.sourceDir)
        assertEquals("ok", dart.call("shareApk").value)
        // The APK call answers ok, and the shared stream must match the installed file byte for
        // byte.
        assertTrue(installed.readBytes().contentEquals(read(shared(dart))))

        assertEquals(true, dart.call("shareJson", mapOf("text" to "{\"a\":1}", "name" to "my backup (1)")).value)
        val backup = shared(dart)
        assertEquals("{\"a\":1}", String(read(backup)))
        // The backup name is made safe for files: my backup (1) becomes my_backup__1_.json in the
        // cache's share folder.
        assertTrue(File(app.cacheDir, "share/my_backup__1_.json").isFile)

        val card = File(app.cacheDir, "cards/card.png").apply { parentFile?.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals("shared", dart.call("shareImage", mapOf("path" to card.path)).value)
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(read(shared(dart))))
        assertEquals("saved", dart.call("saveImage", mapOf("path" to card.path)).value)
        // single requires exactly one insert, aimed at external images under Pictures/Sakina.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/Sakina", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }

    @Test
    fun onlyPngCardsInsideTheCardsFolderPass() {
        val dart = Dart()
        File(app.cacheDir, "cards").mkdirs()
        listOf("x.png", "cards2/x.png", "cards/x.jpg").forEach {
            File(app.cacheDir, it).apply { parentFile?.mkdirs(); writeText("x") }
        }
        // Each path fails with code card: a .. step out of cards, a sibling folder whose name only
        // begins with cards, a JPG, and a PNG that does not exist.
        for (path in listOf("cards/../x.png", "cards2/x.png", "cards/x.jpg", "cards/none.png")) {
            assertEquals(path, "card", dart.call("shareImage", mapOf("path" to File(app.cacheDir, path).path)).code)
        }
        // None of the refused calls opened a chooser.
        assertNull(shadowOf(dart.activity).nextStartedActivity)
        assertEquals(false, dart.call("shareJson", mapOf("text" to "")).value)
    }
}
