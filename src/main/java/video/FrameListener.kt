/*
 * Lets video rendering code report a drawn frame and ask for a refresh.
 */
package video

interface FrameListener {
    fun notifyFrameRendered()

    fun requestRefresh()
}
