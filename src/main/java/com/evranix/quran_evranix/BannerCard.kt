package com.evranix.quran_evranix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.ContextCompat

import org.json.JSONArray

/**
 * Renders the notification's big picture as a 2:1 scene (1024×512): the scene cropped wide
 * → optional frame → the body, when it is not blank, on a translucent band → a small pill with
 * the Sakina mark and the word "سكينة". The loaders return null when anything fails.
 */
object BannerCard {
  private const val BANNER_WIDTH = 1024
  private const val BANNER_HEIGHT = 512

  /** Theme → the matte behind the artwork plus the footer's chip colors. */
  private class Look(val ground: Int, val scene: Boolean, val text: Int, val accent: Int)

  private fun look(name: String): Look = when {
    name.endsWith("green") -> Look(0xFF0F5A47.toInt(), false, 0xFFFFF8E7.toInt(), 0xFFD4AF5F.toInt())
    name.endsWith("night") -> Look(0xFF101A16.toInt(), false, 0xFFFFF8E7.toInt(), 0xFFD4AF5F.toInt())
    name.endsWith("brass") -> Look(0xFFB08D4A.toInt(), false, 0xFF2B1D08.toInt(), 0xFFFFF4D6.toInt())
    name.endsWith("day") -> Look(0xFF12474F.toInt(), true, 0xFFFFF8E7.toInt(), 0xFFD4AF5F.toInt())
    else -> Look(0xFF1B1535.toInt(), true, 0xFFFFF8E7.toInt(), 0xFFD4AF5F.toInt()) // default
  }

  private fun face(c: Context, file: String): Typeface =
    try { Typeface.createFromAsset(c.assets, "flutter_assets/assets/fonts/$file") }
    catch (_: Throwable) { Typeface.DEFAULT_BOLD }

  /** ﷺ → "صلى الله عليه وسلم", Arabic-Indic digits → ASCII digits. */
  fun cardText(t: String): String {
    val s = t.replace("ﷺ", "صلى الله عليه وسلم")
    val out = StringBuilder()
    for (ch in s) {
      val c = ch.code
      out.append(when {
        // Example: '٣' (0x663) becomes 0x663 - 0x660 + 0x30 = 0x33, the digit '3'.
        c in 0x660..0x669 -> (c - 0x0660 + 0x30).toChar() // Arabic-Indic ٠٩
        else -> ch
      })
    }
    return out.toString()
  }

