/*
 * Declares the callback that receives a native ad once it has loaded.
 */
package listeners

import com.google.android.gms.internal.ads.NativeAdImpl

interface NativeAdLoadedListener {
    fun onNativeAdLoaded(ad: NativeAdImpl)
}
