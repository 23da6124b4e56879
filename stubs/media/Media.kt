// Stand-in for the media player's audio sink builder and video codec renderer.
package media

import android.content.Context
import android.os.Handler
import codec.CodecAdapterFactory
import render.MediaRenderer
import render.RendererListener
import shared.SharedComponent
import video.VideoRenderer

class AudioSinkBuilder(context: Context, kind: Int) {
    @JvmField
    var built = false

    @JvmField
    var processorChain: SharedComponent? = null

    @JvmField
    var capabilities: render.ContextComponent? = null
}

class CodecVideoRenderer(context: Context, factory: CodecAdapterFactory, eventHandler: Handler, listener: RendererListener) :
    VideoRenderer(eventHandler, listener), MediaRenderer
