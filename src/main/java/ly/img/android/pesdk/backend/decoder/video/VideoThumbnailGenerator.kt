/*
 * Produces video thumbnails on one background thread from one shared GL video capture that is
 * created on first use. Callers submit FrameRequest objects, which are queued under requestLock in
 * one time-ordered map per video source, and each submission posts a wake-up message to the
 * decoder thread. The handler drains one source map at a time and picks the pending time nearest
 * ahead of the frame last decoded, so seeking mostly moves forward. It renders that frame through
 * GlVideoCapture and GetBitmapFunction on the GL thread and then fires the request's callback.
 * Requests for the same source and time with different callbacks are chained, so one decode serves
 * both.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.io.Closeable
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

class VideoThumbnailGenerator private constructor() : Releasable {
  companion object {
    private val singletonReference
        = SingletonReference<VideoThumbnailGenerator> { VideoThumbnailGenerator() }
    /**
     * Get a Video Thumbnail Generator from the Global Pool
     */
    fun acquire(): VideoThumbnailGenerator {
      singletonReference.acquire()
      return singletonReference.value
    }
  }

  private var captureReference = ConditionalCache<GlVideoCapture>()
  private val requestLock = ReentrantLock(true)
  /**
   * Holds one TreeMap per video source, keyed by request time in nanoseconds. Only the first map
   * is processed until it is empty, so sources are served in the order of their first request.
   */
  private var requestsPerSource = LinkedList<TreeMap<Long, FrameRequest>>()

  /**
   * Runs on the decoder thread for the queued message and loops until no source map is left, so
   * requests added during processing are picked up without a new message.
   */
  private val processRequests:(Message) -> Boolean = {
    var run = true
    while (run) {
      requestLock.withLock {
        requestsPerSource.firstOrNull()
      }?.let { requests ->
        while (true) {
          val capture = captureInstance()
          // Picks the first request at or after the time of the frame last decoded, or else the
          // earliest one. For example, with the capture at 2 s and requests at 1 s and 3 s, 3 s is
          // decoded first, then 1 s.
          val entry =
              requestLock.withLock { requests.ceilingEntry(capture.presentationTimeInNano) ?: requests.firstEntry() }
          entry?.value?.let { request ->
            var result = BitmapFactoryUtils.NOTHING_BITMAP

            // Canceled requests skip decoding but still pass through the removal below, so they
            // leave the queue.
            if (!request.canceled) {
              result = capture.getThumbnail(
                  request.videoSource, request.timeInNanoseconds, request.width, request.height
              ) ?: BitmapFactoryUtils.NOTHING_BITMAP
            }

            requestLock.withLock {
              request.result = result
              // A newer request for this time with another callback came in while this one was decoded: it stays.
              if (requests[request.timeInNanoseconds]?.callback == request.callback) requests.remove(request.timeInNanoseconds)
              // Dropping the empty map lets the outer loop move on to the next source, or stop
              // when none remain.
              if (requests.isEmpty()) {
                requestsPerSource.remove(requests)
              }
            }

            // The callback runs after requestLock is released.
            if (!request.canceled) {
              request.triggerCallback()
            }
          } ?: break
        }
      } ?: run { run = false }
    }

    false
  }

  private var frameProcessorThread:HandlerThread = HandlerThread("video decoder").apply { start() }
  private var frameProcessorHandler:Handler? = Handler(frameProcessorThread.looper, processRequests)

  /**
   * The capture owns GL textures, so it is built inside the GL context. Its onRelease calls
   * captureReference.release().
   */
  private fun captureInstance() = captureReference.useOrCreate { ThreadUtils.glRender.syncWithGlContext { GlVideoCapture() } }

  private fun triggerProcessing() {
    frameProcessorHandler?.run {
      // Keeps at most one message with code 0 queued, since one pass of processRequests drains
      // every pending request.
      if (!hasMessages(0)) sendEmptyMessage(0)
    }
  }

  /**
   * Equality and hash use only source and time, which matches the TreeMap key within a source map.
   */
  class FrameRequest internal constructor(val videoSource: VideoSource,
                                          val timeInNanoseconds: Long,
                                          private val ownWidth: Int,
                                          private val ownHeight: Int,
                                          internal var callback: ((FrameRequest) -> Unit)?,
                                          internal var pairRequest: FrameRequest? = null,
                                          var payload: Long = 0
  ) : Closeable {
    /**
     * Setting the result passes it down the pairRequest chain, so every chained request gets the
     * same bitmap.
     */
    var result: Bitmap = BitmapFactoryUtils.NOTHING_BITMAP
      set(value) {
        field = value
        pairRequest?.result = value
      }

    /**
     * A chained request decodes at the larger size of itself and its pair unless it is canceled
     * itself. For example, an older 256 request paired under a newer 512 one decodes at 512.
     */
    val width: Int
      get() = pairRequest?.run { if (this@FrameRequest.canceled) width else max(width, this@FrameRequest.ownWidth) } ?: ownWidth
    val height: Int
      get() = pairRequest?.run { if (this@FrameRequest.canceled) height else max(height, this@FrameRequest.ownHeight) } ?: ownHeight

    private var ownCanceled = false

    /**
     * A request counts as canceled only when it and every request chained below it are canceled,
     * so decoding goes on while any caller still waits.
     */
    var canceled: Boolean
      get() = pairRequest?.run { canceled && this@FrameRequest.ownCanceled } ?: ownCanceled
      set(value) {
        ownCanceled = value
      }

    /**
     * Older chained callbacks fire first, and clearing the callback makes each one fire at most
     * once.
     */
    internal fun triggerCallback() {
      pairRequest?.triggerCallback()
      if (!ownCanceled) {
        callback?.invoke(this)
        callback = null
      }

    }

    override fun close() {
      canceled = true
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as FrameRequest

      if (videoSource != other.videoSource) return false
      if (timeInNanoseconds != other.timeInNanoseconds) return false

      return true
    }

    override fun hashCode(): Int {
      var result = videoSource.hashCode()
      result = 31 * result + timeInNanoseconds.hashCode()
      return result
    }
  }

  /**
   * The defaults give a 512 by 512 thumbnail. Closing the returned Closeable cancels the request,
   * which then skips decoding if it has not started.
   */
  @JvmOverloads
  fun requestThumbnail(videoSource: VideoSource,
                       timeInNanoseconds: Long,
                       thumbnailWidth: Int = 512,
                       thumbnailHeight: Int = thumbnailWidth,
                       payload: Long = 0L,
                       callback: (FrameRequest) -> Unit): Closeable {
    val frameRequest = FrameRequest(videoSource, timeInNanoseconds, thumbnailWidth, thumbnailHeight, callback, payload = payload)
    requestThumbnail(frameRequest)
    return frameRequest
  }

  fun requestThumbnail(request: FrameRequest) {
    // Finds this source's map by its first entry, or appends a new map so the source is queued
    // after the existing ones.
    requestLock.withLock {
      (requestsPerSource.firstOrNull { it.firstEntry()?.value?.videoSource == request.videoSource }
          ?: TreeMap<Long, FrameRequest>()
              .also {
                requestsPerSource.add(it)
              })
          .run {
            put(request.timeInNanoseconds, request)?.run {
              if (callback != request.callback) {
                // The replaced request stays reachable through the new one, which takes its place
                // in the map and will fire both callbacks.
                request.pairRequest = this
              } else {
                canceled = false
              }
            }
          }
    }
    triggerProcessing()
  }

  override fun release() {
    singletonReference.destroy()
  }

  /**
   * Guards its textures with releaseLock and isNotReleased, so source and frame calls do nothing
   * once onRelease has run.
   */
  inner class GlVideoCapture : GlObject() {
    internal var isNotReleased = true
    internal val releaseLock = ReentrantLock(true)
    internal var videoTexture: GlVideoTexture = GlVideoTexture().apply { setBehave(GLES20.GL_LINEAR) }
    internal var copyTexture = GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR) }

    internal var bufferCache = ConditionalCache<GlRawTextureData>()

    val presentationTimeInNano
      get() = videoTexture.surfacePresentationTimeInNano

    private var currentVideoSource: VideoSource? = null

    fun ensureSource(source: VideoSource) {
      releaseLock.withLock {
        if (isNotReleased) {
          currentVideoSource = source
          videoTexture.setSource(source)
        }
      }
    }

    fun waitForNextFrame(timeInNano: Long) {
      releaseLock.withLock {
        if (isNotReleased) {
          videoTexture.waitForNextFrame(timeInNano)
        }
      }
    }

    fun getBitmap(width: Int, height: Int): Bitmap? {
      return ThreadUtils.glRender.syncWithGlContext(
          GetBitmapFunction(
              this,
              width,
              height
          )
      )
    }

    /**
     * If another call switched the source while this one waited for a frame, the bitmap belongs to
     * the wrong video, so it retries. Any exception from the retry yields null.
     */
    fun getThumbnail(source: VideoSource, timeInNano: Long, width: Int, height: Int): Bitmap? {
      ensureSource(source)
      waitForNextFrame(timeInNano)
      var result = getBitmap(width, height)
      if (source != currentVideoSource) {
        result = try {
          getThumbnail(source, timeInNano, width, height)
        } catch (e: Exception) {
          null
        }
      }
      return result
    }

    override fun onRelease() {
      releaseLock.withLock {
        isNotReleased = false
        captureReference.release()
        videoTexture.releaseGlContext()
        copyTexture.releaseGlContext()
      }
    }
  }
}

