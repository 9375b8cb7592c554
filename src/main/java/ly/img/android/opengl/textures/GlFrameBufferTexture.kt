package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

/**
 * A texture with a framebuffer, to draw into.
 */
class GlFrameBufferTexture : GlObject() {
    private var filter = GLES20.GL_LINEAR
    private val handles = IntArray(2) // texture, framebuffer
    private var width = 0
    private var height = 0

    fun setBehave(filter: Int) {
        this.filter = filter
    }

    /**
     * Makes the framebuffer, with a texture of [width] x [height], the target of drawing.
     */
    fun bindAsTarget(width: Int, height: Int) {
        if (handles[0] == 0) {
            GLES20.glGenTextures(1, handles, 0)
            GLES20.glGenFramebuffers(1, handles, 1)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handles[0])
        if (width != this.width || height != this.height) {
            this.width = width
            this.height = height
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            setTextureParameters(GLES20.GL_TEXTURE_2D, filter)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, handles[1])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, handles[0], 0
        )
        GLES20.glViewport(0, 0, width, height)
    }

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    override fun onRelease() {
        GLES20.glDeleteFramebuffers(1, handles, 1)
        GLES20.glDeleteTextures(1, handles, 0)
        handles.fill(0)
        width = 0
        height = 0
    }
}

/**
 * Sets the filter of the bound texture of [target], and clamps it to its edges.
 */
internal fun setTextureParameters(target: Int, filter: Int) {
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
}
