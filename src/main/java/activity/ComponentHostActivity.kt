/*
 * Lets a host activity expose the BackDispatcher that handles back presses.
 */
package activity

import back.BackDispatcher

interface ComponentHostActivity {
    fun getOnBackPressedDispatcher(): BackDispatcher
}
