package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.annotation.RawRes
import ly.img.android.PESDK

/**
 * An audio file, given by a content or file [Uri] or by a raw resource id.
 */
class AudioSource private constructor(val uri: Uri?, @RawRes val resourceId: Int) {
    constructor(uri: Uri) : this(uri, 0)
    constructor(@RawRes resourceId: Int) : this(null, resourceId)

    enum class SOURCE_TYPE { NONE, URI, RESOURCE }

    val sourceType = when {
        uri != null -> SOURCE_TYPE.URI
        resourceId != 0 -> SOURCE_TYPE.RESOURCE
        else -> SOURCE_TYPE.NONE
    }

    val metadata by lazy(AudioSourceMetadataLoader(this))

    fun createMetadataRetriever() = MediaMetadataRetriever().apply {
        setDataSource(PESDK.getAppContext(), dataUri(uri, resourceId))
    }

    data class Metadata(val artist: String?, val cover: Bitmap?, val title: String)
}

/**
 * The Uri of a source: its own, or the `android.resource` Uri of its resource.
 */
internal fun dataUri(uri: Uri?, resourceId: Int): Uri =
    uri ?: Uri.parse("android.resource://${PESDK.getAppContext().packageName}/$resourceId")
