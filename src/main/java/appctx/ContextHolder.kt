/*
 * Holds a single Context for whatever component receives it.
 */
package appctx

import android.content.Context

class ContextHolder(@JvmField val context: Context)
