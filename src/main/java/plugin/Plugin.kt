/*
 * Holds an activity with its listener set, an adapter status type, and an adapter built from a
 * PlatformBridge.
 */
package plugin

import android.app.Activity
import binding.ActivityListener
import bridge.PlatformBridge
import com.google.android.gms.ads.initialization.AdapterStatus

class ActivityBindingImpl(@JvmField val activity: Activity) {
    @JvmField
    val resultListeners = HashSet<ActivityListener>()
}

class MobileAdsAdapterStatus : AdapterStatus

class PaidEventListenerAdapter(listener: PlatformBridge)
