/*
 * Carries optional look overrides for a native ad template: a background for the whole view and,
 * for the call-to-action and the primary, secondary and tertiary text, a background, text color,
 * typeface and size. Every field is a public nullable @JvmField, so Java code and reflection see
 * plain fields with no accessors. The ads test lists the parts that were set by reading
 * javaClass.fields and keeping the non-null values.
 */
package templates

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable

// A null part keeps the template's default.
class TemplateStyle {
    @JvmField var mainBackgroundColor: ColorDrawable? = null
    @JvmField var callToActionBackgroundColor: ColorDrawable? = null
    /**
     * Text colors are plain ARGB ints, while backgrounds are ColorDrawable objects.
     */
    @JvmField var callToActionTypefaceColor: Int? = null
    @JvmField var callToActionTextTypeface: Typeface? = null
    @JvmField var callToActionTextSize: Float? = null
    @JvmField var primaryTextBackgroundColor: ColorDrawable? = null
    @JvmField var primaryTextTypefaceColor: Int? = null
    @JvmField var primaryTextTypeface: Typeface? = null
    @JvmField var primaryTextSize: Float? = null
    @JvmField var secondaryTextBackgroundColor: ColorDrawable? = null
    @JvmField var secondaryTextTypefaceColor: Int? = null
    @JvmField var secondaryTextTypeface: Typeface? = null
    @JvmField var secondaryTextSize: Float? = null
    @JvmField var tertiaryTextBackgroundColor: ColorDrawable? = null
    @JvmField var tertiaryTextTypefaceColor: Int? = null
    @JvmField var tertiaryTextTypeface: Typeface? = null
    @JvmField var tertiaryTextSize: Float? = null
}
