/*
 * Logs an ad error with its throwable under the tag "Ads".
 */
package logging

import android.util.Log

object AdLogger {
    @JvmStatic
    fun error(message: String, t: Throwable) {
        Log.e("Ads", message, t)
    }
}
