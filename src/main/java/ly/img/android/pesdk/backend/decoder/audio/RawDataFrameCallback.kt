package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec

/**
 * An object that simply forwards decoded frames as byte data to the onFrameReached callback.
 */
internal class RawDataFrameCallback(
        private val onFrameReached: (MediaCodec.BufferInfo, ByteArray) -> Unit,
) : (MediaCodec.BufferInfo, Any) -> Unit {
    override fun invoke(info: MediaCodec.BufferInfo, rawData: Any) {
        // The cast throws ClassCastException unless the caller passes a ByteArray.
        onFrameReached(info, rawData as ByteArray)
    }
}
