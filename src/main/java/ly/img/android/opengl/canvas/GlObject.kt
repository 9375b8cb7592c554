package ly.img.android.opengl.canvas

import ly.img.android.pesdk.utils.ThreadUtils

/**
 * An object that holds resources of the GL context.
 */
abstract class GlObject {
    protected abstract fun onRelease()

    /**
     * Frees the GL resources, on the thread of the GL context.
     */
    fun releaseGlContext() {
        ThreadUtils.glRender.syncWithGlContext { onRelease() }
    }
}
