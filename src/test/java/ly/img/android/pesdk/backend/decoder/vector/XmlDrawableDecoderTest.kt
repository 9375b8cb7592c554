package ly.img.android.pesdk.backend.decoder.vector

import android.graphics.Color
import android.graphics.RectF
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.model.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class XmlDrawableDecoderTest {
    private val grey = Color.parseColor("#FF888888")

    @Before
    fun initSDK() = PESDK.initSDK(RuntimeEnvironment.getApplication())

    @Test
    fun decodesAVectorResourceToItsSizeAndBitmaps() {
        val decoder = XmlDrawableDecoder(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file)
        assertEquals(ImageSize(24, 24), decoder.size)
        val bitmap = decoder.getBitmap(48, 40, null, null)!!
        assertEquals(ImageSize(48, 40), ImageSize(bitmap.width, bitmap.height))
        assertEquals(grey, bitmap.getPixel(47, 39))

        // A slice over the right edge: its left half shows the vector, its right half lies outside it.
        val slice = decoder.getBitmap(48, 40, RectF(40f, 0f, 56f, 8f), null)!!
        assertEquals(ImageSize(16, 8), ImageSize(slice.width, slice.height))
        assertEquals(grey, slice.getPixel(7, 4))
        assertEquals(Color.TRANSPARENT, slice.getPixel(8, 4))

        assertFalse(decoder.isStateful)
        assertEquals(0, decoder.stateList!!.size)
        decoder.recycle()
        assertEquals(ImageSize(24, 24), decoder.size)
    }

    @Test
    fun aSelectorGivesTheStatesOfEachItem() {
        val decoder = XmlDrawableDecoder(PESDK.getAppResource(), android.R.drawable.btn_default)
        assertTrue(decoder.isStateful)
        val states = decoder.stateList!!.map { it.stateList.toList() }
        // One list per item of the selector; a state that is "false" has a negative id, an item without states
        // gets state_empty.
        assertEquals(7, states.size)
        assertEquals(listOf(-android.R.attr.state_window_focused, android.R.attr.state_enabled), states[0])
        assertEquals(listOf(-android.R.attr.state_window_focused, -android.R.attr.state_enabled), states[1])
        assertEquals(listOf(android.R.attr.state_pressed), states[2])
        assertEquals(listOf(android.R.attr.state_empty), states[6])
    }
}
