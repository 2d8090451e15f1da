/*
 * Bridges the Flutter UI to Android services: configureFlutterEngine registers a compass event
 * stream and three method channels, and each call either answers at once, opens a system screen,
 * or hands work to a background thread that posts its answer back to the main thread. Requests
 * that need another activity or a permission dialog park their MethodChannel.Result in a field,
 * refuse a second request with "busy" while it is set, and answer later from onActivityResult or
 * onRequestPermissionsResult. The same handler and timeout are shared between the location
 * request, share cleanup and worker threads. Lifecycle callbacks stop the compass, any sound
 * preview and any pending location fix, and onResume restarts the compass while Dart still
 * listens.
 */
package com.evranix.quran_evranix

import android.Manifest
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.view.Surface

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The activity is its own SensorEventListener, so registerListener and unregisterListener pass
 * this. Results from worker threads reach Dart only through handler.post or runOnUiThread, so each
 * MethodChannel.Result is answered on the main thread.
 */
class MainActivity : FlutterActivity(), SensorEventListener {
  /**
   * Both are filled in configureFlutterEngine. rotation stays null when the device has neither
   * rotation-vector sensor, and the compass then reports itself unavailable.
   */
  private var sensors: SensorManager? = null
  private var rotation: Sensor? = null
  /**
   * Non-null only between onListen and onCancel. onResume reads it to decide whether to restart
   * the sensor, and onSensorChanged emits nothing while it is null.
   */
  private var events: EventChannel.EventSink? = null
  /**
   * Starts as unreliable until onAccuracyChanged reports a value, and is sent with every heading.
   */
  private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
  /**
   * Fallback coordinates for the declination. Each onListen overwrites both, with these same
   * values when Dart sends no usable number.
   */
  private var lat = 30.0444
  private var lon = 31.2357
  /**
   * Set once the engine is configured; until then onNewIntent cannot push a route to Dart.
   */
  private var routeChannel: MethodChannel? = null
  // A launcher route can arrive before Flutter's Dart route listener exists.
  // Keep it here and hand it to Dart on request.
  private var pendingRoute: String? = null
  // Pending picker/saver results, one per request code; audioSaveSource is
  // the archive being saved.
  private var backupResult: MethodChannel.Result? = null
  private var audioSaveResult: MethodChannel.Result? = null
  private var audioPickResult: MethodChannel.Result? = null
  /**
   * Set together with audioSaveResult and cleared together with it, both when the saver fails to
   * open and when its result arrives.
   */
  private var audioSaveSource: File? = null
  private var pickResult: MethodChannel.Result? = null   // custom adhan sound
  /**
   * At most one preview is kept. Every preview branch releases the previous player before creating
   * a new one, and completion, stopAdhanPreview and onPause clear it.
   */
  private var previewPlayer: MediaPlayer? = null

