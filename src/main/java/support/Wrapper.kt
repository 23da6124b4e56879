package support

import bridge.MethodResult
import channel.MethodCall
import channel.MethodCallHandler

// Holds an object for a channel that implements none of its methods.
class Wrapper(@JvmField val wrapped: Any?, kind: Int) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Every call answers notImplemented, whatever the method.
        result.notImplemented()
    }
}
