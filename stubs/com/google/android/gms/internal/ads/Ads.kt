// Stand-in for the ad network's internal native ad, and its remote delegates.
package com.google.android.gms.internal.ads

import android.os.RemoteException
import plugin.PaidEventListenerAdapter

interface NativeAdDelegate {
    @Throws(RemoteException::class)
    fun A2(listener: PaidEventListenerAdapter)
}

interface wa {
    @Throws(RemoteException::class)
    fun Y3(mediaContent: Any?)
}

class ResponseInfo

class ld(@JvmField val a: NativeAdDelegate, private val info: ResponseInfo?) {
    fun g(): ResponseInfo? = info
}
