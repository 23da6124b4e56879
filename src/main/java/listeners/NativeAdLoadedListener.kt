package listeners

import com.google.android.gms.internal.ads.ld

interface NativeAdLoadedListener {
    fun onNativeAdLoaded(ld1: ld)
}
