/*
 * IO exceptions for data sources; one carries an integer reason in its message.
 */
package datasource

import java.io.IOException

open class DataSourceException(@JvmField val reason: Int) : IOException("Data source error, reason $reason")

class FatalHttpException : IOException()
