package extractor

/**
 * Holds a stream's sample rate and its total count of samples.
 */
class StreamInfo(val sampleRate: Int, val totalSamples: Long)

interface TimeConverter {
    /** The sample index at a time in microseconds. */
    fun scaleAndClamp(value: Long): Long
}
