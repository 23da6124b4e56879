/*
 * onCreate builds the messenger, wraps each platform service in a handler and binds it to a named
 * channel. The activity also owns the back dispatcher the system back gesture reaches; with no
 * BackCallback registered, a back press finishes the activity.
 */
package embedding

import activity.ComponentHostActivity
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.inputmethod.InputMethodManager
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import app.background.ToastAndWorkBridge
import app.core.ChannelHandler
import back.BackDispatcher
import bridge.HostWrapper
import bridge.PlatformBridge
import channel.BinaryMessenger
import channel.MethodCodec
import core.MethodChannel
import engine.DartMessenger
import input.HandlerPair
import io.flutter.plugin.platform.PlatformMessageHandler
import support.Wrapper
import systemui.SystemUiController

// The launcher: hosts the engine's messenger and registers the app's platform channels on it.
class FlutterHostActivity : Activity(), ComponentHostActivity {
    /**
     * Reading this before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var messenger: DartMessenger

    private val backDispatcher = BackDispatcher { finish() }

    /**
     * Non-null exactly while a system callback is registered, which keeps setFrameworkHandlesBack
     * from registering twice.
     */
    private var backCallback: OnBackInvokedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messenger = DartMessenger()
        // The UI controller gets this activity both as the window owner and as its delegate.
        val platform = PlatformBridge(this).also { it.messageHandler = PlatformMessageHandler(SystemUiController(this, this)) }
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE)
        // Each entry pairs a channel name with its handler; the scribe handler holds the input
        // method manager together with the decor view.
        val handlers = mapOf(
            "flutter/platform" to ChannelHandler(platform, 3),
            "flutter/scribe" to ChannelHandler(HostWrapper(HandlerPair(inputMethodManager as InputMethodManager, window.decorView)), 4),
            "vibration" to ChannelHandler(Wrapper(getSystemService(Context.VIBRATOR_SERVICE) as Vibrator, 1), 1),
            "PonnamKarthik/fluttertoast" to ToastAndWorkBridge(this, null)
        )
        for ((name, handler) in handlers) {
            // setMethodCallHandler hands the handler to messenger.setMessageHandler under the
            // name, so the channel object need not be kept.
            MethodChannel(messenger, name, MethodCodec.INSTANCE, 5).setMethodCallHandler(handler)
        }
        ChannelHandler(messenger as BinaryMessenger)
        ChannelHandler(messenger)
    }

    override fun getOnBackPressedDispatcher() = backDispatcher

    // From API 33 the system back gesture goes to the dispatcher while the framework handles back.
    fun setFrameworkHandlesBack(frameworkHandlesBack: Boolean) {
        // OnBackInvokedDispatcher exists only from API 33, so on older versions the call does
        // nothing.
        if (Build.VERSION.SDK_INT < 33) {
            return
        }
        val registered = backCallback
        // Registers only on a false-to-true change and unregisters only on true-to-false;
        // repeating the current value does nothing.
        if (frameworkHandlesBack && registered == null) {
            val callback = OnBackInvokedCallback { backDispatcher.onBackPressed() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
            backCallback = callback
        } else if (!frameworkHandlesBack && registered != null) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(registered)
            backCallback = null
        }
    }
}
