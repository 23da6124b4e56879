// Stand-in for AndroidX lifecycle's live data: a pending value handed to the main thread by postValueRunnable.
package androidx.lifecycle

class MutableLiveData {
    @JvmField
    val dataLock = Any()

    @JvmField
    var pendingData: Any? = NOT_SET

    private var value: Any? = null

    @JvmField
    val postValueRunnable = Runnable {
        synchronized(dataLock) {
            value = pendingData
            pendingData = NOT_SET
        }
    }

    companion object {
        // Marks that no value is pending.
        @JvmField
        val NOT_SET = Any()
    }
}
