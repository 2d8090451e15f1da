/*
 * Builds a full-screen, scrollable prayer view in code once, in onCreate. It shows the next
 * prayer's name, time and live countdown, then a card of only the entries dated today, then a
 * button to the main screen. It reads the same store as the widget and notification through
 * PrayerNow.all, english and fmt. It picks the next prayer the same way, as the first sorted entry
 * later than now. The language setting chooses both the strings and the left-to-right or
 * right-to-left layout; nothing is rebuilt while the screen stays open.
 */
package com.evranix.quran_evranix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Calendar

/**
 * Full-screen prayer view: the next prayer with a live countdown and today's times.
 * Opened from the countdown notification tap.
 */
class PrayerScreenActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Show over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true) }
        val c: Context = this
        val en = PrayerNow.english(c)
        val items = PrayerNow.all(c)
        val now = System.currentTimeMillis()
        // PrayerNow.all is sorted, so this is the earliest entry still ahead, or null if none is.
        val next = items.firstOrNull { it.second > now }
        val today = Calendar.getInstance()
        val doyNow = today.get(Calendar.DAY_OF_YEAR)
        val yrNow = today.get(Calendar.YEAR)
        // Matches both day of year and year in the default time zone, so the same day number from
        // another year is not counted as today.
        val todays = items.filter {
            val cal = Calendar.getInstance(); cal.timeInMillis = it.second
            cal.get(Calendar.DAY_OF_YEAR) == doyNow && cal.get(Calendar.YEAR) == yrNow
        }

        // Truncates to whole pixels: at density 2.75, dp(28) = 77.
        fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
        // Makes a centered TextView from text, size in sp and a hex color string, bold when asked.
        fun tv(s: String, size: Float, color: String, bold: Boolean = false) = TextView(c).apply {
            text = s; textSize = size; setTextColor(Color.parseColor(color))
            gravity = Gravity.CENTER
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0E2E23"), Color.parseColor("#081C15")))
            setPadding(dp(28), dp(56), dp(28), dp(40))
            // Right-to-left for Arabic also mirrors START and END gravity in the rows below, so
            // names sit on the reading-start side.
            layoutDirection = if (en) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
        }

        // brand crescent, drawn in gold
        val gold = Color.parseColor("#D9BC5F")
        root.addView(CrescentView(c, gold, Color.parseColor("#0E2E23")),
            LinearLayout.LayoutParams(dp(76), dp(44)).apply { bottomMargin = dp(8) })

        root.addView(tv(if (en) "Next prayer" else "الصلاة القادمة", 15f, "#9CC3AE"))
        root.addView(tv(next?.first ?: (if (en) "Open Sakina" else "افتح سكينة"), 40f, "#FFFFFF", true))
        if (next != null) {
            root.addView(tv(PrayerNow.fmt(next.second), 20f, "#E8CF8A"))
            root.addView(Chronometer(c).apply {
                textSize = 34f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                isCountDown = true
                // Same conversion as the widget: the wall-clock gap is added to elapsed realtime,
                // so a prayer 20 minutes off starts at 20:00.
                base = SystemClock.elapsedRealtime() + (next.second - now)
                start()
            })
            // quiet gold rule under the name/time/countdown block
            root.addView(View(c).apply { setBackgroundColor(Color.parseColor("#59C9A227")) },
                LinearLayout.LayoutParams(dp(96), 1.coerceAtLeast(dp(1))).apply { topMargin = dp(16) })
        }

        // Today's prayer times in one card, the next prayer picked out in gold.
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#15382B"), Color.parseColor("#102C21"))).apply {
                cornerRadius = dp(24).toFloat()
                // coerceAtLeast keeps the stroke at least one pixel, since dp(1) truncates to 0
                // below density 1.0, for example at 0.75.
                setStroke(1.coerceAtLeast(dp(1)), Color.parseColor("#59C9A227"))
            }
        }
        // A divider follows every row except the last, so five rows get four lines.
        todays.forEachIndexed { i, row ->
            card.addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(4), dp(11), dp(4), dp(11))
                // Matched by timestamp. If the next prayer falls tomorrow, no row in today's card
                // is highlighted.
                val isNext = next != null && row.second == next.second
                val col = if (isNext) "#E8CF8A" else "#FFFFFF"
                addView(TextView(c).apply {
                    text = row.first; textSize = 19f
                    setTextColor(Color.parseColor(col))
                    gravity = Gravity.START
                    if (isNext) setTypeface(typeface, android.graphics.Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(c).apply {
                    text = PrayerNow.fmt(row.second); textSize = 19f
                    setTextColor(Color.parseColor(col))
                    gravity = Gravity.END
                    if (isNext) setTypeface(typeface, android.graphics.Typeface.BOLD)
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            if (i < todays.size - 1)
                card.addView(View(c).apply { setBackgroundColor(Color.parseColor("#1F4A3A")) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        }
        root.addView(card, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(28) })

        val btn = Button(c).apply {
            text = if (en) "Open Sakina" else "فتح سكينة"
            textSize = 16f; setTextColor(Color.parseColor("#0C2A20"))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // a bare Button carries its own min height; pin it to zero so the
            // dp(48) height below decides
            minHeight = 0; minimumHeight = 0
            // A 999 radius is more than half the 48 dp height, so both ends are fully rounded.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#E7CE7A"), Color.parseColor("#C09B2E"))).apply { cornerRadius = 999f }
            // finish closes this screen, so going back from the main screen does not return here.
            setOnClickListener { startActivity(Intent(c, MainActivity::class.java)); finish() }
        }
        root.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48))
            .apply { topMargin = dp(26) })

        // ScrollView wraps the root so it can scroll on a small screen
        setContentView(ScrollView(c).apply {
            // Repeats the root gradient so any space below short content matches it.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0E2E23"), Color.parseColor("#081C15")))
            addView(root)
        })
    }
}
