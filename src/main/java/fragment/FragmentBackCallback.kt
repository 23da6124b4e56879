/*
 * A back callback that runs the given Runnable when a back press reaches it.
 */
package fragment

import back.BackCallback

class FragmentBackCallback(private val onBack: Runnable) : BackCallback() {
    override fun handleOnBackPressed() {
        onBack.run()
    }
}
