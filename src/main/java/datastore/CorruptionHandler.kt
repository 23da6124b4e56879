/*
 * Declares an IO exception for corrupt data and a handler that transforms it.
 */
package datastore

import java.io.IOException

class CorruptionException(message: String) : IOException(message)

interface CorruptionHandler {
    fun transform(exception: CorruptionException): Any?
}
