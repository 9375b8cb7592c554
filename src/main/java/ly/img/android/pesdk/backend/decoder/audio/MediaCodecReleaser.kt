package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec

/**
 * An object that knows how to safely stop and [release][MediaCodec.release] a [MediaCodec] instance,
 * ignoring any exception.
 */
internal object MediaCodecReleaser : (MediaCodec) -> Unit {
    override fun invoke(codec: MediaCodec) {
        try {
            codec.stop()
        } catch (ignored: Exception) {
        }

        // This is kept in a separate try so release still runs when stop throws.
        try {
            codec.release()
        } catch (ignored: Exception) {
        }
    }
}
