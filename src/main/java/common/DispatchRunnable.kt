package common

import app.tasks.TrackConfig
import playback.AudioSinkListener

/** Tells [listener] that the track of [config] was released (kind 6). */
class DispatchRunnable(val kind: Int, val listener: AudioSinkListener, val config: TrackConfig?) : Runnable {
    /**
     * A null config is passed to the listener as it is.
     */
    override fun run() = listener.onAudioTrackReleased(config)
}