  /**
   * Render `base`, center-cropped to 2:1, as the 1024×512 banner with the frame, the body
   * `rawText` (nothing for a blank one) in the colors of `look(name)`, and the footer label.
   */
  fun render(c: Context, base: Bitmap, rawText: String, name: String = ""): Bitmap {
    val out = Bitmap.createBitmap(
      BANNER_WIDTH, BANNER_HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Center crop to 2:1.
    val cropHeight = minOf(base.height.toFloat(), base.width / 2f)
    val cropWidth = cropHeight * 2f
    val cropLeft = ((base.width - cropWidth) / 2f).toInt()
    val cropTop = ((base.height - cropHeight) / 2f).toInt()
    canvas.drawBitmap(base, Rect(cropLeft, cropTop,
        cropLeft + cropWidth.toInt(), cropTop + cropHeight.toInt()), Rect(0, 0, BANNER_WIDTH, BANNER_HEIGHT), paint)

    // The optional frame is drawn over the scene.
    frame(c)?.let { canvas.drawBitmap(it, null, Rect(0, 0, BANNER_WIDTH, BANNER_HEIGHT), paint) }

    if (rawText.isNotBlank()) { // The body: centred above the pill, wrapped 80px in from each side.
      val look = look(name)
      val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = look.text
        textSize = 40f
        typeface = face(c, "IBMPlexSansArabic-Medium.ttf")
      }
      @Suppress("DEPRECATION")
      val body = StaticLayout(cardText(rawText).trim(), bodyPaint, BANNER_WIDTH - 160,
        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
      // Three lines at most; the band reaches 20px past the widest of them.
      val lines = minOf(body.lineCount, 3)
      val height = body.getLineBottom(lines - 1).toFloat()
      val width = (0 until lines).maxOf { body.getLineWidth(it) }
      val top = (BANNER_HEIGHT - 96f - height) / 2f
      val band = RectF((BANNER_WIDTH - width) / 2f - 20f, top - 20f, (BANNER_WIDTH + width) / 2f + 20f, top + height + 20f)
      canvas.drawRoundRect(band, 24f, 24f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = (look.ground and 0xFFFFFF) or 0xB3000000.toInt()
      })
      canvas.save()
      canvas.translate(80f, top)
      canvas.clipRect(0f, 0f, body.width.toFloat(), height)
      body.draw(canvas)
      canvas.restore()
    }

    try { // The footer label: a matte pill with the mark + word.
      val pad = 14f
      val mark = 56f
      val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFF8E7.toInt()
        textSize = 34f
        typeface = face(c, "IBMPlexSansArabic-Medium.ttf")
      }
      val labelWidth = pad + mark + 12f + textPaint.measureText("سكينة") + pad
      // The pill's right edge sits 24px inside the banner and it spans y 416–488, 72px tall. Its
      // width grows with the measured word.
      val pill = RectF(1000f - labelWidth, BANNER_HEIGHT - 96f, 1000f, BANNER_HEIGHT - 24f)
      val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xB3101A16.toInt() }
      canvas.drawRoundRect(pill, 36f, 36f, bg)
      ContextCompat.getDrawable(c, R.drawable.notif_footer_mark)?.let {
        val m = mark.toInt()
        val l = (pill.left + pad).toInt()
        // Centers the 56px mark vertically: (72 - 56) / 2 puts its top 8px below the pill's top.
        val t = (pill.top + (pill.height() - mark) / 2f).toInt()
        it.setBounds(l, t, l + m, t + m); it.draw(canvas)
      }
      // Ascent is negative, so subtracting half of ascent + descent centers the glyphs on the
      // pill's middle line.
      val baseline = pill.centerY() - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
      // The word starts after the left pad, the mark and a 12px gap, matching the sum in
      // labelWidth.
      canvas.drawText("سكينة", (pill.left + pad).toInt() + mark + 12f, baseline, textPaint)
    } catch (_: Throwable) { /* the label is decoration: never lose the banner over it */ }

    return out
  }

  /** A 256×256 square crop of the banner with the footer mark in the bottom-right corner. */
  fun art(c: Context, drawable: String): Bitmap? = try {
    card(c, drawable)?.let { scene ->
      val side = scene.height // center square of a 2:1 banner == a square card
      val square = Bitmap.createBitmap(scene, (scene.width - side) / 2, 0, side, side)
      val out = Bitmap.createScaledBitmap(square, 256, 256, true)
      val canvas = Canvas(out)
      ContextCompat.getDrawable(c, R.drawable.notif_footer_mark)?.let {
        // A 56px badge placed 12px in from the right and bottom edges (244 + 12 = 256).
        it.setBounds(188, 188, 244, 244); it.draw(canvas) // 56px badge, bottom-right
      }
      out
    }
  } catch (_: Throwable) { null }

  /** The full banner for a drawable-resource scene; null if the resource is missing or fails to load. */
  fun card(c: Context, drawable: String): Bitmap? = try {
    // getIdentifier returns 0 for an unknown name, which ends the chain with null.
    c.resources.getIdentifier(drawable, "drawable", c.packageName).takeIf { it != 0 }
      ?.let { BitmapFactory.decodeResource(c.resources, it) }
      ?.let { render(c, it, "", drawable) }
  } catch (_: Throwable) { null }

  /** The optional card frame chosen in the Flutter preferences. Guarded id → shipped asset path;
   *  any miss returns null and the caller draws the card unframed. */
  private fun frame(c: Context): Bitmap? = try {
    val id = c.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
      .getString("flutter.card_frame", "") ?: ""
    if (id.isEmpty()) null else {
      val manifest = c.assets.open("flutter_assets/assets/frames/frames.json")
        .use { it.bufferedReader().readText() }
      // If the matching entry has no "file", the name falls back to "<id>.png". Only names of
      // letters, digits and underscores ending in .png pass, so no path separators reach the asset
      // path.
      val file = JSONArray(manifest).let { frames ->
        (0 until frames.length()).asSequence()
          .map { frames.getJSONObject(it) }
          .find { it.optString("id") == id }?.optString("file", "$id.png")
      }?.takeIf { it.matches(Regex("^[A-Za-z0-9_]{1,60}\\.png$")) }
      file?.let { name -> c.assets.open("flutter_assets/assets/frames/$name").use { BitmapFactory.decodeStream(it) } }
    }
  } catch (_: Throwable) { null }
}
