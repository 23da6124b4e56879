/*
 * Routes calls from several unrelated subsystems through one class. Each constructor fixes an
 * integer kind and an untyped target, and each interface method casts target to the type it needs
 * for that role. Only onMethodCall and onAdLoaded branch on kind. Every other override relies on
 * the constructor having paired it with a matching target, so calling it on an instance built for
 * another role throws at the cast. Method-channel calls are answered through their MethodResult,
 * the DASH loader callbacks update a DashMediaSource's manifest and clock state, and the remaining
 * methods forward to menu, ad, video, storage or measurement objects.
 */
package app.core

import actionmenu.ActionMenuPresenter

import activity.ComponentHostActivity

import adloading.LoadRequest

import ads.AdLoadListener

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.work.impl.WorkDatabase

import api.StatusException

import binding.ActivityBinding
import binding.ActivityListener

import bridge.ClipboardFormat
import bridge.FeedbackTypes
import bridge.HostWrapper
import bridge.MethodResult
import bridge.PlatformBridge

import callbacks.CompletionListener

import channel.BinaryMessenger
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodCodec

import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.internal.ads.NativeAdImpl
import com.google.android.gms.internal.ads.NativeAdViewDelegate

import common.Diagnostics
import common.Util

import core.MethodChannel

import dash.DashManifestStaleException
import dash.DashMediaSource
import dash.Iso8601Parser

import datasource.DataSourceException
import datasource.FatalHttpException

import datastore.CorruptionException
import datastore.CorruptionHandler

import engine.DartMessenger

import errors.ParserException

import inject.InstanceProvider

import input.HandlerPair

import io.flutter.plugin.platform.PlatformMessageHandler
import io.flutter.plugin.platform.SystemUiChangeListener

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.channels.FileChannel

import listeners.NativeAdLoadedListener

import loader.FatalLoaderException
import loader.LoadErrorAction
import loader.Loadable
import loader.Loader
import loader.LoaderCallback
import loader.ParsingLoadable

import logging.AdLogger

import manifest.DashManifest

import measurement.EventLogger
import measurement.EventScheduler
import measurement.MeasurementService
import measurement.ServiceHolder

import menu.MenuBuilder
import menu.MenuPresenterCallback
import menu.SubMenuBuilder

import nativeads.FlutterNativeAd

import org.chromium.net.FileChannelProvider
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import parsers.SimpleParser

import plugin.ActivityBindingImpl
import plugin.MobileAdsAdapterStatus
import plugin.PaidEventListenerAdapter

import preferences.PreferenceEntry

import primary.PrimaryAd

import provided.ContextComponent

import secondary.SecondaryAd

import source.LoadEventInfo

import support.Wrapper

import tasks.PendingTask
import tasks.PendingTaskImpl
import tasks.TaskContinuation
import tasks.Tasks

import templates.TemplateStyle

import util.Delegate

import video.FirstFrameNotifier
import video.FrameListener
import video.VideoRenderer

import wrappers.PackageWrappers

/**
 * Each method reads target as one concrete type, so an instance works only through the methods
 * whose expected type matches what its constructor stored. For example, onLoadCompleted,
 * onLoadError and onLoadCanceled all need a DashMediaSource.
 */
