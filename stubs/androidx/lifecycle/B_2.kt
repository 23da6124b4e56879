// Stand-in for AndroidX lifecycle's live data: a pending value handed to the main thread by h.
package androidx.lifecycle

class B_2 {
    @JvmField
    val a = Any()

    @JvmField
    var d: Any? = i

    private var value: Any? = null

    @JvmField
    val h = Runnable {
        synchronized(a) {
            value = d
            d = i
        }
    }

    companion object {
        // Marks that no value is pending.
        @JvmField
        val i = Any()
    }
}
