// Stand-in for the Flutter engine's messenger: routes calls from Dart to handlers and keeps what goes back.
package engine

import bridge.MethodResult
import channel.BinaryMessenger
import channel.MethodCall
import channel.MethodCallHandler

class DartMessenger : BinaryMessenger {
    private val handlers = HashMap<String, MethodCallHandler>()

    @JvmField
    val sentToDart: MutableList<Pair<String, MethodCall>> = ArrayList()

    override fun setMessageHandler(name: String, handler: MethodCallHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    override fun send(name: String, call: MethodCall, result: MethodResult) {
        handlers[name]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /**
     * Only records it; Flutter's DartMessenger sends it to Dart.
     */
    fun sendToDart(name: String, call: MethodCall) {
        sentToDart.add(name to call)
    }
}
