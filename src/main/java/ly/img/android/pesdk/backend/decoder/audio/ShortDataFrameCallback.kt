package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec

/**
 * An object that simply forwards decoded frames as short data to the onFrameReached callback.
 */
internal class ShortDataFrameCallback(
        private val onFrameReached: (MediaCodec.BufferInfo, ShortArray) -> Unit,
) : (MediaCodec.BufferInfo, Any) -> Unit {
    override fun invoke(info: MediaCodec.BufferInfo, rawData: Any) {
        // The cast throws ClassCastException unless the caller passes a ShortArray.
        onFrameReached(info, rawData as ShortArray)
    }
}
