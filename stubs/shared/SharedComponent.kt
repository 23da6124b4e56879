// Stand-in for the engine's shared component, holding the asset loader and the audio stages.
package shared

import audio.AudioStage
import loader.AssetLoader

class SharedComponent(stages: Array<AudioStage>, @JvmField val loader: AssetLoader? = null) {
    companion object {
        private val instance = SharedComponent(emptyArray(), AssetLoader())

        @JvmStatic
        fun getInstance() = instance
    }
}
