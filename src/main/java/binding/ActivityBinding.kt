/*
 * Declares activity access with listener registration, and a node built from a ValueHolder.
 */
package binding

import android.app.Activity
import holder.ValueHolder

interface ActivityBinding {
    fun getActivity(): Activity

    fun addListener(listener: ActivityListener)
}

interface ActivityListener

class BindingNode(holder: ValueHolder, kind: Int)
