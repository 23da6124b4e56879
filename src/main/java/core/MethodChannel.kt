/*
 * Registers handlers on a messenger under one channel name; fallbackTask gives a fresh,
 * uncompleted ResultTask.
 */
package core

import channel.BinaryMessenger
import channel.MethodCallHandler
import channel.MethodCodec
import tasks.ResultTask

class MethodChannel(private val messenger: BinaryMessenger, private val name: String, codec: MethodCodec, kind: Int) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    fun fallbackTask(): ResultTask = ResultTask()
}
