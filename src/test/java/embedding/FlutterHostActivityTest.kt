/*
 * Launches FlutterHostActivity under Robolectric, sends one method call to each channel name
 * through activity.messenger, and checks each reply's text along with the screen orientation and
 * the toast the calls leave behind.
 */
package embedding

import channel.MethodCall
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.Reply

// Also the start program: it launches the app and prints one reply from each channel.
@RunWith(RobolectricTestRunner::class)
class FlutterHostActivityTest {
    @Test
    fun startRegistersEachChannel() {
        val activity = Robolectric.buildActivity(FlutterHostActivity::class.java).setup().get()
        // The last name is not registered; like the unhandled spell-check call, it gets
        // notImplemented.
        val calls = listOf(
            "flutter/platform" to MethodCall("SystemChrome.setPreferredOrientations", JSONArray(listOf("DeviceOrientation.portraitUp"))),
            "flutter/scribe" to MethodCall("Scribe.isFeatureAvailable", null),
            "vibration" to MethodCall("hasCustomVibrationsSupport", null),
            "PonnamKarthik/fluttertoast" to MethodCall("showToast", mapOf("msg" to "hi")),
            "flutter/keyboard" to MethodCall("getKeyboardState", null),
            "flutter/spellcheck" to MethodCall("SpellCheck.initiateSpellCheck", null),
            "no/such/channel" to MethodCall("anything", null)
        )
        // Reply.toString joins every reply, so each expected string also shows that only one reply
        // was sent.
        val replies = calls.map { (name, call) ->
            Reply().also {
                activity.messenger.send(name, call, it)
                println("$name ${call.method} -> $it")
            }.toString()
        }
        assertEquals(
            listOf("success(null)", "success(false)", "success(true)", "success(true)", "success({})", "notImplemented", "notImplemented"),
            replies
        )
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, set by the portraitUp request.
        assertEquals(1, activity.requestedOrientation)
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
    }
}
