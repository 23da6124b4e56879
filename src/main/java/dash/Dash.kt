/*
 * Declares a date parser type and a fixed minimum retry count of three.
 */
package dash

import loader.Parser

class Iso8601Parser : Parser

class LoadErrorHandlingPolicy {
    fun getMinimumLoadableRetryCount(dataType: Int): Int = 3
}
