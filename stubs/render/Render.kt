// Stand-in for the media player's renderer types.
package render

import android.content.Context
import android.os.Handler

interface MediaRenderer

interface RendererListener {
    fun onRenderedFirstFrame(output: Any?, renderTimeMs: Long) {}
}

interface RendererProvider {
    fun createRenderers(
        eventHandler: Handler,
        videoRendererEventListener: RendererListener,
        audioRendererEventListener: RendererListener,
        textRendererOutput: RendererListener,
        metadataRendererOutput: RendererListener
    ): Array<MediaRenderer>
}

class ContextComponent(context: Context, kind: Int)
