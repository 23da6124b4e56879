/*
 * Applies system UI settings decoded from Dart to an activity's window. updateSystemUiOverlays
 * writes the stored overlay flags to the decor view, and applyOverlayStyle sets bar colors,
 * contrast enforcement and icon appearance from a SystemChromeStyle.
 */
package systemui

import android.app.Activity
import android.view.WindowInsetsController
import bridge.SystemChromeStyle
import embedding.FlutterHostActivity

class SystemUiController(@JvmField val activity: Activity, @JvmField val delegate: FlutterHostActivity?) {
    /**
     * Written to the window only by updateSystemUiOverlays, so a change here takes effect on the
     * next such call.
     */
    @JvmField
    var overlayFlags = 1280

    fun updateSystemUiOverlays() {
        activity.window.decorView.systemUiVisibility = overlayFlags
    }

    // Only the parts the style sets are applied. Dark icons (brightness 2) need the light-bar
    // appearance, light icons (1) clear it.
    fun applyOverlayStyle(style: SystemChromeStyle) {
        val window = activity.window
        style.statusBarColor?.let { window.statusBarColor = it }
        style.systemNavigationBarColor?.let { window.navigationBarColor = it }
        style.systemNavigationBarDividerColor?.let { window.navigationBarDividerColor = it }
        style.systemStatusBarContrastEnforced?.let { window.isStatusBarContrastEnforced = it }
        style.systemNavigationBarContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
        for ((brightness, mask) in listOf(
            style.statusBarIconBrightness to WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            style.systemNavigationBarIconBrightness to WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        )) {
            if (brightness != null) {
                // The mask limits the change to one bar's light bit, so 2 sets it and 1 clears it;
                // with no insets controller nothing changes.
                window.insetsController?.setSystemBarsAppearance(if (brightness == 2) mask else 0, mask)
            }
        }
    }
}
