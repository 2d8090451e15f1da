/*
 * Tests custom and bundled sounds. pickSound opens an audio picker, copies the chosen file into
 * the app's sound folder and answers with its display name and the copy's path. The preview calls
 * play a file, the system sound or a listed bundled sound, and deleteSound removes a copy. Picks
 * that are too big or cannot be played, and paths that leave the sound folder, are refused.
 */
package com.evranix.quran_evranix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The user picks [size] bytes named أذاني.mp3; returns the app's answer. */
    private fun pickSound(dart: Dart, size: Int): Dart.Reply {
        val reply = dart.send("pickSound")
        val request = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals("audio/*", request.intent.type)
        val uri = Uri.parse("content://documents/sound$size")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(size)))
        shadowOf(app.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME)); setResults(arrayOf(arrayOf("أذاني.mp3")))
        })
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle { reply.done }
        return reply
    }

    @Before
    fun setUp() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @Test
    fun aCustomSoundIsPickedPreviewedAndDeleted() {
        val dart = Dart()
        val picked = pickSound(dart, 4096).value as Map<*, *>
        assertEquals("أذاني.mp3", picked["name"])
        val file = File(picked["path"] as String)
        // Canonical paths are compared so that dots or links in either path cannot hide where the
        // copy really sits.
        assertEquals(NativeAlarms.soundDir(app).canonicalPath, file.parentFile!!.canonicalPath)
        assertEquals(4096L, file.length())
        assertEquals(true, dart.call("previewFile", mapOf("path" to file.path)).value)
        assertEquals(true, dart.call("previewSystem").value)
        assertEquals(true, dart.call("deleteSound", mapOf("path" to file.path)).value)
        assertFalse(file.exists())
        // Once the file is deleted, previewing the same path fails with code preview.
        assertEquals("preview", dart.call("previewFile", mapOf("path" to file.path)).code)
    }

    @Test
    fun tooBigOrUnplayableSoundsAndPathsOutsideTheSoundFolderAreRefused() {
        val dart = Dart()
        // 3 MB plus one byte is refused as TOO_BIG.
        assertEquals("TOO_BIG", pickSound(dart, 3 * 1024 * 1024 + 1).message)
        ShadowMediaPlayer.setMediaInfoProvider { null }
        assertEquals("BAD_AUDIO", pickSound(dart, 100).message)
        val dir = NativeAlarms.soundDir(app)
        // Neither refused pick leaves a file behind in the sound folder.
        assertEquals(0, dir.listFiles()!!.size)

        val outside = File(app.filesDir, "escape.snd").apply { writeText("x") }
        File(app.filesDir, "custom_sounds2").mkdirs()
        File(app.filesDir, "custom_sounds2/x.snd").writeText("x")
        // A link inside the sound folder that points to a file outside it.
        Files.createSymbolicLink(File(dir, "link.snd").toPath(), outside.toPath())
        // safeFile must give null for each path: a .. step out of the folder, a sibling folder
        // whose name shares the prefix, the outward link, and the folder itself, which is not a
        // file inside it.
        for (path in listOf("custom_sounds/../escape.snd", "custom_sounds2/x.snd", "custom_sounds/link.snd", "custom_sounds")) {
            assertEquals(path, null, NativeAlarms.safeFile(app, File(app.filesDir, path).path))
        }
    }

    @Test
    fun onlyListedBundledSoundsPreview() {
        val dart = Dart()
        // These four answer true, while the three below have similar prefixes and are refused with
        // Unknown sound, so a prefix alone does not decide which sounds pass.
        for (sound in listOf("adhan_rifaat", "preadhan_isha_gentle", "adhkar_charon_preadhan_voice", "recitation_kahf")) {
            assertEquals(sound, true, dart.call("previewAdhan", mapOf("sound" to sound)).value)
        }
        for (sound in listOf("daily_morning", "adhkar_nobody_sabah", "recitation_other")) {
            assertEquals(sound, "Unknown sound", dart.call("previewAdhan", mapOf("sound" to sound)).message)
        }
        assertEquals(true, dart.call("stopAdhanPreview").value)
    }
}