  /**
   * A new intent for the running activity is pushed straight to Dart through "open" and not
   * parked. pendingRoute is cleared so that a later "take" cannot return an older launch route.
   * Intents without a "route" extra change nothing.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    val r = intent.getStringExtra("route") ?: return
    pendingRoute = null
    routeChannel?.invokeMethod("open", r)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Sweep transient cache directories and stale download state off the UI thread.
    Thread {
      // Each deletion has its own try so that one failure does not skip the rest.
      try { File(cacheDir, "share").deleteRecursively() } catch (_: Exception) {}
      try { File(cacheDir, "audio-export").deleteRecursively() } catch (_: Exception) {}
      try { File(cacheDir, "audio-import").deleteRecursively() } catch (_: Exception) {}
      try { UpdateDownloadService.pruneStale(this) } catch (_: Exception) {}
    }.start()
  }

  override fun configureFlutterEngine(engine: FlutterEngine) {
    super.configureFlutterEngine(engine)
    // Every key in DailyAudio.keys is scheduled each time the engine is configured;
    // dailyAudioPrefs schedules them again after a change.
    DailyAudio.keys.forEach { DailyAudio.schedule(this, it) }
    // Native azimuth stream for the compass; Dart passes its coordinates for
    // the magnetic declination.
    sensors = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // TYPE_ROTATION_VECTOR is preferred. The geomagnetic variant is only tried when it is absent,
    // and null from both leaves rotation null.
    rotation = sensors!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
      ?: sensors!!.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
    EventChannel(
      engine.dartExecutor.binaryMessenger,
      "sakina/compass",
    ).setStreamHandler(object : EventChannel.StreamHandler {
      // Missing or non-numeric lat/lon fall back to the defaults. Without a sensor a single
      // {"available": false} event is sent and nothing is registered; otherwise events flow from
      // onSensorChanged at SENSOR_DELAY_UI.
      override fun onListen(args: Any?, sink: EventChannel.EventSink) {
        @Suppress("UNCHECKED_CAST")
        val values = args as? Map<String, Any?>
        lat = (values?.get("lat") as? Number)?.toDouble() ?: 30.0444
        lon = (values?.get("lon") as? Number)?.toDouble() ?: 31.2357
        events = sink
        val sensor = rotation
        if (sensor == null) {
          sink.success(mapOf("available" to false))
        } else {
          sensors?.registerListener(this@MainActivity, sensor, SensorManager.SENSOR_DELAY_UI)
        }
      }

      // Dropping the sink as well as the listener keeps onResume from restarting the sensor after
      // Dart stops listening.
      override fun onCancel(args: Any?) {
        sensors?.unregisterListener(this@MainActivity)
        events = null
      }
    })
    // Quran playback controls, shown through a foreground service.
    val mediaChannel = MethodChannel(
      engine.dartExecutor.binaryMessenger, "sakina/media",
    )
    // The same channel object is handed to QuranMedia before the handler is set on it.
    QuranMedia.setChannel(mediaChannel)
    mediaChannel.setMethodCallHandler { call, result ->
      try {
        when (call.method) {
          "show" -> {
            // Missing arguments become an empty string or false. ContextCompat starts the service
            // as a foreground service on API 26 and newer and with a plain startService before
            // that.
            val intent = Intent(this, QuranMediaService::class.java)
              .putExtra("title", call.argument<String>("title") ?: "")
              .putExtra("text", call.argument<String>("text") ?: "")
              .putExtra("playing", call.argument<Boolean>("playing") ?: false)
              .putExtra("prev", call.argument<Boolean>("prev") ?: false)
              .putExtra("next", call.argument<Boolean>("next") ?: false)
            ContextCompat.startForegroundService(this, intent)
            result.success(true)
          }
          "hide" -> {
            // Hiding is sent to the same service as a "hide" action through startService rather
            // than stopService, so the service handles its own teardown.
            startService(Intent(this, QuranMediaService::class.java)
              .setAction("hide"))
            result.success(true)
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        // Any failure, including a refused service start, reaches Dart as an error with code
        // "media".
        result.error("media", e.message, null)
      }
    }
    // Hold the launch route until Dart explicitly asks for it.
    pendingRoute = intent?.getStringExtra("route")
    routeChannel = MethodChannel(
      engine.dartExecutor.binaryMessenger, "sakina/route",
    ).apply {
      setMethodCallHandler { call, result ->
        if (call.method == "take") {
          result.success(pendingRoute)
          pendingRoute = null
        } else {
          result.notImplemented()
        }
      }
    }

    // One handler dispatches on the method name through an if/else chain, and every branch returns
    // on its own. A name that matches nothing falls into notImplemented, except "locate", which
    // goes on to the location request at the bottom.
    MethodChannel(
      engine.dartExecutor.binaryMessenger, "sakina/device",
    ).setMethodCallHandler { call, result ->
      if (call.method == "stopDailyAudio") { // stop any playing daily audio
        stopService(Intent(this, DailyAudioService::class.java))
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "dailyAudioState") {
        // Both flags read as true when they have never been stored.
        result.success(mapOf(
          "morning" to DailyAudio.prefs(this).getBoolean("morning", true),
          "evening" to DailyAudio.prefs(this).getBoolean("evening", true),
        ))
        return@setMethodCallHandler
      } else if (call.method == "dailyAudioPrefs") {
        // A null argument leaves that stored flag as it is, so {"morning": false} turns off only
        // the morning flag. Every key is then scheduled again so that the change takes effect.
        val m = call.argument<Boolean>("morning")
        val e = call.argument<Boolean>("evening")
        DailyAudio.prefs(this).edit().apply {
          if (m != null) putBoolean("morning", m)
          if (e != null) putBoolean("evening", e)
        }.apply()
        DailyAudio.keys.forEach { DailyAudio.schedule(this, it) }
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "openTanzil") {
        // Opens tanzil.net in the browser.
        try {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tanzil.net"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          result.success(true)
        } catch (e: Exception) { result.success(false) }
        return@setMethodCallHandler
      } else if (call.method == "shareApk") {
        // Copy the installed APK off the UI thread, then share it.
        Thread {
          var copy: File? = null
          // Throwable is caught so that an error during the copy still leads to the retry and to
          // an answer.
          try { copy = copyApkToCache() } catch (_: Throwable) {}
          // Retry once under a different file name.
          if (copy == null) {
            try { copy = copyApkToCache("_2") } catch (_: Throwable) {}
          }
          val exposed = copy
          // The chooser and the answer run on the main thread. On success the copy lives for five
          // minutes through scheduleShareCleanup; on failure it is deleted at once. Dart receives
          // "ok" or "fail" and never an error.
          handler.post {
            val ok = launchApkShare(exposed)
            if (ok && exposed != null) {
              scheduleShareCleanup(exposed)
              result.success("ok")
            } else {
              exposed?.delete()
              result.success("fail")
            }
          }
        }.start()
        return@setMethodCallHandler
      } else if (call.method == "shareText") {
        // Plain-text share through the system chooser.
        val text = call.argument<String>("text") ?: ""
        try {
          val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
          }
          // success(true) only means the chooser opened, not that anything was shared.
          startActivity(
            Intent.createChooser(intent, "مشاركة التطبيق")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
          result.success(true)
        } catch (e: Exception) {
          result.success(false)
        }
        return@setMethodCallHandler
      } else if (call.method == "shareJson") {
        // Backup sharing goes through the FileProvider; no storage permission
        // is needed.
        val json = call.argument<String>("text") ?: ""
        val rawName = call.argument<String>("name") ?: "sakina_backup.json"
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes "_",
        // then the name is cut to 80 characters, so "my backup.json" becomes "my_backup.json".
        val name = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        // The cap is 4 × 1024 × 1024 = 4,194,304 UTF-16 characters as counted by String.length,
        // not bytes. Empty text is refused as well.
        if (json.isEmpty() || json.length > 4 * 1024 * 1024) {
          result.success(false)
          return@setMethodCallHandler
        }
        // Write the backup off the UI thread, then open the chooser on it.
        Thread {
          try {
            val dir = File(cacheDir, "share").apply {
              if (!exists() && !mkdirs()) throw Exception("No cache dir")
              // Keep only the backup about to be shared.
              listFiles()?.forEach {
                if (it.isFile && it.name.endsWith(".json")) it.delete()
              }
            }
            // ".json" is appended only when it is missing, so "data" becomes "data.json" and
            // "data.json" is kept.
            val file = File(dir, if (name.endsWith(".json")) name else "$name.json")
            file.writeText(json, Charsets.UTF_8)
            handler.post {
              try {
                // The authority packageName + ".updates" has to match a FileProvider declared by
                // the app that covers cache/share. If it does not, getUriForFile throws and the
                // catch below deletes the file and answers false.
                val uri = FileProvider.getUriForFile(
                  this, packageName + ".updates", file,
                )
                startActivity(
                  Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                      type = "application/json"
                      putExtra(Intent.EXTRA_STREAM, uri)
                      putExtra(Intent.EXTRA_SUBJECT, "نسخة من بيانات سكينة")
                      // The read grant is set on both the inner intent and the chooser so that the
                      // chosen target can open the content URI.
                      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    "حفظ نسخة من بيانات سكينة",
                  ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  },
                )
                scheduleShareCleanup(file)
                result.success(true)
              } catch (e: Exception) {
                file.delete()
                result.success(false)
              }
            }
          } catch (e: Exception) {
            // Failures while creating the directory or writing the file answer false, posted back
            // to the main thread.
            handler.post { result.success(false) }
          }
        }.start()
        return@setMethodCallHandler
      } else if (call.method == "pickBackup") {
        // Only one backup pick can be pending. The Result is kept until onActivityResult with
        // request code 7312 answers it.
        if (backupResult != null) {
          result.error("busy", "Already picking", null); return@setMethodCallHandler
        }
        backupResult = result
        try {
          // Request codes 7311 to 7314 each map to one pending-result field and one branch of
          // onActivityResult.
          startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
              addCategory(Intent.CATEGORY_OPENABLE)
              type = "*/*"
              putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "application/json", "text/plain", "application/octet-stream"
              ))
            }, 7312,
          )
        } catch (e: Exception) { backupResult = null; result.error("pick", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "saveAudioArchive") {
        // A missing path becomes File(""), which is not a file, so the check below answers false.
        val source = File(call.argument<String>("path") ?: "")
        val rawName = call.argument<String>("name") ?: "sakina_audio.zip"
        val name = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        if (audioSaveResult != null) {
          result.error("busy", "Already saving", null); return@setMethodCallHandler
        }
        // The source is checked before the saver opens, so an empty or missing archive never
        // reaches the document UI.
        if (!source.isFile || source.length() <= 0) {
          result.success(false); return@setMethodCallHandler
        }
        // Result and source are stored together; the 7313 branch of onActivityResult reads and
        // clears both.
        audioSaveResult = result
        audioSaveSource = source
        try {
          // The suggested title gets ".zip" only when it lacks it. Dart receives false rather than
          // an error when the saver cannot open.
          startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/zip"
            putExtra(Intent.EXTRA_TITLE,
              if (name.endsWith(".zip")) name else "$name.zip")
          }, 7313)
        } catch (_: Exception) {
          audioSaveResult = null; audioSaveSource = null; result.success(false)
        }
        return@setMethodCallHandler
      } else if (call.method == "pickAudioArchive") {
        if (audioPickResult != null) {
          result.error("busy", "Already picking", null); return@setMethodCallHandler
        }
        audioPickResult = result
        try {
          // The chosen archive is copied into cache/audio-import by the 7314 branch, and Dart
          // receives that copy's path.
          startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
              "application/zip", "application/x-zip-compressed", "application/octet-stream"))
          }, 7314)
        } catch (e: Exception) { audioPickResult = null; result.error("pick", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "batteryUnrestricted") {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // true when the system already exempts this package from battery optimizations.
        result.success(pm.isIgnoringBatteryOptimizations(packageName))
        return@setMethodCallHandler
      } else if (call.method == "locationSettings" || call.method == "appSettings") {
        // Open the location settings or this app's details page.
        try {
          // "locationSettings" opens the system location page; "appSettings" opens this package's
          // details page through a "package:" URI.
          val intent = if (call.method == "locationSettings")
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
          else
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:$packageName"))
          startActivity(intent)
          result.success(true)
        } catch (e: Exception) {
          result.error("settings", e.message, null)
        }
        return@setMethodCallHandler
      } else if (call.method == "batterySettings") {
        try {
          // Opens the system list of battery optimization exemptions and reports failure as an
          // error with code "battery".
          startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
          result.success(true)
        } catch (e: Exception) {
          result.error("battery", e.message, null)
        }
        return@setMethodCallHandler
      } else if (call.method == "keepScreenOn") { // keep the screen lit on request
        // A missing "on" counts as false and clears the flag. The flag only acts while this
        // activity's window is visible.
        val on = call.argument<Boolean>("on") ?: false
        if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "setPrayerNow") {
        try {
          // Defaults when Dart omits them: no items, countdown true, flip true, en false.
          val items = call.argument<List<Map<String, Any?>>>("items") ?: emptyList()
          val countdown = call.argument<Boolean>("countdown") ?: true
          val flip = call.argument<Boolean>("flip") ?: true
          val en = call.argument<Boolean>("en") ?: false
          PrayerNow.set(this, items, countdown, flip, en)
          result.success(true)
        } catch (e: Exception) { result.error("prayernow", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "nativeReplace") {
        // Replace the native alarm schedule off the UI thread.
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as? List<Map<String, Any?>> ?: emptyList()
        // The worker thread uses the application context. Missing or wrongly typed arguments
        // become an empty list, and Dart receives whatever count NativeAlarms.replace returns.
        val appContext = applicationContext
        Thread {
          try {
            val count = NativeAlarms.replace(appContext, args)
            handler.post { result.success(count) }
          } catch (e: Exception) {
            handler.post { result.error("native", e.message, null) }
          }
        }.start()
        return@setMethodCallHandler
      } else if (call.method == "shareImage" || call.method == "saveImage") {
        // Share or save a card PNG; only files under cacheDir/cards are accepted.
        try {
          // canonicalFile resolves ".." and symbolic links before the prefix check, so a path such
          // as cacheDir/cards/../other.png is compared as cacheDir/other.png and rejected.
          val requested = File(call.argument<String>("path") ?: throw Exception("Missing path"))
            .canonicalFile
          // The trailing slash keeps a sibling directory such as "cards2" from passing the
          // startsWith test.
          val cards = cacheDir.canonicalPath + "/cards/"
          if (!requested.path.startsWith(cards) ||
            !requested.name.endsWith(".png") ||
            !requested.isFile) throw Exception("Invalid file")
          if (call.method == "shareImage") {
            val uri = FileProvider.getUriForFile(
              this, packageName + ".updates", requested,
            )
            // The chooser has no title and no FLAG_ACTIVITY_NEW_TASK; it starts from this
            // activity.
            startActivity(
              Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                  .setType("image/png")
                  .putExtra(Intent.EXTRA_STREAM, uri)
                  .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                null,
              ),
            )
            result.success("shared")
            return@setMethodCallHandler
          }
          // RELATIVE_PATH in MediaStore needs API 29, so older devices receive an error with code
          // "card" and this message.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw Exception("Saving needs Android 10 or newer; use Share")
          val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, requested.name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Sakina")
          }
          // insert returns null when the media store refuses the row, and that becomes the "Cannot
          // create image" error.
          val dest = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
          ) ?: throw Exception("Cannot create image")
          contentResolver.openOutputStream(dest)!!.use { out ->
            FileInputStream(requested).use { it.copyTo(out) }
          }
          result.success("saved")
        } catch (e: Exception) {
          result.error("card", e.message, null)
        }
        return@setMethodCallHandler
      } else if (call.method == "pickSound") {
        // Custom adhan sound chosen through the system document picker.
        if (pickResult != null) {
          result.error("busy", "Already picking", null); return@setMethodCallHandler
        }
        pickResult = result
        try {
          // Any audio type can be picked. The 7311 branch of onActivityResult copies and checks
          // the file before answering.
          startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), 7311,
          )
        } catch (e: Exception) { pickResult = null; result.error("pick", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "previewSystem") {
        // Preview the system notification sound.
        try {
          val uri = android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_NOTIFICATION)
          // The previous preview is released first so that two sounds never overlap.
          previewPlayer?.release()
          previewPlayer = android.media.MediaPlayer().apply {
            setDataSource(this@MainActivity, uri)
            // prepare() blocks until the player is ready, so a failure here is thrown into the
            // catch and reported as "preview".
            prepare()
            // The player releases itself when it finishes and clears the field so that a later
            // release is not called twice.
            setOnCompletionListener { it.release(); previewPlayer = null }
            start()
          }
          result.success(true)
        } catch (e: Exception) { result.error("preview", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "previewFile") {
        try {
          // Same path validation as native scheduling.
          val file = NativeAlarms.safeFile(this, call.argument<String>("path") ?: "")
            ?: throw Exception("Invalid file")
          // Paths that NativeAlarms.safeFile rejects never reach the player, because a null result
          // throws "Invalid file" first.
          previewPlayer?.release()
          previewPlayer = android.media.MediaPlayer().apply {
            setDataSource(file.path)
            prepare()
            setOnCompletionListener { it.release(); previewPlayer = null }
            start()
          }
          result.success(true)
        } catch (e: Exception) { result.error("preview", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "deleteSound") {
        // A path that safeFile rejects gives null, nothing is deleted, and the answer is still
        // true.
        val f = NativeAlarms.safeFile(this, call.argument<String>("path") ?: "")
        f?.delete()
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "testAdhan") {
        try {
          // Defaults when Dart omits them: sound "adhan_rifaat" and alarm false.
          val sound = call.argument<String>("sound") ?: "adhan_rifaat"
          val alarm = call.argument<Boolean>("alarm") ?: false
          result.success(NativeAlarms.test(this, sound, alarm))
        } catch (e: Exception) { result.error("test", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "lastAdhan") {
        result.success(NativeAlarms.last(this))
        return@setMethodCallHandler
      } else if (call.method == "adhanPrefs") {
        // A missing "onSilent" stores false.
        val onSilent = call.argument<Boolean>("onSilent") ?: false
        NativeAlarms.setOnSilent(this, onSilent)
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "alarmDiag") {
        // Alarm diagnostics text; empty on failure.
        try { result.success(NativeAlarms.diag(this)) }
        catch (_: Exception) { result.success("") }
        return@setMethodCallHandler
      } else if (call.method == "resumeCheck") {
        // Check for a missed prayer, re-arm the alarms and refresh the prayer state.
        try {
          // The three steps run in this order. A throw in one skips the steps after it, yet Dart
          // still receives true.
          PrayerNow.checkMissed(this)
          NativeAlarms.rearm(this)
          PrayerNow.refresh(this)
        } catch (_: Throwable) {}
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "appInfoSettings") {
        // This package's app details page.
        try {
          // Unlike "appSettings", this adds FLAG_ACTIVITY_NEW_TASK and answers false instead of an
          // error.
          startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
          result.success(true)
        } catch (_: Exception) { result.success(false) }
        return@setMethodCallHandler
      } else if (call.method == "nativeCount") {
        result.success(NativeAlarms.count(this))
        return@setMethodCallHandler
      } else if (call.method == "nativeTail") {
        // Store the alarm tail sent by Dart and make sure a refill is scheduled.
        @Suppress("UNCHECKED_CAST")
        val list = call.arguments as? List<Map<String, Any?>> ?: emptyList()
        // Each map becomes a JSONObject holding only String keys with non-null values, so {"t": 5,
        // "x": null} becomes {"t":5}. The answer is the number of entries stored.
        val arr = org.json.JSONArray()
        list.forEach { m ->
          val o = org.json.JSONObject()
          m.forEach { (k, v) -> if (k is String && v != null) o.put(k, v) }
          arr.put(o)
        }
        NativeAlarms.storeTail(applicationContext, arr)
        // Storing the tail is followed by ensureRefill so that a refill is scheduled for the new
        // tail.
        NativeAlarms.ensureRefill(applicationContext)
        result.success(arr.length())
        return@setMethodCallHandler
      } else if (call.method == "nativeRefill") {
        result.success(NativeAlarms.refill(this))
        return@setMethodCallHandler
      } else if (call.method == "nativeHorizon") {
        result.success(NativeAlarms.horizonDays(this))
        return@setMethodCallHandler
      } else if (call.method == "stopAdhanService") {
        stopService(Intent(this, AdhanService::class.java))
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "stopAdhanPreview") {
        // Release the preview player.
        previewPlayer?.release(); previewPlayer = null
        result.success(true)
        return@setMethodCallHandler
      } else if (call.method == "previewAdhan") {
        // Preview a bundled sound; only known raw resource names are accepted.
        try {
          val sound = call.argument<String>("sound") ?: ""
          // Exact names of bundled raw resources are accepted. Anything not matched here or by the
          // two patterns below is refused before getIdentifier is asked for it.
          val allowed = sound in setOf(
            "adhan_rifaat", "adhan_ismail", "adhan_afasy_fajr1", "adhan_afasy_fajr2",
            "adhan_abdelbasset", "adhan_naeena", "adhan_banna", "adhan_husary", "adhan_shaaisha", "adhan_minshawi", "adhan_makkah1", "adhan_madinah", "adhan_aqsa_qazzaz", "adhan_huda_default", "adhan_nafees", "adhan_alihassan", "adhan_qatami", "adhan_egypt", "adhan_halab", "adhan_aqsa", "adhan_abdul_ghaffar", "adhan_abdul_hakam", "adhan_al_hussaini", "adhan_bakir_bash", "adhan_hafez", "adhan_hafiz_murad", "adhan_naghshbandi", "adhan_saber", "adhan_sharif_doman", "adhan_yusuf_islam", "adhan_kuwait_fajr1", "adhan_algeria_fajr", "adhan_makkah_fajr", "adhan_madinah_fajr", "adhan_naeena_fajr", "adhan_egypt_fajr", "adhan_mijlad_fajr", "adhan_quds_fajr", "prealert_fajr", "prealert_fajr_wake",
            "preadhan_fajr_gentle", "preadhan_fajr_hoarse", "preadhan_dhuhr_gentle", "preadhan_dhuhr_hoarse", "preadhan_asr_gentle", "preadhan_asr_hoarse", "preadhan_maghrib_gentle", "preadhan_maghrib_hoarse", "preadhan_isha_gentle", "preadhan_isha_hoarse")
          // The name after "adhkar_" splits at its first underscore into a voice and a kind, so
          // "adhkar_orus_preadhan_voice" yields voice "orus" and kind "preadhan_voice", and both
          // must be in their sets.
          val adhkarPreview = sound.startsWith("adhkar_") && sound.removePrefix("adhkar_").let {
            it.substringBefore('_') in setOf("algieba", "charon", "orus", "algenib") &&
              it.substringAfter('_') in setOf(
                "sabah", "masaa", "afterprayer", "nawm", "jumaa", "wird", "inactivity", "preadhan_voice", "iqama")
          }
          // Bundled recitations.
          val recitationPreview = sound.startsWith("recitation_") &&
            sound.removePrefix("recitation_") in setOf("salawat", "kahf", "missed")
          if (!allowed && !adhkarPreview && !recitationPreview) throw Exception("Unknown sound")
          // The field still points at the released player until the new one is assigned just
          // below.
          previewPlayer?.release()
          // getIdentifier returns 0 for an unknown name, and openRawResourceFd(0) then throws
          // Resources.NotFoundException, which reaches Dart as a "preview" error.
          val id = resources.getIdentifier(sound, "raw", packageName)
          val afd = resources.openRawResourceFd(id) ?: throw Exception("Missing sound")
          val mediaPlayer = MediaPlayer()
          previewPlayer = mediaPlayer
          mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
          // The player keeps its own reference to the descriptor after setDataSource returns, so
          // the AssetFileDescriptor can be closed here.
          afd.close()
          // The identity checks keep a player that has been replaced or stopped from starting, or
          // from clearing the field that now belongs to a newer preview.
          mediaPlayer.setOnPreparedListener { player -> if (previewPlayer === player) player.start() }
          mediaPlayer.setOnCompletionListener { player ->
            if (previewPlayer === player) previewPlayer = null
            player.release()
          }
          // Returning true marks the error as handled, so the completion listener is not called
          // for this player afterwards.
          mediaPlayer.setOnErrorListener { player, _, _ ->
            if (previewPlayer === player) previewPlayer = null
            player.release()
            true
          }
          // Preparation runs off the main thread, and success is answered at once: true means the
          // sound was accepted, not that it played.
          mediaPlayer.prepareAsync()
          result.success(true)
        } catch (e: Exception) { result.error("preview", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "appVersion") {
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode needs API 28; older devices fall back to the int versionCode. The answer
        // looks like "1.2.0 (42)".
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
          info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        result.success("${info.versionName} ($code)")
        return@setMethodCallHandler
      } else if (call.method == "appVersionCode") {
        val info = packageManager.getPackageInfo(packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
          info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        // Returns only the numeric code as a Long, taken the same way as in "appVersion".
        result.success(code)
        return@setMethodCallHandler
      } else if (call.method == "startUpdateDownload") {
        try {
          // url and sha256 are required and their absence becomes an "update" error. size and
          // versionCode default to 0 and the strings to empty.
          UpdateDownloadService.start(this,
            call.argument<String>("url") ?: throw Exception("Missing url"),
            call.argument<String>("sha256") ?: throw Exception("Missing sha256"),
            (call.argument<Number>("size"))?.toLong() ?: 0L,
            call.argument<String>("versionName") ?: "",
            (call.argument<Number>("versionCode"))?.toLong() ?: 0L,
            call.argument<String>("notes") ?: "")
          result.success(true)
        } catch (e: Exception) { result.error("update", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "updateDownloadState") {
        // Snapshot of the native download state.
        result.success(UpdateDownloadService.snapshot(this))
        return@setMethodCallHandler
      } else if (call.method == "clearUpdateArtifacts") {
        // Clear only when the candidate is not newer than the installed build
        // and no download is running.
        try {
          // The installed build's version code, taken the same way as in "appVersion".
          val installed = packageManager.getPackageInfo(packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else {
              @Suppress("DEPRECATION") it.versionCode.toLong()
            }
          }
          val candidate = call.argument<Number>("versionCode")?.toLong() ?: 0L
          // With installed code 40, a candidate of 41 answers false and keeps everything, while
          // 40, or 0 when Dart sends no code, clears the artifacts, unless a download is running.
          if (candidate > installed || UpdateDownloadService.dlState == "running") {
            result.success(false)
            return@setMethodCallHandler
          }
          val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
          // Three notifications are cancelled by id before the downloaded and partial files are
          // deleted.
          nm.cancel(4202); nm.cancel(4203); nm.cancel(4201)
          UpdateDownloadService.apkFile(this).delete()
          UpdateDownloadService.partFile(this).delete()
          // Three stored update keys are removed from UpdateDownloadService's preferences.
          UpdateDownloadService.prefs(this).edit()
            .remove("flutter.update_target_v1")
            .remove("flutter.update_install_result_v1")
            .remove("flutter.update_ready_v1").apply()
          // The shared download state is reset only after the files and keys are gone.
          UpdateDownloadService.dlState = "idle"
          result.success(true)
        } catch (_: Exception) { result.success(false) }
        return@setMethodCallHandler
      } else if (call.method == "recoverReadyUpdate") {
        try {
          // Missing arguments default to an empty string or 0, and any failure answers false.
          result.success(UpdateDownloadService.recover(this,
            call.argument<String>("sha256") ?: "",
            (call.argument<Number>("size"))?.toLong() ?: 0L,
            call.argument<String>("versionName") ?: "",
            (call.argument<Number>("versionCode"))?.toLong() ?: 0L,
            call.argument<String>("notes") ?: ""))
        } catch (_: Exception) { result.success(false) }
        return@setMethodCallHandler
      } else if (call.method == "canInstallPackages") {
        // Before API 26 there is no per-app install permission to check, so the answer is true.
        result.success(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          packageManager.canRequestPackageInstalls() else true)
        return@setMethodCallHandler
      } else if (call.method == "installUpdate") {
        // Install only the downloaded APK: same package, newer version and a
        // trusted signer.
        try {
          // Both paths are compared in canonical form, so only the file at
          // UpdateDownloadService.apkFile, reached by any path that resolves to it, is accepted.
          val apk = File(call.argument<String>("path") ?: throw Exception("Missing path"))
            .canonicalFile
          if (apk.path != UpdateDownloadService.apkFile(this).canonicalFile.path)
            throw Exception("Invalid path")
          // When install permission is missing, the settings page opens and "permission" is
          // returned so Dart can try again later. Nothing is installed on this path. The check
          // needs API 26; older devices go on to the "unsupported" answer below.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:$packageName")))
            result.success("permission")
            return@setMethodCallHandler
          }
          // Reading signingInfo and longVersionCode below needs API 28, so older devices stop here
          // with "unsupported".
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result.success("unsupported")
            return@setMethodCallHandler
          }
          // The archive is parsed with its signing certificates so its signers can be compared.
          val archive = packageManager.getPackageArchiveInfo(apk.path,
            PackageManager.GET_SIGNING_CERTIFICATES)
          val installed = packageManager.getPackageInfo(packageName,
            PackageManager.GET_SIGNING_CERTIFICATES)
          // "invalid" when the archive cannot be parsed or has no signers; "installer" when the
          // package name matches, its version code is higher and UpdateSignature.trusted accepts
          // the signers; otherwise "mismatch". A version code equal to the installed one gives
          // "mismatch".
          val signers = archive?.signingInfo?.apkContentsSigners
          if (archive == null || signers == null) {
            result.success("invalid")
          } else if (archive.packageName == packageName &&
            archive.longVersionCode > installed.longVersionCode &&
            UpdateSignature.trusted(signers)) {
            ApkInstaller.install(this, apk)
            result.success("installer")
          } else {
            result.success("mismatch")
          }
        } catch (e: Exception) { result.error("update", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "vibrate") {
        // Short vibration, longer when "complete" is true.
        try {
          val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
          // 80 ms when "complete" is true, 25 ms otherwise.
          val millis = if (call.argument<Boolean>("complete") == true) 80L else 25L
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis,
              VibrationEffect.DEFAULT_AMPLITUDE))
          } else {
            @Suppress("DEPRECATION") vibrator.vibrate(millis)
          }
          // The answer is hasVibrator(), so Dart learns false on devices without a vibrator even
          // though no error is raised.
          result.success(vibrator.hasVibrator())
        } catch (e: Exception) { result.error("vibration", e.message, null) }
        return@setMethodCallHandler
      } else if (call.method == "notificationSettings") {
        try {
          // Opens this package's notification settings and answers false if no screen can handle
          // the intent.
          startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          result.success(true)
        } catch (_: Exception) { result.success(false) }
        return@setMethodCallHandler
      } else if (call.method == "batterySettings") {
        try {
          startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          result.success(true)
        } catch (_: Exception) {
          try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            result.success(true)
          } catch (_: Exception) { result.success(false) }
        }
        return@setMethodCallHandler
      } else if (call.method != "locate") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      // One location request runs at a time; the field is cleared in finishLocation.
      if (locationResult != null) {
        result.error("busy", "Location request running", null)
        return@setMethodCallHandler
      }
      locationResult = result
      // Either coarse or fine permission is enough to start locating at once.
      val granted =
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED
      if (granted) locate()
      else {
        // While the permission dialog is open, a 45-second timeout fails the request if no answer
        // comes. locate() removes it and sets its own 30-second timeout.
        handler.postDelayed(timeout, 45_000)
        // Only coarse location is asked for. Request code 201 is matched in
        // onRequestPermissionsResult.
        requestPermissions(
          arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
          201,
        )
      }
    }
  }

  /**
   * Dispatches on request code. Each branch takes its pending Result and clears the field before
   * any work, so a new request of the same kind can start; a missing Result means nothing is
   * waiting and the result is dropped. A cancelled picker answers null, or false for the saver.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 7312) {
      val r = backupResult ?: return
      backupResult = null
      val uri = data?.data
      if (resultCode != RESULT_OK || uri == null) { r.success(null); return }
      // Read the picked backup off the UI thread, capped at 1 MB while reading.
      Thread {
        try {
          val out = java.io.ByteArrayOutputStream()
          contentResolver.openInputStream(uri)!!.use { stream ->
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            // The loop stops when read returns -1 at end of stream, or 0.
            var n = stream.read(buffer)
            while (n > 0) {
              copied += n
              // The cap is 1024 × 1024 = 1,048,576 bytes, checked as data arrives, so a file of
              // 1,048,577 bytes fails with a "pick" error carrying "TOO_BIG" without being read to
              // the end.
              if (copied > 1024 * 1024) throw Exception("TOO_BIG")
              out.write(buffer, 0, n)
              n = stream.read(buffer)
            }
          }
          // The bytes are decoded as UTF-8 and handed to Dart as one string.
          runOnUiThread { r.success(out.toString("UTF-8")) }
        } catch (e: Exception) { runOnUiThread { r.error("pick", e.message, null) } }
      }.start()
      return
    } else if (requestCode == 7313) {
      val saveResult = audioSaveResult ?: return
      val source = audioSaveSource
      audioSaveResult = null; audioSaveSource = null
      val uri = data?.data
      // A cancelled saver, a missing URI or a lost source all answer false.
      if (resultCode != RESULT_OK || uri == null || source == null) {
        saveResult.success(false); return
      }
      // The copy streams in 64 KB chunks on a worker thread, and the answer is posted back to the
      // main thread.
      Thread {
        try {
          // "wt" truncates before streaming; shorter replacements cannot keep
          // a tail from an older archive.
          contentResolver.openOutputStream(uri, "wt")!!.use { out ->
            FileInputStream(source).use { it.copyTo(out, 64 * 1024) }
          }
          runOnUiThread { saveResult.success(true) }
        } catch (_: Exception) { runOnUiThread { saveResult.success(false) } }
      }.start()
      return
    } else if (requestCode == 7314) {
      val importResult = audioPickResult ?: return
      audioPickResult = null
      val uri = data?.data
      if (resultCode != RESULT_OK || uri == null) { importResult.success(null); return }
      // Stage the picked archive in the cache, replacing any earlier import.
      Thread {
        try {
          val dir = File(cacheDir, "audio-import")
          dir.mkdirs()
          // Only files are removed, so the fixed name below always refers to the newest import.
          dir.listFiles()?.forEach { if (it.isFile) it.delete() }
          // Every import lands at cache/audio-import/imported.zip, and Dart receives that path.
          val dest = File(dir, "imported.zip")
          contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(dest).use { out -> input.copyTo(out, 64 * 1024) }
          }
          runOnUiThread { importResult.success(dest.path) }
        } catch (e: Exception) { runOnUiThread { importResult.error("pick", e.message, null) } }
      }.start()
      return
    } else if (requestCode != 7311) return
    val r = pickResult ?: return
    pickResult = null
    val uri = data?.data
    if (resultCode != RESULT_OK || uri == null) { r.success(null); return }
    // Copy the picked sound off the UI thread, capped at 3 MB while copying.
    Thread {
      try {
        val dir = NativeAlarms.soundDir(this)
        dir.mkdirs()
        var name = "sound"
        // The display name is only returned to Dart for showing; it stays "sound" when the
        // provider gives none. The stored file does not use it.
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
          null, null, null)?.use { c ->
          if (c.moveToFirst()) name = c.getString(0) ?: name
        }
        // The file name comes from the current time in milliseconds with the ".snd" extension.
        val dest = File(dir, "s${System.currentTimeMillis()}.snd")
        contentResolver.openInputStream(uri)!!.use { ins ->
          dest.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            var total = 0L; var n = ins.read(buf)
            while (n > 0) {
              total += n
              // The cap is 3 × 1024 × 1024 = 3,145,728 bytes, checked as bytes arrive; the partial
              // copy goes too.
              if (total > 3 * 1024 * 1024) { dest.delete(); throw Exception("TOO_BIG") }
              out.write(buf, 0, n)
              n = ins.read(buf)
            }
          }
        }
        // Keep only files that MediaPlayer can prepare.
        val probe = android.media.MediaPlayer()
        // A file that cannot be prepared is deleted and reported as "BAD_AUDIO"; the probe is
        // released in every case.
        try { probe.setDataSource(dest.path); probe.prepare() }
        catch (_: Exception) { dest.delete(); throw Exception("BAD_AUDIO") }
        finally { probe.release() }
        // Dart receives the stored path and the original display name.
        runOnUiThread { r.success(mapOf("path" to dest.path, "name" to name)) }
      } catch (e: Exception) { runOnUiThread { r.error("pick", e.message, null) } }
    }.start()
  }

  override fun onRequestPermissionsResult(
    code: Int,
    permissions: Array<String>,
    grants: IntArray,
  ) {
    super.onRequestPermissionsResult(code, permissions, grants)
    // Only the location request uses code 201.
    if (code != 201) return
    // Any granted entry is enough. Otherwise the pending "locate" call fails with the declined
    // message.
    if (grants.any { it == PackageManager.PERMISSION_GRANTED }) locate()
    else finishLocation(null, "Location permission declined")
  }

  /**
   * Removes the permission timeout, then picks a provider: the network provider first, GPS only
   * with fine permission. A recent cached fix answers at once; otherwise a live update is
   * requested with a 30-second timeout.
   */
  private fun locate() {
    handler.removeCallbacks(timeout)
    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    val provider = when {
      manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
        LocationManager.NETWORK_PROVIDER
      fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
        LocationManager.GPS_PROVIDER
      else -> null
    }
    if (provider == null) {
      // No usable provider: fall back to the newest last-known fix from the
      // past week.
      var best: Location? = null
      // Each provider is tried in turn; a provider that throws or has no fix is skipped.
      for (name in listOf(
        LocationManager.PASSIVE_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.GPS_PROVIDER,
      )) {
        try {
          val last = manager.getLastKnownLocation(name) ?: continue
          // 7 × 24 × 3,600,000 = 604,800,000 ms, one week. Among fixes younger than that, the one
          // with the latest time wins.
          if (System.currentTimeMillis() - last.time < 7L * 24 * 3600_000 &&
            (best == null || last.time > best.time)) {
            best = last
          }
        } catch (_: Exception) {}
      }
      if (best != null) finishLocation(best, null)
      else finishLocation(null, "Location services are off")
      return
    }
    try {
      val cached = manager.getLastKnownLocation(provider)
      // 6 × 3,600,000 = 21,600,000 ms, so a cached fix from the chosen provider younger than six
      // hours answers without waiting.
      if (cached != null && System.currentTimeMillis() - cached.time < 6 * 3600_000) {
        finishLocation(cached, null)
        return
      }
    } catch (_: SecurityException) {
      finishLocation(null, "Location permission unavailable")
      return
    }
    // The first fix finishes the request, and finishLocation removes the listener. Turning the
    // provider off fails it.
    val fresh = object : LocationListener {
      override fun onLocationChanged(location: Location) =
        finishLocation(location, null)
      @Deprecated("Deprecated in Android")
      override fun onStatusChanged(name: String?, status: Int, extras: Bundle?) {}
      override fun onProviderEnabled(name: String) {}
      override fun onProviderDisabled(name: String) =
        finishLocation(null, "Location services are off")
    }
    // Stored before requesting updates so that finishLocation, onPause and onDestroy can remove
    // it.
    locationListener = fresh
    try {
      // Zero minimum time and distance deliver the first available fix, with callbacks on the main
      // looper.
      manager.requestLocationUpdates(
        provider, 0L, 0f, fresh, Looper.getMainLooper(),
      )
      // The same timeout Runnable is reused, so finishLocation cancels it whichever way the
      // request ends.
      handler.postDelayed(timeout, 30_000)
    } catch (_: SecurityException) {
      finishLocation(null, "Location permission unavailable")
    }
  }

  /**
   * This can be called repeatedly, from onPause, onDestroy, the timeout or the listener. Once
   * locationResult is null, later calls only tidy up and answer nothing.
   */
  private fun finishLocation(location: Location?, error: String?) {
    handler.removeCallbacks(timeout)
    locationListener?.let {
      val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      manager.removeUpdates(it)
    }
    locationListener = null
    // Removing the timeout and listener first makes repeated calls harmless.
    val result = locationResult ?: return
    locationResult = null
    // accuracy is the fix's Location.accuracy, a Float in metres.
    if (location != null) result.success(mapOf(
      "lat" to location.latitude,
      "lon" to location.longitude,
      "accuracy" to location.accuracy,
    ))
    else result.error("location", error ?: "Location unavailable", null)
  }

  /**
   * Converts the rotation vector into a matrix, remaps it for the current display rotation, takes
   * the azimuth from getOrientation and adds the magnetic declination. For an azimuth of -30° and
   * a declination of 4.5°: (-30 + 4.5 + 360) % 360 = 334.5°.
   */
  override fun onSensorChanged(event: SensorEvent) {
    // Fresh arrays are allocated for every sensor event.
    val matrix = FloatArray(9); val remapped = FloatArray(9); val angles = FloatArray(3)
    SensorManager.getRotationMatrixFromVector(matrix, event.values)
    @Suppress("DEPRECATION")
    val screenRotation = windowManager.defaultDisplay.rotation
    // Each display rotation maps to an axis pair, for example 90° uses (AXIS_Y, AXIS_MINUS_X), so
    // the heading follows the top of the screen.
    val axisX = when (screenRotation) {
      Surface.ROTATION_90 -> SensorManager.AXIS_Y
      Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X
      Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y
      else -> SensorManager.AXIS_X
    }
    val axisY = when (screenRotation) {
      Surface.ROTATION_90 -> SensorManager.AXIS_MINUS_X
      Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_Y
      Surface.ROTATION_270 -> SensorManager.AXIS_X
      else -> SensorManager.AXIS_Y
    }
    SensorManager.remapCoordinateSystem(matrix, axisX, axisY, remapped)
    SensorManager.getOrientation(remapped, angles)
    // Computed at altitude 0 for the current time on every event, from the coordinates Dart sent
    // in onListen.
    val declination = GeomagneticField(
      lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis(),
    ).declination
    // Adding 360 before the modulo keeps negative sums in the range 0 to 360.
    val heading = (Math.toDegrees(angles[0].toDouble()) + declination + 360.0) % 360.0
    events?.success(mapOf(
      "available" to true,
      "heading" to heading,
      "accuracy" to accuracy,
    ))
  }

  override fun onAccuracyChanged(sensor: Sensor?, value: Int) {
    // Only stored here; it is sent with the next heading.
    accuracy = value
  }

  /**
   * A location request is only cancelled while a listener is active. The permission dialog also
   * pauses the activity, and a request waiting on it keeps its 45-second timeout.
   */
  override fun onPause() {
    previewPlayer?.release(); previewPlayer = null   // stop preview on background
    if (locationListener != null) finishLocation(null, "Location cancelled")
    sensors?.unregisterListener(this)
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    // Resume the compass stream if Dart is still listening.
    val s = sensors
    val r = rotation
    // All three must be present: a sensor service, a listening Dart sink and a sensor.
    if (s != null && events != null && r != null) {
      s.registerListener(this, r, SensorManager.SENSOR_DELAY_UI)
    }
  }

  override fun onDestroy() {
    sensors?.unregisterListener(this)
    // Fails any request still waiting; when none is pending only cleanup runs.
    finishLocation(null, "Activity closed")
    super.onDestroy()
  }

  /// Copies the installed APK into cache/share for sharing. Returns null when
  /// the source is missing or the copy is incomplete.
  private fun copyApkToCache(suffix: String = ""): File? {
    // sourceDir is the installed base APK; a missing or empty file gives null.
    val source = File(applicationInfo.sourceDir)
    if (!source.exists() || source.length() <= 0) return null
    val dir = File(cacheDir, "share")
    if (!dir.exists() && !dir.mkdirs()) return null
    // The version only makes the file name readable.
    val name = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "app" }
      catch (_: Exception) { "app" }
    // versionName "1.4" with suffix "_2" gives "sakina_v1.4_2.apk". An older file of that name is
    // deleted first.
    val copy = File(dir, "sakina_v$name$suffix.apk")
    if (copy.exists()) copy.delete()
    FileInputStream(source).use { input ->
      copy.outputStream().use { out -> input.copyTo(out, 64 * 1024) }
    }
    // A copy whose length differs from the source is deleted and reported as null.
    if (copy.length() != source.length()) {
      copy.delete(); return null
    }
    return copy
  }

  /// Opens the system chooser for an APK copy; false when it cannot be shared.
  private fun launchApkShare(copy: File?): Boolean {
    if (copy == null) return false
    try {
      // The copy may have been removed since it was made.
      if (!copy.exists()) return false
      // Throws, and so returns false, when the authority or path is not covered by the app's
      // FileProvider.
      val uri = FileProvider.getUriForFile(this, packageName + ".updates", copy)
      val share = Intent(Intent.ACTION_SEND).apply {
        type = "application/vnd.android.package-archive"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "سكينة")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      startActivity(
        Intent.createChooser(share, "مشاركة التطبيق")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      )
      return true
    } catch (_: Exception) { return false }
  }

  // Delete the shared copy after five minutes.
  private fun scheduleShareCleanup(copy: File) {
    // 5 × 60 × 1000 = 300,000 ms. The delete runs on the main-thread handler, and its failures are
    // ignored.
    handler.postDelayed({
      try { copy.delete() } catch (_: Exception) {}
    }, 5 * 60 * 1000L)
  }

  /**
   * Main-thread handler used to answer Dart from worker threads and to run the location timeout
   * and share cleanup.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * A single Runnable instance so that removeCallbacks cancels both the 45-second and the
   * 30-second posts.
   */
  private val timeout = Runnable { finishLocation(null, "Location timed out") }
  /**
   * Non-null only while a "locate" call waits for its answer.
   */
  private var locationResult: MethodChannel.Result? = null
  /**
   * The active LocationListener, kept so that finishLocation can remove its updates.
   */
  private var locationListener: LocationListener? = null
}
