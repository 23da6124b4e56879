// Stand-in for the media player's subtitle renderer.
package text

import android.os.Looper
import render.MediaRenderer
import render.RendererListener

class TextOutputRenderer(output: RendererListener, looper: Looper) : MediaRenderer
