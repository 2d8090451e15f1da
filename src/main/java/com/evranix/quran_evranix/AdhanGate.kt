package com.evranix.quran_evranix

import android.media.AudioManager

/** Decides whether a fired adhan may play its loud sound. */
object AdhanGate {
    /**
     * Null when the loud sound may play; otherwise the reason shown in the notification and the
     * note. Do Not Disturb always blocks; a silent or vibrate ringer blocks unless the user chose
     * to hear the adhan on silent.
     */
    fun blockReason(onSilent: Boolean, ringerMode: Int, dnd: Boolean): String? = when {
        dnd -> "وضع عدم الإزعاج مفعّل"
        onSilent -> null
        ringerMode == AudioManager.RINGER_MODE_SILENT -> "الهاتف على الوضع الصامت"
        ringerMode == AudioManager.RINGER_MODE_VIBRATE -> "الهاتف على وضع الاهتزاز"
        else -> null
    }
}
