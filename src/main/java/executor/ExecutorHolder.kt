/*
 * Keeps one process-wide holder whose HandlerExecutor offers a shared lock and a nullable main
 * handler; createHandler builds an asynchronous Handler.
 */
package executor

import android.os.Handler
import android.os.Looper

class ExecutorHolder private constructor() {
    @JvmField
    val delegate = HandlerExecutor()

    companion object {
        private val instance = ExecutorHolder()

        @JvmStatic
        fun getInstance() = instance
    }
}

class HandlerExecutor {
    @JvmField
    val lock = Any()

    @JvmField
    var mainHandler: Handler? = null

    companion object {
        @JvmStatic
        fun createHandler(looper: Looper): Handler = Handler.createAsync(looper)
    }
}
