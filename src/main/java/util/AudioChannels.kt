/*
 * Maps a channel count to Android's output channel mask. Odd counts are built from the next lower
 * standard layout plus one centre channel.
 */
package util

import android.media.AudioFormat

object AudioChannels {
    /** The output channel mask for [count] channels, or [AudioFormat.CHANNEL_INVALID] where none fits. */
    @JvmStatic
    fun channelMaskForCount(count: Int): Int = when (count) {
        1 -> AudioFormat.CHANNEL_OUT_MONO
        2 -> AudioFormat.CHANNEL_OUT_STEREO
        // Three channels are stereo plus front centre, and five are quad plus front centre.
        3 -> AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER
        4 -> AudioFormat.CHANNEL_OUT_QUAD
        5 -> AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER
        6 -> AudioFormat.CHANNEL_OUT_5POINT1
        // Seven channels are 5.1 plus back centre. Counts such as 9, 11 or 0 match no case and
        // give CHANNEL_INVALID.
        7 -> AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_BACK_CENTER
        8 -> AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
        10 -> AudioFormat.CHANNEL_OUT_5POINT1POINT4
        12 -> AudioFormat.CHANNEL_OUT_7POINT1POINT4
        24 -> AudioFormat.CHANNEL_OUT_22POINT2
        else -> AudioFormat.CHANNEL_INVALID
    }
}
