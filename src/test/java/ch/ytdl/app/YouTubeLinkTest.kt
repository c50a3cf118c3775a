/*
 * Pins YouTubeLink's rules: which hosts and paths count as a video link, how a link is picked out
 * of shared text, and how playlist parameters are handled.
 */
package ch.ytdl.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class YouTubeLinkTest {
    private val id = "abcdefghijk"

    @Test
    fun acceptsWatchShortsLiveEmbedAndShortLinks() {
        // Subdomains www, m and music, plain http and extra query parameters such as t=42 all stay
        // valid.
        listOf(
            "https://www.youtube.com/watch?v=$id",
            "https://m.youtube.com/shorts/$id",
            "https://youtube.com/live/$id",
            "https://music.youtube.com/embed/$id",
            "http://youtu.be/$id",
            "https://www.youtu.be/$id?t=42",
        ).forEach { assertTrue(it, YouTubeLink.isValid(it)) }
    }

    @Test
    fun refusesOtherSitesUserInfoAndPathsWithoutAVideo() {
        // Each entry breaks one rule: a foreign host, user info before the host, no v parameter, a
        // segment after the id, or a channel path.
        listOf(
            "https://www.example.com/watch?v=$id",
            "https://user@www.youtube.com/watch?v=$id",
            "https://www.youtube.com/watch",
            "https://youtu.be/$id/more",
            "https://www.youtube.com/channel/$id",
        ).forEach { assertFalse(it, YouTubeLink.isValid(it)) }
    }

    @Test
    fun extractsTheFirstValidLinkWithoutClosingPunctuation() {
        // The closing parenthesis and period are dropped from the result.
        assertEquals("https://youtu.be/$id", YouTubeLink.extract("schau mal (https://youtu.be/$id)."))
        // The first link is on another site and invalid, so the second is returned without its
        // "!".
        assertEquals(
            "https://www.youtube.com/watch?v=$id",
            YouTubeLink.extract("https://example.com/a, dann https://www.youtube.com/watch?v=$id!"),
        )
        assertNull(YouTubeLink.extract("kein Link hier"))
    }

    @Test
    fun reducesAMixToItsStartVideoAndRefusesOtherPlaylists() {
        // A list starting with RD and followed by the id reduces to a watch link for that id; a
        // link with v is kept unchanged.
        assertEquals("https://www.youtube.com/watch?v=$id", YouTubeLink.singleVideoUrl("https://www.youtube.com/watch?list=RD$id"))
        assertEquals("https://www.youtube.com/watch?v=$id&list=PL1", YouTubeLink.singleVideoUrl("https://www.youtube.com/watch?v=$id&list=PL1"))
        // Without v, a PL list gives null, as does an RD list whose rest is shorter than the id
        // used here.
        assertNull(YouTubeLink.singleVideoUrl("https://www.youtube.com/watch?list=PL$id"))
        assertNull(YouTubeLink.singleVideoUrl("https://www.youtube.com/watch?list=RDshort"))
    }
}
