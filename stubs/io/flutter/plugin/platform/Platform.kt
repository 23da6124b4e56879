// Stand-in for the Flutter engine's platform plugin: the window, clipboard and platform view parts the channels use.
package io.flutter.plugin.platform

import android.content.ClipboardManager
import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import bridge.ClipboardFormat
import systemui.SystemUiController

// Telling Dart about visibility changes is the engine's part.
class SystemUiChangeListener(controller: SystemUiController, decorView: View) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {}
}

class PlatformMessageHandler(@JvmField val controller: SystemUiController) {
    fun vibrateHapticFeedback(hapticType: Int) {
        controller.activity.window.decorView.performHapticFeedback(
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
    fun showSystemOverlays(overlays: List<Int>) {
        var flags = if (overlays.isEmpty()) 5894 else 1798
        for (overlay in overlays) {
            flags = flags and (if (overlay == 1) 4 else 514).inv()
        }
        controller.overlayFlags = flags
        controller.updateSystemUiOverlays()
    }

    fun getClipboardData(format: ClipboardFormat?): CharSequence? {
        val clipboard = controller.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.coerceToText(controller.activity)
    }
}

open class PlatformViewsController2 {
    open fun getPlatformViewById(id: Int): View? = null
}

open class PlatformViewsController {
    /**
     * Always null, unlike Flutter, which returns the view registered for that id.
     */
    open fun getPlatformViewById(id: Int): View? = null

    open fun usesVirtualDisplay(id: Int): Boolean = false
}
