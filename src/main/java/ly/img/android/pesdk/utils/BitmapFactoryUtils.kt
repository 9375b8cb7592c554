package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import ly.img.android.PESDK
import ly.img.android.opengl.GlRawTextureData

object BitmapFactoryUtils {
    /**
     * Stands for "no bitmap" where one must be given.
     */
    @JvmField
    val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    fun getResourceName(resId: Int): String = PESDK.getAppResource().getResourceEntryName(resId)

    /**
     * Draws the RGBA pixels of [data] through [matrix] into a new bitmap of [width] x [height].
     */
    fun rawToBitmap(data: GlRawTextureData, width: Int, height: Int, matrix: Matrix = Matrix()): Bitmap {
        val source = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_8888)
        source.copyPixelsFromBuffer(data.buffer.rewind())
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(source, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        source.recycle()
        return result
    }
}
