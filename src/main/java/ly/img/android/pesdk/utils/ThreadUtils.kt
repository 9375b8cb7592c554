package ly.img.android.pesdk.utils

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

object ThreadUtils {
    /**
     * The one thread that holds the EGL context: GL work runs on it.
     */
    val glRender: GlRenderThread by lazy { GlRenderThread().apply { start() } }

    class GlRenderThread internal constructor() : HandlerThread("GlRender") {
        private val handler by lazy { Handler(looper) }

        override fun onLooperPrepared() {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            EGL14.eglInitialize(display, version, 0, version, 1)
            val configs = arrayOfNulls<EGLConfig>(1)
            val configAttributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            )
            EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, IntArray(1), 0)
            val context = EGL14.eglCreateContext(
                display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
            )
            val surface = EGL14.eglCreatePbufferSurface(
                display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
            )
            EGL14.eglMakeCurrent(display, surface, surface, context)
        }

        /**
         * Runs [block] on this thread, with the GL context, and returns its result.
         */
        fun <T> syncWithGlContext(block: () -> T): T {
            if (currentThread() === this) return block()
            val task = FutureTask(Callable { block() })
            handler.post(task)
            try {
                return task.get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }
    }
}
