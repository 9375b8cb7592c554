package ly.img.android.pesdk.backend.model

/**
 * A width and height in pixels.
 */
data class ImageSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)
    }
}
