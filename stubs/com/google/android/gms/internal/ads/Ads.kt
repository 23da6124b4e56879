// Stand-in for the ad network's internal native ad, its remote delegates and the loader's retry action.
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

// A load error action: types 0 and 1 retry after the delay, others do not.
class o_2(@JvmField val type: Int, @JvmField val retryDelayMillis: Long, flag: Boolean) {
    fun a(): Boolean = type == 0 || type == 1
}
