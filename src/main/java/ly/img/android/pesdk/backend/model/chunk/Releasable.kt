package ly.img.android.pesdk.backend.model.chunk

/**
 * Something that holds resources until it is released.
 */
interface Releasable {
    fun release()
}
