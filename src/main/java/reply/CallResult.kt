/*
 * Exposes the bridge's MethodResult under the name CallResult.
 */
package reply

typealias CallResult = bridge.MethodResult
