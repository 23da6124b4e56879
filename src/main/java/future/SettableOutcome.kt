package future

import java.util.concurrent.CompletableFuture

// The first completion wins. Later ones return false.
class SettableOutcome : CompletableFuture<Any?>() {
    fun set(value: Any?): Boolean = complete(value)

    /**
     * After this, get throws ExecutionException wrapping the throwable.
     */
    fun setException(throwable: Throwable): Boolean = completeExceptionally(throwable)
}
