// Stand-in for the media player's video renderer and its event dispatch.
package video

import android.os.Handler
import render.RendererListener

class VideoEventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: RendererListener?)

class FirstFrameNotifier(private val dispatcher: VideoEventDispatcher, private val output: Any?, private val renderTimeMs: Long) :
    Runnable {
    override fun run() {
        dispatcher.listener?.onRenderedFirstFrame(output, renderTimeMs)
    }
}

open class VideoRenderer(handler: Handler?, listener: RendererListener?) {
    @JvmField val eventDispatcher = VideoEventDispatcher(handler, listener)
    @JvmField var displaySurface: Any? = null
    @JvmField var renderedFirstFrame = false
    @JvmField var droppedInputBufferCount = 0
    @JvmField var droppedBufferCount = 0

    /**
     * Skips the media player's consecutive-drop tracking and dropped-frame reporting.
     */
    fun updateDroppedBufferCounters(droppedInputBufferCount: Int, droppedDecoderBufferCount: Int) {
        this.droppedInputBufferCount += droppedInputBufferCount
        droppedBufferCount += droppedInputBufferCount + droppedDecoderBufferCount
    }
}
