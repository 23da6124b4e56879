/*
 * Describes native ad templates and reports ad events to Dart. AdInstanceManager sends an
 * onAdEvent call on the "ads" channel, and FlutterNativeAd ties an ad id to that manager, a
 * Context and TemplateStyleOptions, which pick a layout plus optional colors, fonts and sizes per
 * text role.
 */
package nativeads

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import channel.MethodCall
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.internal.ads.ResponseInfo
import com.webby.ballsort.R
import engine.DartMessenger

// Tells Dart about ad events on the "ads" channel.
class AdInstanceManager(private val messenger: DartMessenger) {
    fun onAdLoaded(adId: Int, responseInfo: ResponseInfo?) {
        // The map carries the id, the event name and the response info, which may be null.
        val arguments = mapOf("adId" to adId, "eventName" to "onAdLoaded", "responseInfo" to responseInfo)
        messenger.sendToDart("ads", MethodCall("onAdEvent", arguments))
    }
}

class FlutterNativeAd(
    @JvmField val adId: Int,
    @JvmField val channel: AdInstanceManager,
    @JvmField val context: Context,
    @JvmField val styleOptions: TemplateStyleOptions
) {
    @JvmField
    var templateView: TemplateView? = null
}

enum class TemplateType(@JvmField val layoutId: Int) {
    /**
     * Each type names the layout resource for its template size.
     */
    SMALL(R.layout.small_template),
    MEDIUM(R.layout.medium_template)
}

enum class TemplateFontStyle {
    NORMAL, BOLD, ITALIC, MONOSPACE;

    fun typeface(): Typeface = when (this) {
        NORMAL -> Typeface.DEFAULT
        BOLD -> Typeface.DEFAULT_BOLD
        // Typeface has no italic constant, so the default family is fetched in italic style.
        ITALIC -> Typeface.defaultFromStyle(Typeface.ITALIC)
        MONOSPACE -> Typeface.MONOSPACE
    }
}

class TemplateTextStyle(
    @JvmField val backgroundColor: ColorDrawable?,
    @JvmField val textColor: ColorDrawable?,
    @JvmField val fontStyle: TemplateFontStyle?,
    private val textSize: Float?
) {
    fun size(): Float? = textSize
}

class TemplateStyleOptions(
    @JvmField val templateType: TemplateType,
    @JvmField val mainBackgroundColor: ColorDrawable?,
    @JvmField val callToActionStyle: TemplateTextStyle?,
    @JvmField val primaryTextStyle: TemplateTextStyle?,
    @JvmField val secondaryTextStyle: TemplateTextStyle?,
    @JvmField val tertiaryTextStyle: TemplateTextStyle?
)