class ChannelHandler : MethodCallHandler, FrameListener, InstanceProvider, NativeAdLoadedListener,
    CorruptionHandler, TaskContinuation, AdLoadListener, EventLogger, CompletionListener,
    MenuPresenterCallback, LoaderCallback, ActivityBinding, FileChannelProvider, InitializationStatus {

    // Selects which of the implemented roles this instance plays.
    @JvmField
    val kind: Int

    /**
     * Holds the object the current role works on. The BinaryMessenger and DartMessenger
     * constructors leave it null and register a wrapper built from this instance on a channel
     * instead.
     */
    @JvmField
    var target: Any? = null

    /**
     * Kind 3 serves platform UI, clipboard and share calls through a PlatformBridge. Kind 4 serves
     * stylus handwriting through a HostWrapper. Every other kind treats target as a Wrapper around
     * a Vibrator. A recognised method answers result once, with success or error, and an unknown
     * name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (kind) {
            3 -> {
                // The bridge's messageHandler supplies the controller, and every UI change below
                // goes to that controller's activity.
                val bridge = target as PlatformBridge
                val platformHandler = bridge.messageHandler
                // Without a message handler the call returns without answering result at all.
                if (platformHandler == null) {
                    return
                }

                val arguments = call.arguments
                try {
                    when (call.method) {
                        "SystemSound.play" -> {
                            try {
                                // Only sound type 1 plays a click. Any other valid type still
                                // replies success without a sound, and an unknown name throws
                                // NoSuchFieldException, which becomes an error reply.
                                val soundType = FeedbackTypes.soundTypeFromValue(arguments as String?)
                                val controller = platformHandler.controller
                                if (soundType == 1) {
                                    controller.activity.window.decorView.playSoundEffect(SoundEffectConstants.CLICK)
                                }
                                result.success(null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "HapticFeedback.vibrate" -> {
                            try {
                                val feedbackType = FeedbackTypes.hapticTypeFromValue(arguments as String?)
                                platformHandler.vibrateHapticFeedback(feedbackType)
                                result.success(null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SystemChrome.setPreferredOrientations" -> {
                            try {
                                // decodeOrientations folds the JSON list into the single
                                // requested-orientation value that the activity accepts.
                                val orientation = PlatformBridge.decodeOrientations(bridge, arguments as JSONArray?)
                                platformHandler.controller.activity.setRequestedOrientation(orientation)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SystemChrome.setApplicationSwitcherDescription" -> {
                            try {
                                val obj = arguments as JSONObject
                                var color = obj.getInt("primaryColor")
                                // Example: 0x00336699 becomes 0xFF336699, while a color of 0 stays
                                // 0 and is passed on as it is.
                                if (color != 0) {
                                    // Force the color to be fully opaque.
                                    color = color or 0xff000000.toInt()
                                }
                                val label = obj.getString("label")
                                val activity = platformHandler.controller.activity
                                // Below API 28, the TaskDescription constructor that takes a
                                // label, an icon bitmap and a color is used. Newer levels take an
                                // icon resource id instead.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    activity.setTaskDescription(ActivityManager.TaskDescription(label, null, color))
                                } else {
                                    activity.setTaskDescription(ActivityManager.TaskDescription(label, 0, color))
                                }
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SystemChrome.setEnabledSystemUIOverlays" -> {
                            try {
                                val overlays = PlatformBridge.decodeOverlays(bridge, arguments as JSONArray?)
                                platformHandler.showSystemOverlays(overlays)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SystemChrome.setEnabledSystemUIMode" -> {
                            try {
                                val mode = PlatformBridge.decodeUiMode(bridge, arguments as String?)
                                val controller = platformHandler.controller
                                // Modes 1 to 3 each store their own overlay flag set and reapply
                                // it, and mode 4 does so only on API 29 (Q) or later. Any other
                                // mode, or mode 4 on an older level, changes nothing but still
                                // replies success.
                                if (mode == 1) {
                                    controller.overlayFlags = 1798
                                    controller.updateSystemUiOverlays()
                                } else if (mode == 2) {
                                    controller.overlayFlags = 3846
                                    controller.updateSystemUiOverlays()
                                } else if (mode == 3) {
                                    controller.overlayFlags = 5894
                                    controller.updateSystemUiOverlays()
                                } else if (mode == 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    controller.overlayFlags = 1792
                                    controller.updateSystemUiOverlays()
                                }
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SystemChrome.setSystemUIChangeListener" -> {
                            val controller = platformHandler.controller
                            val decorView = controller.activity.window.decorView
                            // A View keeps one visibility listener, so calling this again replaces
                            // the previous listener for this decor view.
                            decorView.setOnSystemUiVisibilityChangeListener(
                                SystemUiChangeListener(controller, decorView)
                            )
                            result.success(null)
                        }
                        "SystemChrome.restoreSystemUIOverlays" -> {
                            // Reapplies whatever overlay flags the controller last stored, for
                            // example those set by setEnabledSystemUIMode.
                            platformHandler.controller.updateSystemUiOverlays()
                            result.success(null)
                        }
                        "SystemChrome.setSystemUIOverlayStyle" -> {
                            try {
                                val style = PlatformBridge.decodeOverlayStyle(bridge, arguments as JSONObject?)
                                platformHandler.controller.applyOverlayStyle(style)
                                result.success(null)
                            } catch (e: JSONException) {
                                result.error("error", e.message, null)
                            } catch (e: NoSuchFieldException) {
                                result.error("error", e.message, null)
                            }
                        }
                        "SystemNavigator.setFrameworkHandlesBack" -> {
                            // The argument must be a non-null Boolean. When the controller has no
                            // delegate, the flag is dropped and the call still succeeds.
                            val frameworkHandlesBack = arguments as Boolean
                            val delegate = platformHandler.controller.delegate
                            delegate?.setFrameworkHandlesBack(frameworkHandlesBack)
                            result.success(null)
                        }
                        "SystemNavigator.pop" -> {
                            val controller = platformHandler.controller
                            val activity = controller.activity
                            // A ComponentHostActivity routes the pop through its back-pressed
                            // dispatcher, so its registered back callbacks run. Any other activity
                            // is finished directly.
                            if (activity is ComponentHostActivity) {
                                activity.getOnBackPressedDispatcher().onBackPressed()
                            } else {
                                activity.finish()
                            }
                            result.success(null)
                        }
                        "Clipboard.getData" -> {
                            val formatName = arguments as String?
                            var format: ClipboardFormat? = null
                            // An unknown format answers with an error alone.
                            if (formatName != null) {
                                try {
                                    format = ClipboardFormat.fromValue(formatName)
                                } catch (e: NoSuchFieldException) {
                                    result.error("error", "No such clipboard content format: " + formatName, null)
                                    return
                                }
                            }
                            // A null argument passes a null format through. A null text answers
                            // success(null) rather than an object without text.
                            val text = platformHandler.getClipboardData(format)
                            if (text != null) {
                                val obj = JSONObject()
                                obj.put("text", text)
                                result.success(obj)
                            } else {
                                result.success(null)
                            }
                        }
                        "Clipboard.setData" -> {
                            // Only the text value comes from the caller, and the ClipData label is
                            // a fixed string.
                            val text = (arguments as JSONObject).getString("text")
                            val clipboard = platformHandler.controller.activity
                                .getSystemService("clipboard") as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("text label?", text))
                            result.success(null)
                        }
                        "Clipboard.hasStrings" -> {
                            val clipboard = platformHandler.controller.activity
                                .getSystemService("clipboard") as ClipboardManager
                            // With no primary clip the description stays null, and the reply is an
                            // object whose value is false.
                            val description = if (clipboard.hasPrimaryClip()) clipboard.primaryClipDescription else null
                            val hasMimeType = description?.hasMimeType("text/*") ?: false
                            val obj = JSONObject()
                            obj.put("value", hasMimeType)
                            result.success(obj)
                        }
                        "Share.invoke" -> {
                            val text = arguments as String?
                            val controller = platformHandler.controller
                            // Builds an ACTION_SEND intent of type text/plain carrying the text as
                            // EXTRA_TEXT and wraps it in a chooser with no title, so the user
                            // picks the receiving app.
                            val intent = Intent()
                            intent.setAction("android.intent.action.SEND")
                            intent.setType("text/plain")
                            intent.putExtra("android.intent.extra.TEXT", text)
                            val chooser = Intent.createChooser(intent, null)
                            controller.activity.startActivity(chooser)
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: JSONException) {
                    // Catches JSON failures from branches that have no JSONException handler of
                    // their own, such as Clipboard.setData and the put calls, and prefixes the
                    // message.
                    result.error("error", "JSON error: " + e.message, null)
                }
            }
            4 -> {
                // For kind 4, inputTarget is a HandlerPair whose first element is an
                // InputMethodManager and whose second is the View to write into. A null
                // inputTarget returns without replying.
                val host = target as HostWrapper
                if (host.inputTarget == null) {
                    return
                }

                when (call.method) {
                    "Scribe.isFeatureAvailable" -> {
                        try {
                            val pair = host.inputTarget as HandlerPair
                            // Below API 34 this reports false as a normal result, whereas
                            // Scribe.isStylusHandwritingAvailable answers the same condition with
                            // an error.
                            val available = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                (pair.first as InputMethodManager).isStylusHandwritingAvailable()
                            } else {
                                false
                            }
                            result.success(available)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                    "Scribe.startStylusHandwriting" -> {
                        // Starting handwriting needs API 33, one level below the availability
                        // query. On API 33 a start can therefore succeed while the feature check
                        // reports false.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            result.error("error", "Requires API level 33 or higher.", null)
                        } else {
                            try {
                                val pair = host.inputTarget as HandlerPair
                                (pair.first as InputMethodManager).startStylusHandwriting(pair.second as View)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", e.message, null)
                            }
                        }
                    }
                    "Scribe.isStylusHandwritingAvailable" -> {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            result.error("error", "Requires API level 34 or higher.", null)
                        } else {
                            try {
                                result.success(
                                    ((host.inputTarget as HandlerPair).first as InputMethodManager)
                                        .isStylusHandwritingAvailable()
                                )
                            } catch (e: IllegalStateException) {
                                result.error("error", e.message, null)
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // The default kinds reach the Vibrator through the Wrapper. Each branch below
                // replies, even on a device without a vibrator.
                val vibrator = (target as Wrapper).wrapped as Vibrator
                when (call.method) {
                    "cancel" -> {
                        vibrator.cancel()
                        result.success(null)
                    }
                    "hasAmplitudeControl" -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            result.success(vibrator.hasAmplitudeControl())
                        } else {
                            result.success(false)
                        }
                    }
                    "vibrate" -> {
                        // duration, repeat and amplitude are nullable, and each is force-unwrapped
                        // only on the path that uses it: repeat on the two pattern paths, duration
                        // and amplitude on the one-shot path.
                        val duration = call.argument("duration") as Int?
                        val pattern = call.argument("pattern") as List<*>
                        val repeat = call.argument("repeat") as Int?
                        val intensities = call.argument("intensities") as List<*>
                        val amplitude = call.argument("amplitude") as Int?
                        if (!pattern.isEmpty() && !intensities.isEmpty()) {
                            val repeatIndex: Int = repeat!!
                            val size = pattern.size
                            val timings = LongArray(size)
                            val intensityCount = intensities.size
                            val amplitudes = IntArray(intensityCount)
                            for (i in 0 until size) {
                                timings[i] = (pattern[i] as Int).toLong()
                            }
                            for (i in 0 until intensityCount) {
                                amplitudes[i] = intensities[i] as Int
                            }
                            // Without a vibrator nothing happens, but the call still ends in
                            // success.
                            if (vibrator.hasVibrator()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // A device without amplitude control drops the intensities and
                                    // uses the timing-only waveform.
                                    if (vibrator.hasAmplitudeControl()) {
                                        vibrator.vibrate(
                                            VibrationEffect.createWaveform(timings, amplitudes, repeatIndex),
                                            AudioAttributes.Builder()
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .setUsage(AudioAttributes.USAGE_ALARM)
                                                .build()
                                        )
                                    } else {
                                        vibrator.vibrate(
                                            VibrationEffect.createWaveform(timings, repeatIndex),
                                            AudioAttributes.Builder()
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .setUsage(AudioAttributes.USAGE_ALARM)
                                                .build()
                                        )
                                    }
                                } else {
                                    // Below API 26 (O) the timing-array overload is used and the
                                    // intensities are ignored.
                                    vibrator.vibrate(timings, repeatIndex)
                                }
                            }
                        } else if (pattern.size > 0) {
                            val repeatIndex: Int = repeat!!
                            val size = pattern.size
                            val timings = LongArray(size)
                            for (i in 0 until size) {
                                timings[i] = (pattern[i] as Int).toLong()
                            }
                            // Same device and API-level checks as above, but there are no
                            // amplitudes to choose between.
                            if (vibrator.hasVibrator()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(
                                        VibrationEffect.createWaveform(timings, repeatIndex),
                                        AudioAttributes.Builder()
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .setUsage(AudioAttributes.USAGE_ALARM)
                                            .build()
                                    )
                                } else {
                                    vibrator.vibrate(timings, repeatIndex)
                                }
                            }
                        } else {
                            // Example: duration 500 with amplitude 128 gives a 500 ms pulse at 128
                            // on an amplitude-capable device. It gives a pulse at the default
                            // amplitude on other devices and a plain 500 ms vibrate below API 26.
                            val durationMs = duration!!.toLong()
                            val amplitudeValue: Int = amplitude!!
                            if (vibrator.hasVibrator()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (vibrator.hasAmplitudeControl()) {
                                        vibrator.vibrate(
                                            VibrationEffect.createOneShot(durationMs, amplitudeValue),
                                            AudioAttributes.Builder()
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .setUsage(AudioAttributes.USAGE_ALARM)
                                                .build()
                                        )
                                    } else {
                                        vibrator.vibrate(
                                            VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE),
                                            AudioAttributes.Builder()
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .setUsage(AudioAttributes.USAGE_ALARM)
                                                .build()
                                        )
                                    }
                                } else {
                                    vibrator.vibrate(durationMs)
                                }
                            }
                        }
                        result.success(null)
                    }
                    "hasCustomVibrationsSupport" -> result.success(true)
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Unwraps two layers, Wrapper then Delegate, to reach the Context, and builds a new
     * ContextComponent on each call.
     */
    override fun provide(): Any {
        val context = ((target as Wrapper).wrapped as Delegate).target as Context
        return ContextComponent(context)
    }

    /**
     * When a submenu changes, the whole menu tree is closed through the parent's root menu before
     * the presenter's callback, if any, is told. Plain menus are only forwarded.
     */
    override fun onItemChanged(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        if (menu is SubMenuBuilder) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val callback = (target as ActionMenuPresenter).callback
        callback?.onItemChanged(menu, allMenusAreClosing)
    }

    /**
     * The display surface is checked first. The first-frame notification is posted with the
     * elapsed-realtime stamp taken now, and only when the dispatcher has a handler.
     * renderedFirstFrame is set to true either way.
     */
    override fun notifyFrameRendered() {
        val renderer = target as VideoRenderer
        Diagnostics.checkStateNotNull(renderer.displaySurface)
        val surface = renderer.displaySurface
        val dispatcher = renderer.eventDispatcher
        val handler = dispatcher.handler
        if (handler != null) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            handler.post(FirstFrameNotifier(dispatcher, surface, elapsedRealtime))
        }
        renderer.renderedFirstFrame = true
    }

    /**
     * Passes the corruption exception to the function given to the kind-13 constructor and returns
     * whatever that function produces.
     */
    override fun transform(exception: CorruptionException): Any? {
        @Suppress("UNCHECKED_CAST")
        return (target as (CorruptionException) -> Any?).invoke(exception)
    }

    /**
     * Returns false without asking the callback when the submenu is the presenter's own menu.
     * Otherwise the callback decides, and the answer is false when there is no callback.
     */
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        val presenter = target as ActionMenuPresenter
        if (menu === presenter.menu) {
            return false
        }
        val callback = presenter.callback
        if (callback != null) {
            return callback.onOpenSubMenu(menu)
        }
        return false
    }

    /**
     * Completes the stored MethodResult with a null success value.
     */
    override fun sendSuccess() {
        (target as MethodResult).success(null)
    }

    override fun getActivity(): Activity {
        return (target as ActivityBindingImpl).activity
    }

    /**
     * Builds a new map on each call holding one entry, keyed by the MobileAds class name, with a
     * MobileAdsAdapterStatus.
     */
    override fun getAdapterStatusMap(): Map<String, AdapterStatus> {
        val map = HashMap<String, AdapterStatus>()
        map["com.google.android.gms.ads.MobileAds"] = MobileAdsAdapterStatus()
        return map
    }

    override fun requestRefresh() {
        (target as VideoRenderer).updateDroppedBufferCounters(0, 1)
    }

    /**
     * Handles a finished manifest load for the target DashMediaSource. It reports the completion
     * and counts how many leading old periods the new manifest has dropped. A dynamic manifest
     * that is out of sync or stale is rejected and retried a bounded number of times. Otherwise
     * the manifest is installed, and for a live stream with no clock offset yet, UTC timing is
     * resolved before processManifest runs.
     */
    override fun onLoadCompleted(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val parsingLoadable = loadable as ParsingLoadable
        val mediaSource = target as DashMediaSource
        val loadEventInfo = LoadEventInfo(loadDurationMs)
        mediaSource.eventDispatcher.loadCompleted(
            loadEventInfo, parsingLoadable.type, -1, null, 0, null,
            DashMediaSource.TIME_UNSET, DashMediaSource.TIME_UNSET
        )
        val newManifest = parsingLoadable.result as DashManifest
        val oldManifest = mediaSource.manifest
        // With no previous manifest, oldPeriodCount is 0 and the loop below does nothing.
        val oldPeriodCount = if (oldManifest == null) 0 else oldManifest.periods.size
        val newFirstPeriodStartMs = newManifest.getPeriod(0).startMs
        // Example: old periods starting at 0, 30000 and 60000 ms, with a new first period at 30000
        // ms, give removedPeriodCount 1. firstPeriodId later grows by 1, so old period 1 lines up
        // with new period 0.
        var removedPeriodCount = 0
        while (removedPeriodCount < oldPeriodCount &&
            mediaSource.manifest.getPeriod(removedPeriodCount).startMs < newFirstPeriodStartMs
        ) {
            removedPeriodCount++
        }
        if (newManifest.dynamic) {
            var accepted = false
            // The manifest is in sync when the old periods still kept, oldPeriodCount minus
            // removedPeriodCount, fit in the new manifest. With 3 old periods, 1 removed and only
            // 1 new period, it is out of sync.
            if (oldPeriodCount - removedPeriodCount <= newManifest.periods.size) {
                val expiredPublishTimeUs = mediaSource.expiredManifestPublishTimeUs
                // publishTimeMs is multiplied by 1000 so it can be compared with the expired
                // publish time in microseconds. A manifest that is not newer than that time is
                // stale.
                if (expiredPublishTimeUs == DashMediaSource.TIME_UNSET ||
                    newManifest.publishTimeMs * 1000L > expiredPublishTimeUs
                ) {
                    mediaSource.staleManifestReloadAttempt = 0
                    accepted = true
                } else {
                    Diagnostics.warn(
                        "DashMediaSource",
                        "Loaded stale dynamic manifest: " + newManifest.publishTimeMs + ", " +
                            mediaSource.expiredManifestPublishTimeUs
                    )
                }
            } else {
                Diagnostics.warn("DashMediaSource", "Loaded out of sync manifest")
            }
            if (!accepted) {
                // The post-increment compares the attempt count from before this failure with the
                // policy minimum. The delay uses the count after it: attempt 1 waits 0 ms, attempt
                // 3 waits 2000 ms, and from attempt 6 on the wait is capped at 5000 ms. Once
                // retries run out, DashManifestStaleException is recorded and the old manifest
                // stays in place.
                if (mediaSource.staleManifestReloadAttempt++ <
                    mediaSource.loadErrorHandlingPolicy.getMinimumLoadableRetryCount(parsingLoadable.type)
                ) {
                    val delayMs = Math.min((mediaSource.staleManifestReloadAttempt - 1) * 1000, 5000).toLong()
                    mediaSource.handler.postDelayed(mediaSource.refreshManifestRunnable, delayMs)
                    return
                }
                mediaSource.manifestFatalError = DashManifestStaleException()
                return
            }
        }
        mediaSource.manifest = newManifest
        val loadPending = mediaSource.manifestLoadPending
        // A pending-load flag survives only for a dynamic manifest, and a static manifest clears
        // it.
        mediaSource.manifestLoadPending = newManifest.dynamic and loadPending
        // The start stamp is the end stamp minus the duration. For example, a load that ends at
        // 12000 ms after 400 ms started at 11600 ms.
        mediaSource.manifestLoadStartTimestampMs = elapsedRealtimeMs - loadDurationMs
        mediaSource.manifestLoadEndTimestampMs = elapsedRealtimeMs
        mediaSource.firstPeriodId += removedPeriodCount
        // Under the URI lock, the manifest URI is replaced only when this load used the current
        // URI by identity, so a URI changed meanwhile is kept. The manifest's own location wins,
        // and otherwise the URI the data source last opened is used.
        synchronized(mediaSource.manifestUriLock) {
            if (parsingLoadable.dataSpec.uri === mediaSource.manifestUri) {
                val location = mediaSource.manifest.location
                mediaSource.manifestUri = location ?: parsingLoadable.dataSource.lastOpenedUri
            }
        }
        val manifest = mediaSource.manifest
        // Only a dynamic manifest whose clock offset is still unset resolves UTC timing. Each
        // branch below returns, and only the direct scheme calls processManifest itself.
        if (manifest.dynamic && mediaSource.elapsedRealtimeOffsetMs == DashMediaSource.TIME_UNSET) {
            val utcTiming = manifest.utcTiming
            if (utcTiming != null) {
                val scheme = utcTiming.schemeIdUri
                if (Util.areEqual(scheme, "urn:mpeg:dash:utc:direct:2014") ||
                    Util.areEqual(scheme, "urn:mpeg:dash:utc:direct:2012")
                ) {
                    try {
                        // Direct schemes carry the time in the value, so the offset is that time
                        // minus the load end stamp. For example, 1000000 ms parsed with the load
                        // ending at 400000 ms gives 600000. A parse failure goes to
                        // onUtcTimestampResolutionError.
                        mediaSource.elapsedRealtimeOffsetMs =
                            Util.parseXsDateTime(utcTiming.value) - mediaSource.manifestLoadEndTimestampMs
                        mediaSource.processManifest(true)
                    } catch (e: ParserException) {
                        mediaSource.onUtcTimestampResolutionError(e)
                    }
                    return
                }
                if (Util.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2014") ||
                    Util.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2012")
                ) {
                    val parser = Iso8601Parser()
                    val dataSource = mediaSource.dataSource
                    val timingUri = Uri.parse(utcTiming.value)
                    // The http-iso time is fetched as a loadable of type 5 and parsed by
                    // Iso8601Parser. Completion reaches the media source through a Delegate of
                    // kind 26, and the start is reported only after startLoading.
                    val timingLoadable = ParsingLoadable(dataSource, timingUri, 5, parser)
                    val callback = Delegate(mediaSource, 26)
                    mediaSource.loader.startLoading(timingLoadable, callback, 1)
                    val dataSpec = timingLoadable.dataSpec
                    val timingEventInfo = LoadEventInfo(dataSpec)
                    mediaSource.eventDispatcher.loadStarted(
                        timingEventInfo, timingLoadable.type, -1, null, 0, null,
                        DashMediaSource.TIME_UNSET, DashMediaSource.TIME_UNSET
                    )
                    return
                }
                if (Util.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2014") ||
                    Util.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2012")
                ) {
                    // Same fetch as the http-iso branch, but SimpleParser reads the response.
                    val parser = SimpleParser(5)
                    val dataSource = mediaSource.dataSource
                    val timingUri = Uri.parse(utcTiming.value)
                    val timingLoadable = ParsingLoadable(dataSource, timingUri, 5, parser)
                    val callback = Delegate(mediaSource, 26)
                    mediaSource.loader.startLoading(timingLoadable, callback, 1)
                    val dataSpec = timingLoadable.dataSpec
                    val timingEventInfo = LoadEventInfo(dataSpec)
                    mediaSource.eventDispatcher.loadStarted(
                        timingEventInfo, timingLoadable.type, -1, null, 0, null,
                        DashMediaSource.TIME_UNSET, DashMediaSource.TIME_UNSET
                    )
                    return
                }
                if (Util.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2014") ||
                    Util.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2012")
                ) {
                    mediaSource.loadNtpTimeOffset()
                    return
                }
                // An unknown scheme is reported as a UTC resolution error, whereas a manifest with
                // no UTC timing at all falls back to NTP below.
                mediaSource.onUtcTimestampResolutionError(IOException("Unsupported UTC timing scheme"))
                return
            }
            mediaSource.loadNtpTimeOffset()
            return
        }
        mediaSource.processManifest(true)
    }

    /**
     * Opens a new FileInputStream on the target File on each call and returns its channel. A
     * missing file throws FileNotFoundException, and closing the channel also closes the stream.
     */
    @Throws(FileNotFoundException::class)
    override fun getChannel(): FileChannel {
        return FileInputStream(target as File).channel
    }

    /**
     * target is a WeakReference to a FlutterNativeAd, and if that object has been collected the
     * loaded ad is ignored. Otherwise a TemplateView for the configured template type is inflated
     * and styled from whichever options are set. It is then bound to the ad, and the load is
     * reported on the ad's channel.
     */
    override fun onNativeAdLoaded(ad: NativeAdImpl) {
        val reference = target as WeakReference<*>
        if (reference.get() != null) {
            val nativeAd = reference.get() as FlutterNativeAd
            val styleOptions = nativeAd.styleOptions
            val view = (nativeAd.context.getSystemService("layout_inflater") as LayoutInflater)
                .inflate(styleOptions.templateType.layoutId, null) as TemplateView
            // Each style field is copied only when it is non-null, so an unset option keeps
            // TemplateStyle's default. The four text groups follow one pattern: background, text
            // color, typeface, then size.
            val style = TemplateStyle()
            val mainBackground = styleOptions.mainBackgroundColor
            if (mainBackground != null) {
                style.mainBackgroundColor = mainBackground
            }

            val callToAction = styleOptions.callToActionStyle
            if (callToAction != null) {
                val background = callToAction.backgroundColor
                if (background != null) {
                    style.callToActionBackgroundColor = background
                }
                val textColor = callToAction.textColor
                if (textColor != null) {
                    style.callToActionTypefaceColor = textColor.color
                }
                val fontStyle = callToAction.fontStyle
                if (fontStyle != null) {
                    style.callToActionTextTypeface = fontStyle.typeface()
                }
                if (callToAction.size() != null) {
                    style.callToActionTextSize = callToAction.size()
                }
            }

            val primaryText = styleOptions.primaryTextStyle
            if (primaryText != null) {
                val background = primaryText.backgroundColor
                if (background != null) {
                    style.primaryTextBackgroundColor = background
                }
                val textColor = primaryText.textColor
                if (textColor != null) {
                    style.primaryTextTypefaceColor = textColor.color
                }
                val fontStyle = primaryText.fontStyle
                if (fontStyle != null) {
                    style.primaryTextTypeface = fontStyle.typeface()
                }
                if (primaryText.size() != null) {
                    style.primaryTextSize = primaryText.size()
                }
            }

            val secondaryText = styleOptions.secondaryTextStyle
            if (secondaryText != null) {
                val background = secondaryText.backgroundColor
                if (background != null) {
                    style.secondaryTextBackgroundColor = background
                }
                val textColor = secondaryText.textColor
                if (textColor != null) {
                    style.secondaryTextTypefaceColor = textColor.color
                }
                val fontStyle = secondaryText.fontStyle
                if (fontStyle != null) {
                    style.secondaryTextTypeface = fontStyle.typeface()
                }
                if (secondaryText.size() != null) {
                    style.secondaryTextSize = secondaryText.size()
                }
            }

            val tertiaryText = styleOptions.tertiaryTextStyle
            if (tertiaryText != null) {
                val background = tertiaryText.backgroundColor
                if (background != null) {
                    style.tertiaryTextBackgroundColor = background
                }
                val textColor = tertiaryText.textColor
                if (textColor != null) {
                    style.tertiaryTextTypefaceColor = textColor.color
                }
                val fontStyle = tertiaryText.fontStyle
                if (fontStyle != null) {
                    style.tertiaryTextTypeface = fontStyle.typeface()
                }
                if (tertiaryText.size() != null) {
                    style.tertiaryTextSize = tertiaryText.size()
                }
            }

            // Styles are set before setNativeAd binds the ad, and templateView is stored on the ad
            // object.
            view.setStyles(style)
            nativeAd.templateView = view
            view.setNativeAd(ad)
            val adChannel = nativeAd.channel
            // A PlatformBridge of kind 17 over the ad's channel becomes the paid-event listener.
            // If registering it throws RemoteException, the failure is logged and the load is
            // still reported.
            val paidEventListener = PlatformBridge(adChannel, nativeAd, 17, false)
            try {
                ad.delegate.setOnPaidEventListener(PaidEventListenerAdapter(paidEventListener))
            } catch (e: RemoteException) {
                AdLogger.error("Failed to setOnPaidEventListener", e)
            }
            adChannel.onAdLoaded(nativeAd.adId, ad.getResponseInfo())
        }
    }

    override fun addListener(listener: ActivityListener) {
        (target as ActivityBindingImpl).resultListeners.add(listener)
    }

    /**
     * Accepts only calls whose appId is null or empty and throws IllegalStateException otherwise.
     * An accepted event is logged under origin "auto" as "_err" with the current wall-clock time,
     * and eventName is ignored.
     */
    override fun logEvent(appId: String?, params: Bundle?, eventName: String?) {
        val empty = TextUtils.isEmpty(appId)
        val scheduler = target as EventScheduler
        if (!empty) {
            throw IllegalStateException("Unexpected call on client side")
        }
        scheduler.logEventInternal("auto", "_err", params, true, true, System.currentTimeMillis())
    }

    /**
     * A successful or canceled task, or a failure not caused by StatusException, is returned
     * unchanged. Status codes 43001, 43002, 43003 and 17 switch to the fallback task taken from
     * pair.second. Codes 43000 and 15 become failed tasks with retry-later messages, and any other
     * code returns the original task.
     */
    override fun handleAppSetIdResult(task: PendingTask): Any {
        var result: Any = task
        val pair = target as HandlerPair
        if (!task.isSuccessful() && !(task as PendingTaskImpl).canceled) {
            val exception = task.getException()
            if (exception is StatusException) {
                val statusCode = exception.status.statusCode
                if (statusCode != 43001 && statusCode != 43002 && statusCode != 43003 && statusCode != 17) {
                    if (statusCode == 43000) {
                        return Tasks.forException(
                            Exception("Failed to get app set ID due to an internal error. Please try again later.")
                        )
                    }
                    if (statusCode == 15) {
                        return Tasks.forException(
                            Exception("The operation to get app set ID timed out. Please try again later.")
                        )
                    }
                } else {
                    // Fall back to the secondary source for these status codes.
                    result = (pair.second as MethodChannel).fallbackTask()
                }
            }
        }
        return result
    }

    /**
     * Fatal errors (parser, missing file, fatal HTTP, fatal loader) and out-of-range causes leave
     * retryDelayMs unset and map to DONT_RETRY_FATAL. Every other error retries after
     * min((errorCount - 1) * 1000, 5000) ms, so errorCount 1 retries at once, 3 waits 2000 ms, and
     * 7 or more waits 5000 ms.
     */
    override fun onLoadError(
        loadable: Loadable,
        elapsedRealtimeMs: Long,
        loadDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): LoadErrorAction {
        val parsingLoadable = loadable as ParsingLoadable
        val mediaSource = target as DashMediaSource
        val loadEventInfo = LoadEventInfo(loadDurationMs)
        var retryDelayMs = DashMediaSource.TIME_UNSET
        if (error !is ParserException && error !is FileNotFoundException &&
            error !is FatalHttpException && error !is FatalLoaderException
        ) {
            // A position-out-of-range cause (reason 2008) is not retried.
            var outOfRange = false
            // Walks the whole cause chain, so a DataSourceException wrapped at any depth is found.
            var cause: Throwable? = error
            while (cause != null) {
                if (cause is DataSourceException && cause.reason == 2008) {
                    outOfRange = true
                    break
                }
                cause = cause.cause
            }
            if (!outOfRange) {
                retryDelayMs = Math.min((errorCount - 1) * 1000, 5000).toLong()
            }
        }
        val action = if (retryDelayMs == DashMediaSource.TIME_UNSET) {
            Loader.DONT_RETRY_FATAL
        } else {
            LoadErrorAction(0, retryDelayMs, false)
        }
        // The error event is reported as canceled exactly when the load will not be retried.
        val wasCanceled = !action.isRetry()
        mediaSource.eventDispatcher.loadError(loadEventInfo, parsingLoadable.type, error, wasCanceled)
        return action
    }

    /**
     * Kind 16 stores the loaded ad as a PrimaryAd, and any other kind stores it as a SecondaryAd,
     * in the registry's ads keyed by the request's id.
     */
    override fun onAdLoaded() {
        when (kind) {
            16 -> {
                val request = target as LoadRequest
                request.registry.ads
                    .put(request.requestInfo.id, request.ad as PrimaryAd)
            }
            else -> {
                val request = target as LoadRequest
                request.registry.ads
                    .put(request.requestInfo.id, request.ad as SecondaryAd)
            }
        }
    }

    /**
     * Reads and advances the stored next job id inside one transaction, holding a lock on the
     * ChannelHandler class so callers in this process are serialised. The value read is returned
     * when it lies in 0..maxInclusive. Otherwise the stored counter is reset to 1 and 0 is
     * returned. For example, stored 5 with maxInclusive 10 returns 5 and stores 6, while stored 11
     * returns 0 and stores 1.
     */
    fun allocateJobId(maxInclusive: Int): Int {
        var jobId = 0
        synchronized(ChannelHandler::class.java) {
            val database = target as WorkDatabase
            database.beginTransaction()
            var currentId = 0
            try {
                val storedId = database.preferenceDao().getLongValue("next_job_scheduler_id")
                currentId = if (storedId != null) storedId.toInt() else 0
                // Wraps from Int.MAX_VALUE back to 0 instead of overflowing, and a missing stored
                // value counts as 0.
                val nextId = if (currentId == Integer.MAX_VALUE) 0 else currentId + 1
                database.preferenceDao().insertPreference(PreferenceEntry("next_job_scheduler_id", nextId.toLong()))
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            if (currentId >= 0 && currentId <= maxInclusive) {
                jobId = currentId
            } else {
                // This reset runs after the transaction has committed the advanced value, so it
                // overwrites that value.
                database.preferenceDao().insertPreference(PreferenceEntry("next_job_scheduler_id", 1L))
            }
        }
        return jobId
    }

    fun setPaymentEnabled(enabled: Boolean) {
        (target as WebSettingsBoundaryInterface).setPaymentRequestEnabled(enabled)
    }

    /**
     * Clears the media content on the view's delegate. A view without a delegate is left alone,
     * and a RemoteException is only logged.
     */
    fun applyMediaContent() {
        val delegate: NativeAdViewDelegate? = (target as NativeAdView).delegate
        if (delegate != null) {
            try {
                delegate.setMediaContent(null)
            } catch (e: RemoteException) {
                AdLogger.error("Unable to call setMediaContent on delegate", e)
            }
        }
    }

    /**
     * Compares the version code of the com.android.vending package with the fixed minimum at the
     * end. The logger is initialised before each warning is written.
     */
    fun isPlayStoreReferrerCompatible(): Boolean {
        val service = target as MeasurementService
        val versionCode: Int
        try {
            val packageManager = PackageWrappers.packageManager(service.context)
            if (packageManager == null) {
                val logger = service.logger
                MeasurementService.ensureInitialized(logger)
                logger.warning.report("Failed to get PackageManager for Install Referrer Play Store compatibility check")
                return false
            }
            // Any failure here is logged and yields false, never an exception.
            versionCode = packageManager.getPackageInfo(PackageManager.GET_META_DATA, "com.android.vending").versionCode
        } catch (e: Exception) {
            val logger = service.logger
            MeasurementService.ensureInitialized(logger)
            logger.warning.reportError(e, "Failed to retrieve Play Store version for Install Referrer")
            return false
        }
        return versionCode >= 80837300
    }

    /**
     * Passes the cancellation straight to the media source together with the load duration.
     */
    override fun onLoadCanceled(loadable: Loadable, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
        val parsingLoadable = loadable as ParsingLoadable
        (target as DashMediaSource).onManifestLoadCanceled(parsingLoadable, loadDurationMs)
    }

    /**
     * Kind 17 holds the holder's client as its target.
     */
    constructor(holder: ServiceHolder) {
        kind = 17
        target = holder.client
    }

    /**
     * General constructor for roles without a dedicated one. The caller must pair kind and target
     * the way the methods above expect, for example kind 3 with a PlatformBridge or kind 16 with a
     * LoadRequest.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 18 holds the EventScheduler that logEvent writes to.
     */
    constructor(scheduler: EventScheduler) {
        kind = 18
        target = scheduler
    }

    /**
     * Kind 27 starts with a new, empty SparseArray as its target.
     */
    constructor() {
        kind = 27
        target = SparseArray<Any>()
    }

    /**
     * Kind 13 stores the function that transform invokes.
     */
    constructor(produceNewData: (CorruptionException) -> Any?) {
        kind = 13
        target = produceNewData
    }

    /**
     * Kind 2 leaves target null. It registers a PlatformBridge built from this instance as the
     * handler of the flutter/keyboard channel.
     */
    constructor(messenger: BinaryMessenger) {
        kind = 2
        val bridge = PlatformBridge(this)
        MethodChannel(messenger, "flutter/keyboard", MethodCodec.INSTANCE, 5).setMethodCallHandler(bridge)
    }

    /**
     * Kind 5 also leaves target null. It registers a Wrapper of this instance, with kind 5, on the
     * flutter/spellcheck channel.
     */
    constructor(messenger: DartMessenger) {
        kind = 5
        val wrapper = Wrapper(this, 5)
        MethodChannel(messenger, "flutter/spellcheck", MethodCodec.INSTANCE, 5).setMethodCallHandler(wrapper)
    }

    /**
     * Kind 9 holds the ad only weakly, so this handler does not keep the FlutterNativeAd alive,
     * and onNativeAdLoaded skips an ad that has been collected.
     */
    constructor(nativeAd: FlutterNativeAd) {
        kind = 9
        target = WeakReference(nativeAd)
    }

    companion object {
        // Digits plus '#' and '*', the characters of a phone keypad.
        @JvmStatic
        fun isDialpadChar(c: Int): Boolean {
            // Takes a character code: '0' to '9' are 48 to 57, '#' is 35 and '*' is 42. So '5'
            // (53) passes and 'A' (65) does not.
            return 48 <= c && c <= 57 || c == 35 || c == 42
        }
    }
}
