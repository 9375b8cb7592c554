package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever
import android.net.Uri
import ly.img.android.PESDK
import ly.img.android.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaSourceMetadataTest {
    @Before
    fun initSDK() = PESDK.initSDK(RuntimeEnvironment.getApplication())

    private fun register(uri: String, vararg metadata: Pair<Int, String>) = Uri.parse(uri).also {
        val dataSource = DataSource.toDataSource(RuntimeEnvironment.getApplication(), it)
        for ((key, value) in metadata) ShadowMediaMetadataRetriever.addMetadata(dataSource, key, value)
    }

    @Test
    fun audioSourceGivesArtistAndTitleFallingBackToPathThenResourceName() {
        val song = register(
            "content://media/audio/1",
            MediaMetadataRetriever.METADATA_KEY_ARTIST to "Artist",
            MediaMetadataRetriever.METADATA_KEY_TITLE to "Song",
        )
        assertEquals(AudioSource.Metadata("Artist", null, "Song"), AudioSource(song).metadata)
        val untitled = register("file:///sdcard/music/untitled.mp3")
        assertEquals(AudioSource.Metadata(null, null, "/sdcard/music/untitled.mp3"), AudioSource(untitled).metadata)
        assertEquals("imgly_broken_or_missing_file", AudioSource(R.drawable.imgly_broken_or_missing_file).metadata.title)
    }

    @Test
    fun videoSourceGivesBitrateAsNumberOrMinusOne() {
        val clip = register(
            "content://media/video/1",
            MediaMetadataRetriever.METADATA_KEY_BITRATE to "800000",
            MediaMetadataRetriever.METADATA_KEY_TITLE to "Clip",
        )
        assertEquals(VideoSource.Metadata(null, 800000, "Clip"), VideoSource(clip).metadata)
        val broken = register("content://media/video/2", MediaMetadataRetriever.METADATA_KEY_BITRATE to "abc")
        assertEquals(-1, VideoSource(broken).metadata.bitrate)
    }

    @Test
    fun sourcesOfTypeNoneGiveNoSource() {
        assertEquals(AudioSource.Metadata(null, null, "[NO-SOURCE]"), AudioSource(0).metadata)
        assertEquals(VideoSource.Metadata(null, -1, "[NO-SOURCE]"), VideoSource(0).metadata)
    }
}
