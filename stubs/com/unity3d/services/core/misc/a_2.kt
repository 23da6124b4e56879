// Stand-in for the ad SDK's vibration helper, making one-shot effects.
package com.unity3d.services.core.misc

import android.os.VibrationEffect

object a_2 {
    @JvmStatic
    fun c(amplitude: Int, durationMs: Long): VibrationEffect = VibrationEffect.createOneShot(durationMs, amplitude)

    @JvmStatic
    fun d(durationMs: Long): VibrationEffect = VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE)
}
