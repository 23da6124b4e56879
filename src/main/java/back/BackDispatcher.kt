package back

import java.util.concurrent.CopyOnWriteArrayList

abstract class BackCallback {
    // Whatever holds a registration of this callback keeps itself here until it is removed.
    @JvmField
    val cancellables: MutableList<Any> = CopyOnWriteArrayList()

    @JvmField
    var enabledChanged: (() -> Unit)? = null

    abstract fun handleOnBackPressed()
}

class BackDispatcher(private val fallback: Runnable) {
    @JvmField
    val callbacks = ArrayDeque<BackCallback>()

    /**
     * Null while no callback is in progress.
     */
    @JvmField
    var inProgress: BackCallback? = null

    // The newest callback handles the press. With none registered the fallback runs.
    fun onBackPressed() {
        // An empty deque gives null here.
        val callback = callbacks.lastOrNull()
        if (callback != null) {
            callback.handleOnBackPressed()
        } else {
            // In FlutterHostActivity the fallback finishes the activity.
            fallback.run()
        }
    }
}
