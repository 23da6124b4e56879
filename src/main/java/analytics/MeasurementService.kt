/*
 * Ties the measurement parts to one Context: config, logger and stored preferences are built once
 * per service, while identity() builds a new Identity on each call. The companion checks throw
 * IllegalStateException "Component not created" for a null argument.
 */
package analytics

import android.content.Context

class MeasurementService(@JvmField val context: Context) {
    @JvmField
    val config = Config()

    @JvmField
    val logger = Logger()

    @JvmField
    val storedPrefs = StoredPrefs(context)

    fun identity() = Identity(context)

    companion object {
        @JvmStatic
        fun checkLogger(logger: Logger?) {
            checkNotNull(logger) { "Component not created" }
        }

        @JvmStatic
        fun checkPrefs(prefs: StoredPrefs?) {
            checkNotNull(prefs) { "Component not created" }
        }

        @JvmStatic
        fun ensureInitialized(logger: Logger?) = checkLogger(logger)
    }
}

class Identity(private val context: Context) {
    // The app id is the string resource "google_app_id", or null when the app has none.
    fun appId(): String? {
        val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}

class Config {
    /**
     * Only the flag's default decides the result, since get(null) falls back to it, and the cast
     * needs that default to be a Boolean.
     */
    fun isEnabled(appId: String?, flag: Flag): Boolean = flag.get(null) as Boolean
}

class Flag(private val default: Any) {
    fun get(override: Any?): Any? = override ?: default
}

object Flags {
    @JvmField
    val CLASSIFY_TRIGGER_ERRORS = Flag(true)

    @JvmField
    val MAX_RETRY_DELAY = Flag(16)
}
