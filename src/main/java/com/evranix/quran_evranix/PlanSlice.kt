package com.evranix.quran_evranix

import java.util.Calendar

/**
 * اختيار المواعيد المؤجلة التي تُرقّى إلى الجدولة الفعلية، ضمن حدّ CAP
 * للمواعيد المجدولة، حين يقصر أفق الجدولة عن LOW_DAYS يوماً.
 */
object PlanSlice {

    const val CAP = 480
    const val TARGET_DAYS = 14
    const val LOW_DAYS = 7

    fun dayOf(ms: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = ms
        // Counts local calendar days since the epoch, from the zone and DST offsets, so
        // consecutive days differ by 1, across a year's end too.
        return Math.floorDiv(ms + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET), 86_400_000L)
    }

    /** عدد الأيام من اليوم حتى أبعد موعد مجدول، ولا يقل عن صفر. */
    fun horizonDays(armedAt: List<Long>, nowMs: Long): Int {
        if (armedAt.isEmpty()) return 0
        val today = dayOf(nowMs)
        val max = armedAt.maxOf { dayOf(it) }
        return (max - today).toInt().coerceAtLeast(0)
    }

    /**
     * فهارس tailAt المراد ترقيتها، يوماً بيوم من الغد حتى ما قبل TARGET_DAYS.
     * تُرجع فارغة إن كان الأفق LOW_DAYS أو أكثر، أو بلغت المواعيد المجدولة CAP.
     */
    fun promote(armedAt: List<Long>, tailAt: List<Long>, nowMs: Long): List<Int> {
        // Nothing to promote when the tail is empty or the cap is already reached.
        if (tailAt.isEmpty() || armedAt.size >= CAP) return emptyList()
        if (horizonDays(armedAt, nowMs) >= LOW_DAYS) return emptyList()

        val today = dayOf(nowMs)
        val room = CAP - armedAt.size
        val out = mutableListOf<Int>()
        // يُضاف كل يوم كاملاً إن اتسعت له الحصة المتبقية، وإلا يتوقف الاختيار.
        var d = today + 1
        while (d < today + TARGET_DAYS) {
            // Only times still in the future count, so past entries are never promoted.
            val day = tailAt.indices.filter { dayOf(tailAt[it]) == d && tailAt[it] > nowMs }
            if (day.isNotEmpty()) {
                // Example: if room is 5 and the day has 6 entries, selection stops here, even if
                // later days would fit.
                if (out.size + day.size > room) break
                out.addAll(day)
            }
            d++
        }
        return out
    }
}
