// Stand-in for the ad network's internal native ad and its remote delegates.
package com.google.android.gms.internal.ads

import android.os.RemoteException
import plugin.PaidEventListenerAdapter

interface NativeAdDelegate {
    @Throws(RemoteException::class)
    fun setOnPaidEventListener(listener: PaidEventListenerAdapter)
}

interface NativeAdViewDelegate {
    @Throws(RemoteException::class)
    fun setMediaContent(mediaContent: Any?)
}

class ResponseInfo

class NativeAdImpl(@JvmField val delegate: NativeAdDelegate, private val info: ResponseInfo?) {
    fun getResponseInfo(): ResponseInfo? = info
}
