/*
 * Declares an event logger and a holder for the analytics measurement service.
 */
package measurement

import android.os.Bundle

typealias MeasurementService = analytics.MeasurementService

interface EventLogger {
    fun logEvent(appId: String?, params: Bundle?, eventName: String?)
}

class ServiceHolder(@JvmField val client: MeasurementService)
