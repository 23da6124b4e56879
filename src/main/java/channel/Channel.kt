/*
 * Models a method call with keyed argument lookup, and the handler and messenger interfaces that
 * route calls by channel name; MethodCodec offers one shared instance.
 */
package channel

import bridge.MethodResult
import org.json.JSONObject

typealias ChannelCall = MethodCall

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    // Arguments arrive either as a map or as a JSON object. Anything else is not keyed.
    fun argument(key: String): Any? = when (arguments) {
        // With no arguments every key reads as null; a type other than Map or JSONObject throws
        // ClassCastException rather than returning null.
        null -> null
        is Map<*, *> -> arguments[key]
        is JSONObject -> arguments.opt(key)
        else -> throw ClassCastException()
    }

    /**
     * Unchecked cast: a wrong T fails only where the caller uses the value, and the JVM name keeps
     * this apart from the untyped overload.
     */
    @JvmName("argumentTyped")
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = argument(key) as T?
}

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

interface BinaryMessenger {
    fun setMessageHandler(name: String, handler: MethodCallHandler?)

    fun send(name: String, call: MethodCall, result: MethodResult)
}

class MethodCodec {
    companion object {
        @JvmField
        val INSTANCE = MethodCodec()
    }
}
