// Stand-in for the ad network's initialization status types.
package com.google.android.gms.ads.initialization

interface AdapterStatus

interface InitializationStatus {
    fun getAdapterStatusMap(): Map<String, AdapterStatus>
}
