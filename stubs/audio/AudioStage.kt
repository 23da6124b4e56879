// Stand-in for the media player's audio processing stage.
package audio

interface AudioStage
