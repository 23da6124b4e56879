// Stand-in for the media player's metadata renderer.
package meta

import android.os.Looper
import render.MediaRenderer
import render.RendererListener

class MetadataOutputRenderer(output: RendererListener, looper: Looper) : MediaRenderer
