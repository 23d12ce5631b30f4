package audio

import android.media.AudioAttributes

/** Audio attributes of a track, resolved lazily to the platform's [AudioAttributes]. */
class AudioAttributesInfo(val usage: Int, val contentType: Int) {
    /**
     * Built on first access and then kept; the default lazy lock lets only one thread build it.
     */
    val attributes: AudioAttributes by lazy {
        AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()
    }

    fun resolve(): AudioAttributesInfo = this
}

/** The format of a track; -1 marks an unknown channel count or sample rate. */
class TrackFormat(val sampleMimeType: String?, val channelCount: Int, val sampleRate: Int)
