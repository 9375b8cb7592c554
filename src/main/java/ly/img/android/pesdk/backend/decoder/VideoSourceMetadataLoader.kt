/*
 * Builds a video source's artist, bitrate and display name from a metadata retriever. When the
 * source type is NONE, it returns fixed placeholder values instead.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * An object that knows how to load the [VideoSource.Metadata] for given [VideoSource] object.
 */
internal class VideoSourceMetadataLoader(
    private val videoSource: VideoSource,
) : () -> VideoSource.Metadata {

    override fun invoke(): VideoSource.Metadata =
        if (videoSource.sourceType == VideoSource.SOURCE_TYPE.NONE) {
            // Placeholder values: no artist, a bitrate of -1 and the fixed no-source name.
            VideoSource.Metadata(
                null,
                -1,
                "[NO-SOURCE]",
            )
        } else {
            // use closes the retriever once the reads finish. The name falls back from the title
            // to the URI path, then to the resource name.
            videoSource.createMetadataRetriever().use { metaRetriever ->
                VideoSource.Metadata(
                    metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    // Bitrate, or -1 if it is missing or not a number
                    try {
                        // A value like "12.5" makes toInt throw, so the catch yields -1. A null
                        // value also gives -1.
                        metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toInt() ?: -1
                    } catch (ignored: Exception) {
                        -1
                    },
                    metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?:
                        videoSource.uri?.path ?:
                        BitmapFactoryUtils.getResourceName(videoSource.resourceId),
                )
            }
        }
}
