package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.annotation.RawRes
import ly.img.android.PESDK

/**
 * A video file, given by a content or file [Uri] or by a raw resource id.
 */
class VideoSource private constructor(val uri: Uri?, @RawRes val resourceId: Int) {
    constructor(uri: Uri) : this(uri, 0)
    constructor(@RawRes resourceId: Int) : this(null, resourceId)

    enum class SOURCE_TYPE { NONE, URI, RESOURCE }

    val sourceType = when {
        uri != null -> SOURCE_TYPE.URI
        resourceId != 0 -> SOURCE_TYPE.RESOURCE
        else -> SOURCE_TYPE.NONE
    }

    val metadata by lazy(VideoSourceMetadataLoader(this))

    fun createMetadataRetriever() = MediaMetadataRetriever().apply {
        setDataSource(PESDK.getAppContext(), dataUri(uri, resourceId))
    }

    /**
     * A [MediaExtractor] set to this source, to read its tracks.
     */
    fun createMediaExtractor() = MediaExtractor().apply {
        setDataSource(PESDK.getAppContext(), dataUri(uri, resourceId), null)
    }

    data class Metadata(val artist: String?, val bitrate: Int, val title: String)
}
