/*
 * Frame callback that ignores every buffer info and byte array passed to it.
 */
package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec

/**
 * An object that does nothing.
 */
internal object NoOpFrameCallback : (MediaCodec.BufferInfo, ByteArray) -> Unit {
    override fun invoke(info: MediaCodec.BufferInfo, rawData: ByteArray) {
    }
}