/**
 * Runs on the GL thread. The destructured width and height below are the video surface size and
 * shadow the target size, which is read through this.width and this.height.
 */
private class GetBitmapFunction(val videoCapture: VideoThumbnailGenerator.GlVideoCapture, private val width: Int, private val height: Int) : () -> Bitmap? {
  override fun invoke(): Bitmap? {
    val (width, height) = videoCapture.videoTexture.surfaceSize
    val glRawTextureData:GlRawTextureData = videoCapture.bufferCache.ensureInstance()
    glRawTextureData.with(width, height, videoCapture.presentationTimeInNano)
    // Both matrices below flip the image vertically, since raw GL pixel rows run bottom to top.
    val drawResult = videoCapture.videoTexture.getGlTextureData(0, onBuffer = null, dstBuffer = glRawTextureData.buffer)
    if (drawResult) {

      val maxSize = Math.max(width, height)
      val maxTarget = Math.max(this.width, this.height)
      val matrix:Matrix
      val newWidth : Int
      val newHeight: Int
      // A video whose longer side is smaller than the target's longer side keeps its own size and
      // is only flipped about its centre.
      if (maxSize < maxTarget) {
        matrix = Matrix().apply { preScale(1F, -1F, width.toFloat() * 0.5F, height.toFloat() * 0.5F) }
        newWidth = width
        newHeight = height
      }
      else {
        // For a 1920 by 1080 video and a 512 by 512 target, the width branch gives a factor of
        // 512/1080, so the bitmap is 910 by 512.
        val factor = if (max(width, this.width) == width) this.height.toFloat() / height.toFloat() else this.width.toFloat() / width.toFloat()

        newWidth = max(Math.round(width.toFloat() * factor), 1)
        newHeight = max(Math.round(height.toFloat() * factor), 1)

        matrix = Matrix().apply {
          // Scaling by minus factor flips the image above the origin, and translating by newHeight
          // moves it back into the bitmap.
          setScale(factor, -factor)
          postTranslate(.0f, newHeight.toFloat())
        }
      }

      return BitmapFactoryUtils.rawToBitmap(
          glRawTextureData, newWidth, newHeight, matrix = matrix
      )
    }

    return null
  }
}
