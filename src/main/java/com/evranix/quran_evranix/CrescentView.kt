/*
 * Draws a crescent with a diamond star, all sized from the view's height. A full circle is
 * painted, then an offset, smaller circle is erased with CLEAR inside a separate layer, leaving
 * the crescent. The diamond is drawn after the layer is merged back.
 */
package com.evranix.quran_evranix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View

/** A crescent moon with a small diamond star beside it. */
class CrescentView(context: Context, private val color: Int, private val cut: Int)
  : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat(); val h = height.toFloat()
    // For example, a height of 100 gives cy 50 and r 46.
    val cx = w / 2f; val cy = h / 2f; val r = cy * 0.92f
    // Because of the offscreen layer, CLEAR cuts only the disc and not whatever lies behind the
    // view.
    val mark = canvas.saveLayer(0f, 0f, w, h, null)
    paint.color = color
    canvas.drawCircle(cx - r * 0.35f, cy, r, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    canvas.drawCircle(cx - r * 0.35f + r * 0.52f, cy - r * 0.18f, r * 0.86f, paint)
    // The xfermode must be reset here, or the diamond would erase instead of paint.
    paint.xfermode = null
    canvas.restoreToCount(mark)
    paint.color = color
    // The star as a single diamond.
    val ox = cx - r * 0.35f + r * 1.45f; val oy = cy - r * 0.62f; val s = r * 0.22f
    fun diamond(x: Float, y: Float) {
      val p = Path(); p.moveTo(x, y - s); p.lineTo(x + s, y); p.lineTo(x, y + s); p.lineTo(x - s, y); p.close()
      canvas.drawPath(p, paint)
    }
    diamond(ox, oy)
  }
}
