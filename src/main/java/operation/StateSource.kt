/*
 * Models an operation state: a shared in-progress object, success, or failure holding its
 * throwable.
 */
package operation

interface StateSource {
    companion object {
        val IN_PROGRESS: OperationState = object : OperationState() {}
    }
}

abstract class OperationState

class SuccessState : OperationState()

class FailureState(@JvmField val throwable: Throwable) : OperationState()
