/*
 * Robolectric tests of VideoThumbnailGenerator that run against a shadow extractor track and a
 * shadow AVC decoder. Each request made through the request helper adds its name and bitmap to one
 * shared blocking queue, and next() takes them in arrival order with a timeout. The onDecode hook
 * runs inside the decoder, so a test can stop the decoder thread in the middle of a frame. The
 * tests check the thumbnail sizes for a given box, that the generator serves again after release,
 * that requests for the same frame are paired, that closed requests are skipped, and that a
 * request which arrives during decoding is still served.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoThumbnailGeneratorTest {
    private val uri = Uri.parse("content://media/video/1")
    /**
     * The callbacks fill this queue from the generator's threads while the test thread reads it,
     * and poll can wait for the next result.
     */
    private val results = LinkedBlockingQueue<Pair<String, Bitmap>>()
    /**
     * Volatile because the test thread sets it while the decoder thread reads it in process. The
     * default does nothing.
     */
    @Volatile private var onDecode: () -> Unit = {}

    /** A 320x240 video track of four samples, and a codec that posts each decoded frame to its surface. */
    @Before
    fun registerVideo() {
        val app = RuntimeEnvironment.getApplication()
        PESDK.initSDK(app)
        // The track is keyed by the same uri that every VideoSource in these tests is built from.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(app, uri, null), MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(64)
        )
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(16, 16, object : ShadowMediaCodec.CodecConfig.Codec {
            private var surface: Surface? = null

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                // Keeps the surface so that process can post frames to it. If the codec is
                // configured without a surface, nothing is posted.
                this.surface = surface
            }

            override fun process(input: ByteBuffer, output: ByteBuffer) {
                // Runs before the sample is copied, so a hook that blocks here holds the decoder
                // thread inside a frame.
                onDecode()
                output.put(input)
                // Posts an empty canvas so that each processed sample hands a frame to the
                // surface's consumer.
                surface?.run { unlockCanvasAndPost(lockCanvas(null)) }
            }
        }))
    }

    /**
     * Passes the width as both box sides, so the box is square. Each result is tagged with its
     * name.
     */
    private fun VideoThumbnailGenerator.request(name: String, timeInNano: Long, width: Int) =
        requestThumbnail(VideoSource(uri), timeInNano, width, width, 0L) { results.add(name to it.result) }

    /**
     * Returns null after 10 s; then the destructuring or .second on the result throws and the test
     * fails.
     */
    private fun next() = results.poll(10, TimeUnit.SECONDS)

    private fun size(bitmap: Bitmap) = ImageSize(bitmap.width, bitmap.height)

    @Test
    fun servesThumbnailsThatCoverTheAskedBoxAndServesAgainAfterRelease() {
        val generator = VideoThumbnailGenerator.acquire()
        generator.request("small", 0, 64)
        val (name, small) = next()
        assertEquals("small", name)
        assertNotSame(BitmapFactoryUtils.NOTHING_BITMAP, small)
        // For a 64x64 box the 320x240 frame scales by 64/240. The width becomes 320*64/240 = 85.3,
        // truncated to 85, so 85x64 covers the box.
        assertEquals(ImageSize(85, 64), size(small))
        generator.request("large", 0, 512)
        // A 512 box yields 320x240, the track's own size, so the frame is not enlarged to fill the
        // box.
        assertEquals(ImageSize(320, 240), size(next().second))
        generator.release()

        // The generator is released right after the request, yet the next line expects the result
        // to arrive.
        VideoThumbnailGenerator.acquire().apply { request("again", 0, 64) }.release()
        assertEquals(ImageSize(85, 64), size(next().second))
    }

    @Test
    fun pairsRequestsForTheSameFrameAndSkipsClosedOnes() {
        val generator = VideoThumbnailGenerator.acquire()
        val gate = CountDownLatch(1)
        // Holds the decoder thread until the other requests are queued.
        generator.requestThumbnail(VideoSource(uri), 0, 64) { gate.await() }
        val source = VideoSource(uri)
        generator.requestThumbnail(source, 0, 64) { results.add("first" to it.result) }
        generator.requestThumbnail(source, 0, 512) { results.add("second" to it.result) }
        generator.requestThumbnail(source, 2000, 64) { results.add("closed" to it.result) }.close()
        // Paired with the closed request, it is still served.
        generator.requestThumbnail(source, 2000, 64) { results.add("last" to it.result) }
        // A closed request that is paired with an open one is not called back either.
        generator.requestThumbnail(source, 3000, 64) { results.add("open" to it.result) }
        generator.requestThumbnail(source, 3000, 64) { results.add("closed too" to it.result) }.close()
        gate.countDown()

        // toMap ignores the order in which the two paired results arrive.
        val paired = listOf(next(), next()).toMap()
        assertEquals(setOf("first", "second"), paired.keys)
        // Both callbacks get the very same bitmap instance.
        assertSame(paired["first"], paired["second"])
        // The pair is decoded for the larger of the two boxes.
        assertEquals(ImageSize(320, 240), size(paired["second"]!!))
        assertEquals("last", next().first)
        assertEquals("open", next().first)
        // Nothing more arrives within 100 ms, so neither closed request was called back.
        assertNull(results.poll(100, TimeUnit.MILLISECONDS))
        generator.release()
    }

    @Test
    fun servesARequestThatArrivesWhileItsFrameIsDecoded() {
        val decoding = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // The hook resets itself first, so only the first decode blocks. It signals `decoding` and
        // then waits on `gate`.
        onDecode = { onDecode = {}; decoding.countDown(); gate.await() }
        val generator = VideoThumbnailGenerator.acquire()
        val source = VideoSource(uri)
        generator.requestThumbnail(source, 0, 64) { results.add("older" to it.result) }
        // Waits until the decoder thread is inside the first frame before the second request is
        // made.
        decoding.await(10, TimeUnit.SECONDS)
        generator.requestThumbnail(source, 0, 64) { results.add("newer" to it.result) }
        gate.countDown()
        // Compared as a set because the two results may come in either order.
        assertEquals(setOf("older", "newer"), setOf(next()?.first, next()?.first))
        generator.release()
    }
}
