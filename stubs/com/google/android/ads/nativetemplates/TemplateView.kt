// Stand-in for the native ad template view: keeps the styles and the ad it is given.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.internal.ads.NativeAdImpl
import templates.TemplateStyle

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    @JvmField
    var styles: TemplateStyle? = null

    @JvmField
    var nativeAd: NativeAdImpl? = null

    /**
     * Only stored here; the real view applies the styles.
     */
    fun setStyles(styles: TemplateStyle) {
        this.styles = styles
    }

    fun setNativeAd(nativeAd: NativeAdImpl) {
        this.nativeAd = nativeAd
    }
}
