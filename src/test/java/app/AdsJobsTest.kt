/*
 * Robolectric tests of the ad channel handler's jobs. A native ad load goes through ChannelHandler
 * and is then checked for three things: a template view styled from the options, a paid-event
 * listener on the ad's delegate, and an onAdLoaded event sent to Dart on the ads channel. Remote
 * failures must be logged under the Ads tag instead of thrown. Smaller cases cover the adapter
 * status map, registering loaded ads by request id and clearing media content on a view delegate.
 */
package app

import adloading.LoadRequest
import ads.AdRequestInfo
import android.graphics.drawable.ColorDrawable
import android.os.RemoteException
import android.util.Log
import app.core.ChannelHandler
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.internal.ads.NativeAdDelegate
import com.google.android.gms.internal.ads.NativeAdImpl
import com.google.android.gms.internal.ads.NativeAdViewDelegate
import com.google.android.gms.internal.ads.ResponseInfo
import engine.DartMessenger
import java.lang.ref.WeakReference
import nativeads.AdInstanceManager
import nativeads.FlutterNativeAd
import nativeads.TemplateStyleOptions
import nativeads.TemplateTextStyle
import nativeads.TemplateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import plugin.MobileAdsAdapterStatus
import plugin.PaidEventListenerAdapter
import primary.PrimaryAd
import registry.AdRegistry
import secondary.SecondaryAd

@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {
    /**
     * Messages of ERROR-level entries logged under the Ads tag, in logging order.
     */
    private fun errors() = ShadowLog.getLogsForTag("Ads").filter { it.type == Log.ERROR }.map { it.msg }

    // A delegate that records the listener it gets, or throws as a failed remote call.
    private class Delegate(val fail: Boolean) : NativeAdDelegate {
        val got = ArrayList<Any>()
        override fun setOnPaidEventListener(listener: PaidEventListenerAdapter) {
            // Fails before anything is recorded, so got stays empty on this path.
            if (fail) throw RemoteException()
            got.add(listener)
        }
    }

    /**
     * Builds ad 7 with a MEDIUM template styled only on its primary text, then feeds it a loaded
     * ad whose delegate may fail. The messenger is returned so tests can read what reached Dart.
     */
    private fun load(fail: Boolean): Triple<FlutterNativeAd, NativeAdImpl, DartMessenger> {
        val messenger = DartMessenger()
        // The ARGB literal is a Long in Kotlin, so toInt keeps its bits as an Int color. The test
        // below expects this drawable's color to come out as primaryTextTypefaceColor and 12f as
        // primaryTextSize.
        val primary = TemplateTextStyle(null, ColorDrawable(0xFF0000FF.toInt()), null, 12f)
        val options = TemplateStyleOptions(TemplateType.MEDIUM, null, null, primary, null, null)
        val ad = FlutterNativeAd(7, AdInstanceManager(messenger), RuntimeEnvironment.getApplication(), options)
        val loaded = NativeAdImpl(Delegate(fail), ResponseInfo())
        ChannelHandler(ad).onNativeAdLoaded(loaded)
        return Triple(ad, loaded, messenger)
    }

    @Test
    fun nativeAdLoadBindsStyledTemplateAndTellsDart() {
        val (ad, loaded, messenger) = load(false)
        val view = ad.templateView!!
        val style = view.styles!!
        // Only the parts that were set are copied.
        val set = style.javaClass.fields.filter { it.get(style) != null }.associate { it.name to it.get(style) }
        assertEquals(mapOf("primaryTextTypefaceColor" to 0xFF0000FF.toInt(), "primaryTextSize" to 12f), set)
        assertSame(loaded, view.nativeAd)
        // single() also checks that the listener was set exactly once.
        assertTrue((loaded.delegate as Delegate).got.single() is PaidEventListenerAdapter)
        val (channel, call) = messenger.sentToDart.last()
        assertEquals("ads" to "onAdEvent", channel to call.method)
        // responseInfo is the loaded ad's own response info, carried in the event map next to the
        // ad id.
        assertEquals(mapOf("adId" to 7, "eventName" to "onAdLoaded", "responseInfo" to loaded.getResponseInfo()), call.arguments)

        // A collected ad ignores the load.
        val late = NativeAdImpl(Delegate(false), null)
        // With a cleared WeakReference the handler finds no ad, so it must not touch the loaded
        // ad's delegate.
        ChannelHandler(WeakReference<Any>(null), 9).onNativeAdLoaded(late)
        assertTrue((late.delegate as Delegate).got.isEmpty())
    }

    @Test
    fun paidListenerFailureIsLoggedAndAdStillLoads() {
        val (ad, _, messenger) = load(true)
        // The RemoteException is caught and logged once with this exact message.
        assertEquals(listOf("Failed to setOnPaidEventListener"), errors())
        assertTrue(ad.templateView != null)
        // single() shows that exactly one message went to Dart despite the failure.
        assertEquals("onAdLoaded", (messenger.sentToDart.single().second.arguments as Map<*, *>)["eventName"])
    }

    @Test
    fun adapterStatusMapIsNewEachCall() {
        // The map is built with a null target and kind 0.
        val handler = ChannelHandler(null, 0)
        val map = handler.getAdapterStatusMap()
        assertEquals(setOf("com.google.android.gms.ads.MobileAds"), map.keys)
        assertTrue(map.values.single() is MobileAdsAdapterStatus)
        // Each call builds a new map, so a caller changing one cannot affect the next.
        assertNotSame(map, handler.getAdapterStatusMap())
    }

    @Test
    fun loadedAdIsRegisteredUnderRequestId() {
        val registry = AdRegistry()
        val primary = PrimaryAd()
        val secondary = SecondaryAd()
        // Kinds 16 and 3 both lead onAdLoaded to store the request's ad under its id string, so
        // the registry maps each id to its own ad.
        ChannelHandler(LoadRequest(registry, AdRequestInfo("r1"), primary), 16).onAdLoaded()
        ChannelHandler(LoadRequest(registry, AdRequestInfo("r2"), secondary), 3).onAdLoaded()
        assertEquals(mapOf("r1" to primary, "r2" to secondary), registry.ads)
    }

    @Test
    fun mediaContentIsClearedAndRemoteFailureLogged() {
        val view = NativeAdView()
        val handler = ChannelHandler(view, 0)
        handler.applyMediaContent() // no delegate: nothing
        val got = ArrayList<Any?>()
        view.delegate = object : NativeAdViewDelegate {
            override fun setMediaContent(mediaContent: Any?) {
                got.add(mediaContent)
                // The second and later calls throw, which drives the logged failure path.
                if (got.size > 1) throw RemoteException()
            }
        }
        handler.applyMediaContent()
        // The first call passed null, clearing the media content, and logged nothing.
        assertEquals(listOf(null), got)
        assertTrue(errors().isEmpty())
        handler.applyMediaContent() // throws inside, not rethrown
        // Exactly one error is logged, from the throwing call.
        assertEquals(listOf("Unable to call setMediaContent on delegate"), errors())
    }
}
