// Stand-in for the WebView support library's settings boundary.
package org.chromium.support_lib_boundary

interface WebSettingsBoundaryInterface {
    fun setPaymentRequestEnabled(enabled: Boolean)
}
