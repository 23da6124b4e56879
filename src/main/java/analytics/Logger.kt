/*
 * Writes measurement log lines under one tag at a fixed Android priority. A Logger offers an error
 * and a warning LogLevel, and each level formats its message with up to three arguments or a stack
 * trace before passing it to Log.println.
 */
package analytics

import android.util.Log

class Logger {
    @JvmField
    val error = LogLevel(Log.ERROR)

    @JvmField
    val warning = LogLevel(Log.WARN)

    companion object {
        @JvmStatic
        fun safeArg(value: String?): Any? = value
    }
}

class LogLevel(private val priority: Int) {
    fun logWithArgs(arg1: Any?, arg2: Any?, message: String) {
        Log.println(priority, TAG, "$message: $arg1, $arg2")
    }

    fun logWithThreeArgs(message: String, arg1: Any?, arg2: Any?, arg3: Any?) {
        Log.println(priority, TAG, "$message: $arg1, $arg2, $arg3")
    }

    fun report(message: String) {
        Log.println(priority, TAG, message)
    }

    fun reportError(error: Throwable, message: String) {
        // The stack trace follows a colon, so one log entry carries both the message and the
        // trace.
        Log.println(priority, TAG, message + ": " + Log.getStackTraceString(error))
    }

    private companion object {
        const val TAG = "Measurement"
    }
}
