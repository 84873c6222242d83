/*
 * Turns a scan outcome into a short tone on the notification stream and a one-shot vibration. play
 * picks the tone, its length and the vibration pattern, and vibrate drops the buzz on devices
 * without a vibrator.
 */
package ru.briderix.tsd.core.feedback

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Plays a distinct tone and vibration for each scan outcome, so the counter can keep their eyes
 * on the shelf.
 */
class FeedbackManager(context: Context) {
    /**
     * Volume 90 on ToneGenerator's 0–100 scale.
     */
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
    private val vibrator = context.getSystemService(Vibrator::class.java)

    fun play(type: FeedbackType) {
        when (type) {
            FeedbackType.ACCEPTED -> {
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 120)
                vibrate(longArrayOf(0, 40))
            }
            FeedbackType.REJECTED -> {
                toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 400)
                vibrate(longArrayOf(0, 300))
            }
            FeedbackType.UNKNOWN -> {
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 250)
                // Wait 0, buzz 60, pause 80, buzz 60 ms: a double pulse, unlike the single ones
                // above.
                vibrate(longArrayOf(0, 60, 80, 60))
            }
        }
    }

    private fun vibrate(pattern: LongArray) {
        if (vibrator?.hasVibrator() == true) {
            // Repeat index -1 plays the pattern once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }
}
