/*
 * Exposes a Context as a field for dependent components.
 */
package provided

import android.content.Context

class ContextComponent(@JvmField val context: Context)
