// Stand-in for the media player's image renderer and decoders.
package image

import render.MediaRenderer

class ImageDecoders {
    companion object {
        @JvmField
        val DEFAULT = ImageDecoders()
    }
}

class ImageOutputRenderer(decoders: ImageDecoders) : MediaRenderer
