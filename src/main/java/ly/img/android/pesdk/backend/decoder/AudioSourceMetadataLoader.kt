/*
 * Builds an audio source's artist, decoded embedded cover picture and display name from a metadata
 * retriever. When the source type is NONE, it returns fixed placeholder values instead.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * An object that knows how to load the [AudioSource.Metadata] for given [AudioSource] object.
 */
internal class AudioSourceMetadataLoader(
    private val audioSource: AudioSource,
) : () -> AudioSource.Metadata {

    override fun invoke(): AudioSource.Metadata =
        if (audioSource.sourceType == AudioSource.SOURCE_TYPE.NONE) {
            // With no source to read, the artist and picture stay null and the name is the fixed
            // placeholder.
            AudioSource.Metadata(
                null,
                null,
                "[NO-SOURCE]",
            )
        } else {
            // use closes the retriever after the reads, even if one throws. A missing picture
            // stays null. The name falls back from the title to the URI path, then to the resource
            // name.
            audioSource.createMetadataRetriever().use { metaRetriever ->
                AudioSource.Metadata(
                    metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    metaRetriever.embeddedPicture
                        ?.run { BitmapFactory.decodeByteArray(this, 0, size) },
                    metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?:
                        audioSource.uri?.path ?:
                        BitmapFactoryUtils.getResourceName(audioSource.resourceId),
                )
            }
        }
}
