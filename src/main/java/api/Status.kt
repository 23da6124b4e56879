/*
 * Wraps an integer status code, and an exception that carries one.
 */
package api

class Status(@JvmField val statusCode: Int)

class StatusException(@JvmField val status: Status) : Exception("Status code " + status.statusCode)
