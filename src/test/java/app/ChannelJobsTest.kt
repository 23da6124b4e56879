/*
 * Sends method calls on named channels to a set-up FlutterHostActivity and checks both the reply
 * and the Android side effects Robolectric records. The areas covered are toasts, haptics and
 * sounds, SystemChrome orientation, task description and system UI flags, back navigation,
 * clipboard, share, stylus handwriting and vibration. Replies are compared as Reply.toString text,
 * such as success(null), error(error, message) or notImplemented, so any change in reply wording
 * shows up here.
 */
package app

import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import channel.MethodCall
import com.webby.ballsort.R
import embedding.FlutterHostActivity
import fragment.FragmentBackCallback
import io.flutter.plugin.platform.SystemUiChangeListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers
import testing.Reply

// The channel calls, made through the launcher's messenger as Dart calls them.
@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    /**
     * setup() takes each test's fresh activity through creation to a resumed, visible state, so
     * its window and decor view exist.
     */
    private val activity = Robolectric.buildActivity(FlutterHostActivity::class.java).setup().get()

    /**
     * Returns the reply's text form. The to parameter lets a test aim at another activity.
     */
    private fun send(channel: String, method: String, args: Any? = null, to: FlutterHostActivity = activity) =
        Reply().also { to.messenger.send(channel, MethodCall(method, args), it) }.toString()

    private fun platform(method: String, args: Any? = null, to: FlutterHostActivity = activity) = send("flutter/platform", method, args, to)

    private fun toast(method: String, args: Any? = null) = send("PonnamKarthik/fluttertoast", method, args)

    private fun chrome(method: String, args: Any? = null) = platform("SystemChrome.$method", args)

    /**
     * Splits on spaces, drops empty pieces so "" gives an empty array, and prefixes each name. For
     * example, names("DeviceOrientation", "portraitUp landscapeLeft") gives
     * ["DeviceOrientation.portraitUp", "DeviceOrientation.landscapeLeft"].
     */
    private fun names(type: String, s: String) = JSONArray(s.split(" ").filter { it != "" }.map { "$type.$it" })

    private val ok = "success(null)"

    @Test
    fun toastWithBgcolorUsesCustomLayoutAndGravity() {
        // Length is matched case-sensitively, so "LONG" gives a short toast. A null gravity means
        // bottom, and only center drops the y offset of 100.
        for ((gravity, length, expected) in listOf(
            Triple("top", "long", listOf(Gravity.TOP, 100, Toast.LENGTH_LONG)),
            Triple("center", "short", listOf(Gravity.CENTER, 0, Toast.LENGTH_SHORT)),
            Triple(null, "LONG", listOf(Gravity.BOTTOM, 100, Toast.LENGTH_SHORT))
        )) {
            // bgcolor and textcolor are sent as Long values and must show up as the matching Int
            // colors.
            val args = mapOf("msg" to "m", "length" to length, "gravity" to gravity, "bgcolor" to 0xFF00FF00, "textcolor" to 0xFF112233, "fontSize" to 20)
            assertEquals("success(true)", toast("showToast", args))
            val t = ShadowToast.getLatestToast()
            assertEquals(expected, listOf(t.gravity, t.yOffset, t.duration))
            // With bgcolor set, the toast uses the custom layout. Its text view gets the message,
            // size and text color, plus a background tinted by a SRC_IN filter of bgcolor.
            val text = t.view!!.findViewById<TextView>(R.id.text)
            assertEquals(R.layout.toast_custom, shadowOf(t.view).sourceLayoutResId)
            assertEquals(listOf("m", 20f, 0xFF112233.toInt()), listOf(text.text, text.textSize, text.currentTextColor))
            assertEquals(PorterDuffColorFilter(0xFF00FF00.toInt(), PorterDuff.Mode.SRC_IN), text.background.colorFilter)
        }
    }

    @Test
    fun plainToastAndCancelReachTheNewestToast() {
        assertEquals("success(true)", toast("showToast", mapOf("msg" to "a", "length" to "long")))
        val a = ShadowToast.getLatestToast()
        // Without bgcolor the toast has no custom view.
        assertEquals(listOf("a", null, Toast.LENGTH_LONG), listOf(ShadowToast.getTextOfLatestToast(), a.view, a.duration))
        toast("showToast", mapOf("msg" to "b"))
        val b = ShadowToast.getLatestToast()
        // The older toast hiding must not forget the newer one.
        hidden(a)
        assertEquals("success(true)", toast("cancel"))
        assertTrue(shadowOf(b).isCancelled)
        // A toast's own hiding forgets it.
        toast("showToast", mapOf("msg" to "c"))
        val c = ShadowToast.getLatestToast()
        hidden(c)
        assertEquals("success(true)", toast("cancel"))
        assertFalse(shadowOf(c).isCancelled)
        assertEquals("notImplemented", toast("hide"))
    }

    /**
     * Fires the toast's registered callbacks through its private mCallbacks field, as happens when
     * the toast hides.
     */
    private fun hidden(t: Toast) = ReflectionHelpers.getField<List<Toast.Callback>>(t, "mCallbacks").forEach { it.onToastHidden() }

    @Test
    fun soundAndHapticFeedback() {
        val decor = shadowOf(activity.window.decorView)
        // A null type gives constant 0, and each named type must match the constant the decor view
        // records as last performed.
        for ((type, constant) in mapOf(null to 0, "lightImpact" to 1, "mediumImpact" to 3, "heavyImpact" to 6, "selectionClick" to 4)) {
            assertEquals(ok, platform("HapticFeedback.vibrate", type?.let { "HapticFeedbackType.$it" }))
            assertEquals(constant, decor.lastHapticFeedbackPerformed())
        }
        assertEquals("error(error, No such HapticFeedbackType: X)", platform("HapticFeedback.vibrate", "X"))
        assertEquals(ok, platform("SystemSound.play", "SystemSoundType.click"))
        assertEquals("error(error, No such SoundType: X)", platform("SystemSound.play", "X"))
        // A missing sound type is reported with null in the message rather than ignored.
        assertEquals("error(error, No such SoundType: null)", platform("SystemSound.play", null))
    }

    @Test
    fun systemChrome() {
        // Each list of DeviceOrientation names sets requestedOrientation. An empty list gives -1,
        // and landscapeLeft with portraitUp gives 0.
        for ((o, expected) in mapOf("portraitUp" to 1, "" to -1, "landscapeLeft landscapeRight" to 11,
            "portraitUp landscapeLeft portraitDown landscapeRight" to 13, "landscapeLeft portraitUp" to 0)) {
            assertEquals(ok, chrome("setPreferredOrientations", names("DeviceOrientation", o)))
            assertEquals(expected, activity.requestedOrientation)
        }
        // A color without alpha gets full alpha added, so 0x112233 becomes 0xFF112233, while 0
        // stays 0.
        for ((color, expected) in listOf(0x112233 to 0xFF112233.toInt(), 0 to 0)) {
            chrome("setApplicationSwitcherDescription", JSONObject().put("primaryColor", color).put("label", "L"))
            // The activity's task description is read from its private field after each call.
            val task = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription")
            assertEquals("L" to expected, task.label to task.primaryColor)
        }
        val decor = activity.window.decorView
        // The fewer overlays listed, the larger the flag value: none gives 5894, and both top and
        // bottom give 1280.
        for ((o, flags) in mapOf("" to 5894, "top" to 1794, "bottom" to 1284, "top bottom" to 1280)) {
            assertEquals(ok, chrome("setEnabledSystemUIOverlays", names("SystemUiOverlay", o)))
            assertEquals(flags, decor.systemUiVisibility)
        }
        for ((mode, flags) in mapOf("leanBack" to 1798, "immersive" to 3846, "immersiveSticky" to 5894, "edgeToEdge" to 1792)) {
            assertEquals(ok, chrome("setEnabledSystemUIMode", "SystemUiMode.$mode"))
            assertEquals(flags, decor.systemUiVisibility)
        }
        decor.systemUiVisibility = 0
        // Restoring after the flags were cleared gives 1792, the same value edgeToEdge set last.
        chrome("restoreSystemUIOverlays")
        assertEquals(1792, decor.systemUiVisibility)
        chrome("setSystemUIChangeListener")
        assertTrue(shadowOf(decor).onSystemUiVisibilityChangeListener is SystemUiChangeListener)
        chrome("setSystemUIOverlayStyle", JSONObject().put("statusBarColor", 0xFF123456.toInt()))
        // Only statusBarColor is given, and it reaches the window unchanged.
        assertEquals(0xFF123456.toInt(), activity.window.statusBarColor)
    }

    @Test
    fun backPopsThroughTheDispatcher() {
        // With no back callbacks registered, pop finishes the activity.
        assertEquals(ok, platform("SystemNavigator.pop"))
        assertTrue(activity.isFinishing)
        // Debian's aapt predates the manifest attribute enableOnBackInvokedCallback: grant it here.
        RuntimeEnvironment.getApplication().applicationInfo.setEnableOnBackInvokedCallback(true)
        val other = Robolectric.buildActivity(FlutterHostActivity::class.java).setup().get()
        var backs = 0
        other.getOnBackPressedDispatcher().callbacks.add(FragmentBackCallback { backs++ })
        // A registered dispatcher callback takes the pop, so the other activity is not finished.
        platform("SystemNavigator.pop", to = other)
        assertEquals(1, backs)
        assertFalse(other.isFinishing)
        // The system back gesture reaches the same dispatcher once the framework handles back.
        platform("SystemNavigator.setFrameworkHandlesBack", true, other)
        // Reads the window's system back dispatcher so its top callback can be invoked directly.
        val system = other.window.decorView.viewRootImpl.onBackInvokedDispatcher
        system.topCallback.onBackInvoked()
        assertEquals(2, backs)
        platform("SystemNavigator.setFrameworkHandlesBack", false, other)
        // After back is handed to the system the top callback may be absent, hence the safe call.
        // Either way the count stays 2.
        system.topCallback?.onBackInvoked()
        assertEquals(2, backs)
    }

    @Test
    fun clipboard() {
        // An empty clipboard answers getData with success(null) and hasStrings with false.
        assertEquals(ok, platform("Clipboard.getData", "text/plain"))
        assertEquals("success({\"value\":false})", platform("Clipboard.hasStrings"))
        assertEquals(ok, platform("Clipboard.setData", JSONObject().put("text", "hi")))
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        // setData stores a plain text clip under the label shown.
        assertEquals("text label?" to "hi", clip.description.label to clip.getItemAt(0).text)
        val hi = "success({\"text\":\"hi\"})"
        assertEquals(hi, platform("Clipboard.getData", "text/plain"))
        // A null format is treated like text/plain, and other formats are errors.
        assertEquals(hi, platform("Clipboard.getData", null))
        assertEquals("error(error, No such clipboard content format: image/png)", platform("Clipboard.getData", "image/png"))
        assertEquals("success({\"value\":true})", platform("Clipboard.hasStrings"))
        // setData with no text key fails with the JSON error text.
        assertEquals("error(error, JSON error: No value for text)", platform("Clipboard.setData", JSONObject()))
    }

    @Test
    fun shareStartsAChooserAndOtherCallsFallThrough() {
        assertEquals(ok, platform("Share.invoke", "abc"))
        // Share.invoke starts a chooser around an ACTION_SEND of the text as text/plain.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "abc"),
            listOf(chooser.action, send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
        assertEquals("notImplemented", platform("Share.other"))
    }

    @Test
    fun scribe() {
        // Handwriting reports as unavailable here, yet start still asks the input method manager
        // to handwrite on the decor view.
        assertEquals("success(false)", send("flutter/scribe", "Scribe.isStylusHandwritingAvailable"))
        assertEquals(ok, send("flutter/scribe", "Scribe.startStylusHandwriting"))
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        assertEquals(listOf(activity.window.decorView), imm.stylusHandwritingViews)
        assertEquals("notImplemented", send("flutter/scribe", "Scribe.other"))
    }

    @Test
    fun vibration() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        val timings = longArrayOf(0, 100, 50, 200)
        val wave = mapOf("pattern" to listOf(0, 100, 50, 200), "intensities" to listOf(0, 255, 0, 128), "repeat" to -1)
        val none = listOf<Int>()
        val once = mapOf("pattern" to none, "intensities" to none, "duration" to 500, "amplitude" to 128)
        // Sends a vibrate call, then compares the segments the shadow vibrator recorded with those
        // of the expected effect.
        fun played(args: Map<String, Any>, effect: VibrationEffect) {
            assertEquals(ok, send("vibration", "vibrate", args))
            val segments = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")
            assertEquals((effect as VibrationEffect.Composed).segments, segments)
        }
        vibrator.setHasAmplitudeControl(true)
        assertEquals("success(true)", send("vibration", "hasAmplitudeControl"))
        // With amplitude control, intensities become per-step amplitudes and the vibration carries
        // alarm usage.
        played(wave, VibrationEffect.createWaveform(timings, intArrayOf(0, 255, 0, 128), -1))
        assertEquals(VibrationAttributes.USAGE_ALARM, (vibrator.vibrationAttributesFromLastVibration as VibrationAttributes).usage)
        // Empty intensities give a timings-only waveform, and repeat 1 passes through.
        played(wave + ("intensities" to none) + ("repeat" to 1), VibrationEffect.createWaveform(timings, 1))
        // An empty pattern falls back to a one-shot built from duration and amplitude.
        played(once, VibrationEffect.createOneShot(500, 128))
        vibrator.setHasAmplitudeControl(false)
        // Without amplitude control, intensities are dropped and one-shots use the default
        // amplitude.
        played(wave, VibrationEffect.createWaveform(timings, -1))
        played(once, VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        assertEquals(ok, send("vibration", "cancel"))
        assertTrue(vibrator.isCancelled)
        assertEquals("notImplemented", send("vibration", "other"))
    }

    @Test
    fun keyboardAndSpellCheckLeaveOthersToDart() {
        // Unhandled keyboard and spellcheck methods reply notImplemented, leaving them to Dart.
        assertEquals("notImplemented", send("flutter/keyboard", "other"))
        assertEquals("notImplemented", send("flutter/spellcheck", "SpellCheck.initiateSpellCheck"))
    }
}
