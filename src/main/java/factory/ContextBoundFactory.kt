/*
 * Pairs a Context with a factory input for later construction.
 */
package factory

import android.content.Context

class ContextBoundFactory(@JvmField val context: Context, @JvmField val input: FactoryInput)

interface FactoryInput
