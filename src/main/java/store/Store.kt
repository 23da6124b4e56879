/*
 * Declares stores, their provider, and a store that wraps another together with a Context.
 */
package store

import android.content.Context

interface Store

interface StoreProvider {
    fun buildStore(): Store
}

class ContextStore(@JvmField val context: Context, @JvmField val delegate: Store) : Store
