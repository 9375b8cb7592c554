package ly.img.android.opengl

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * RGBA pixels of a texture, read at the given presentation time.
 */
class GlRawTextureData {
    var width = 0
        private set
    var height = 0
        private set
    var presentationTimeInNano = 0L
        private set
    var buffer: ByteBuffer = ByteBuffer.allocateDirect(0)
        private set

    /**
     * Sets the size and time, and makes [buffer] big enough for the pixels.
     */
    fun with(width: Int, height: Int, presentationTimeInNano: Long) = apply {
        this.width = width
        this.height = height
        this.presentationTimeInNano = presentationTimeInNano
        if (buffer.capacity() < width * height * 4) {
            buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        }
        buffer.clear().limit(width * height * 4)
    }
}
