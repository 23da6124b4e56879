/*
 * Answers Flutter platform-channel calls and decodes the Dart-encoded system UI settings they
 * carry. onMethodCall replies to getKeyboardState with an empty map and reports every other method
 * as not implemented. The companion helpers use decodeEnum to turn "<type>.<name>" strings from
 * JSON arrays and objects into Android orientation constants, overlay and UI-mode codes, and a
 * SystemChromeStyle whose absent keys stay null; an unknown name throws NoSuchFieldException.
 */
package bridge

import android.content.pm.ActivityInfo
import channel.MethodCall
import channel.MethodCallHandler
import io.flutter.plugin.platform.PlatformMessageHandler
import org.json.JSONArray
import org.json.JSONObject

class PlatformBridge : MethodCallHandler {
    @JvmField
    var messageHandler: PlatformMessageHandler? = null

    constructor(owner: Any?)

    constructor(first: Any?, second: Any?, kind: Int, flag: Boolean)

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        if (call.method == "getKeyboardState") {
            result.success(HashMap<Any, Any>())
        } else {
            result.notImplemented()
        }
    }

    companion object {
        /**
         * A null array reads as length zero, so the !! is reached only when encoded is non-null.
         */
        private fun names(encoded: JSONArray?) = (0 until (encoded?.length() ?: 0)).map { encoded!!.getString(it) }

        // Orientations are bits: portraitUp 1, landscapeLeft 2, portraitDown 4, landscapeRight 8.
        // Sets with a matching screen orientation get it; any other set takes its first entry.
        @JvmStatic
        fun decodeOrientations(bridge: PlatformBridge, encoded: JSONArray?): Int {
            // decodeEnum is 1-based, so landscapeLeft gives 2 and becomes bit 2; duplicate entries
            // merge in the OR below.
            val bits = names(encoded).map {
                1 shl (decodeEnum("DeviceOrientation", it, "portraitUp", "landscapeLeft", "portraitDown", "landscapeRight") - 1)
            }
            // Only the exact sets both portraits (5), both landscapes (10), all but portraitDown
            // (11) and all four (15) get the user-choice modes; an empty or null array leaves the
            // orientation unspecified.
            return when (bits.fold(0) { all, bit -> all or bit }) {
                0 -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                5 -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                10 -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                11 -> ActivityInfo.SCREEN_ORIENTATION_USER
                15 -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                else -> when (bits[0]) {
                    1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    4 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                }
            }
        }

        @JvmStatic
        fun decodeOverlays(bridge: PlatformBridge, encoded: JSONArray?): List<Int> =
            names(encoded).map { decodeEnum("SystemUiOverlay", it, "top", "bottom") }

        @JvmStatic
        fun decodeUiMode(bridge: PlatformBridge, encoded: String?): Int =
            decodeEnum("SystemUiMode", encoded, "leanBack", "immersive", "immersiveSticky", "edgeToEdge")

        // Only keys that are present and not null are set. Brightness light is 1, dark 2.
        @JvmStatic
        fun decodeOverlayStyle(bridge: PlatformBridge, encoded: JSONObject?): SystemChromeStyle {
            val style = encoded ?: JSONObject()
            // isNull is true both for a missing key and for an explicit JSON null, so either
            // leaves the field null.
            fun int(key: String) = if (style.isNull(key)) null else style.getInt(key)
            fun flag(key: String) = if (style.isNull(key)) null else style.getBoolean(key)
            fun brightness(key: String) =
                if (style.isNull(key)) null else decodeEnum("Brightness", style.getString(key), "light", "dark")
            return SystemChromeStyle(
                int("statusBarColor"), brightness("statusBarIconBrightness"), int("systemNavigationBarColor"),
                brightness("systemNavigationBarIconBrightness"), int("systemNavigationBarDividerColor"),
                flag("systemStatusBarContrastEnforced"), flag("systemNavigationBarContrastEnforced")
            )
        }
    }
}

class SystemChromeStyle(
    @JvmField val statusBarColor: Int?,
    @JvmField val statusBarIconBrightness: Int?,
    @JvmField val systemNavigationBarColor: Int?,
    @JvmField val systemNavigationBarIconBrightness: Int?,
    @JvmField val systemNavigationBarDividerColor: Int?,
    @JvmField val systemStatusBarContrastEnforced: Boolean?,
    @JvmField val systemNavigationBarContrastEnforced: Boolean?
)
