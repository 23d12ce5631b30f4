/*
 * Declares one callback that hears when an audio track with the given config is released.
 */
package playback

import app.tasks.TrackConfig

interface AudioSinkListener {
    fun onAudioTrackReleased(config: TrackConfig?)
}
