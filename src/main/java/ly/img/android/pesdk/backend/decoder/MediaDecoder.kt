package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer

/**
 * All sample and format calls refer to the currently selected stream. A buffer from
 * createSampleBuffer is sized for that stream and must be paired with a matching BufferInfo when
 * pulling samples.
 */
interface MediaDecoder {

    /**
     * Return the [MediaFormat] of the current selected stream
     *
     * @return the [MediaFormat]
     */
    @Throws(IOException::class)
    fun streamingFormat(): MediaFormat

    /**
     * Create and returns a [ByteBuffer] which can be used to pull the next sample data.
     * @return A suited [ByteBuffer] for the underlying data stream
     */
    fun createSampleBuffer(): ByteBuffer

    /**
     * Get the next frame from the current selected stream.
     *
     * @param buffer The byte buffer where to write the data.
     * You can generate it by [createSampleBuffer].
     * @param info The [MediaCodec.BufferInfo] which needs to match the [buffer]
     */
    fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)

    /**
     * Get the next frame from the current selected stream.
     * The frame data is not converted and will be callbacked as raw data (byte[])
     *
     * @param onFrameReached The callback containing the raw data.
     */
    fun pullNextRawData(onFrameReached: (MediaCodec.BufferInfo, ByteArray) -> Unit): Boolean

    /**
     * Releases the [MediaDecoder] instance and its resources.
     */
    fun release()
}
