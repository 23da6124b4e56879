// Stand-in for the media player's camera motion renderer.
package motion

import render.MediaRenderer

class MotionRenderer : MediaRenderer
