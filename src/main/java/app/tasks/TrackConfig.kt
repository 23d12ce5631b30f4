package app.tasks

/** The configuration an audio track was made with. */
data class TrackConfig(val encoding: Int, val sampleRate: Int, val channelMask: Int, val bufferSize: Int)
