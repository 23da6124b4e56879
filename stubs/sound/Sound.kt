// Stand-in for the media player's audio output and audio codec renderer.
package sound

import android.content.Context
import android.os.Handler
import codec.CodecAdapterFactory
import media.AudioSinkBuilder
import render.MediaRenderer
import render.RendererListener

class AudioOutput(builder: AudioSinkBuilder)

class CodecAudioRenderer(
    context: Context,
    factory: CodecAdapterFactory,
    eventHandler: Handler,
    listener: RendererListener,
    sink: AudioOutput
) : MediaRenderer
