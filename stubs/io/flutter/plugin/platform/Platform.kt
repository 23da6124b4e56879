// Stand-in for the Flutter engine's platform plugin: the window, clipboard and platform view parts the channels use.
package io.flutter.plugin.platform

import android.content.ClipboardManager
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import bridge.ClipboardFormat
import systemui.SystemUiController

// Telling Dart about visibility changes is the engine's part.
class e_2(controller: SystemUiController, decorView: View) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {}
}

class m_2(@JvmField val C: SystemUiController) {
    fun l(hapticType: Int) {
        C.activity.window.decorView.performHapticFeedback(
            when (hapticType) {
                1 -> HapticFeedbackConstants.LONG_PRESS
                2 -> HapticFeedbackConstants.VIRTUAL_KEY
                3 -> HapticFeedbackConstants.KEYBOARD_TAP
                4 -> HapticFeedbackConstants.CONTEXT_CLICK
                else -> HapticFeedbackConstants.CLOCK_TICK
            }
        )
    }

    // Overlays 1 (top) and 2 (bottom) show the status and navigation bars. None is immersive sticky.
    fun k(overlays: List<Int>) {
        var flags = if (overlays.isEmpty()) 5894 else 1798
        for (overlay in overlays) {
            flags = flags and (if (overlay == 1) 4 else 514).inv()
        }
        C.overlayFlags = flags
        C.updateSystemUiOverlays()
    }

    fun e(format: ClipboardFormat?): CharSequence? {
        val clipboard = C.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.coerceToText(C.activity)
    }
}

open class o_2 {
    open fun b(id: Int): View? = null
}

open class p_2 {
    open fun h(id: Int): View? = null

    open fun n(id: Int): Boolean = false
}
