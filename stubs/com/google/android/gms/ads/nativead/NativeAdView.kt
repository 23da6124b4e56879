// Stand-in for the ad network's native ad view, holding its remote delegate.
package com.google.android.gms.ads.nativead

import com.google.android.gms.internal.ads.NativeAdViewDelegate

class NativeAdView {
    @JvmField
    var delegate: NativeAdViewDelegate? = null
}
