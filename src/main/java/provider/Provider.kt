/*
 * Declares a factory supplier, and a completion-entry list with its own lock object.
 */
package provider

import tasks.CompletionEntry

interface FactoryProvider {
    fun createFactory(): Any
}

class ListenerRegistry {
    @JvmField
    val lock = Any()

    @JvmField
    val listeners: MutableList<CompletionEntry> = ArrayList()
}
