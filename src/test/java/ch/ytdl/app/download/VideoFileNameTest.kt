/*
 * Checks VideoFileName.create, which builds "<title>-<id>.mp4" from a cleaned title and id.
 */
package ch.ytdl.app.download

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoFileNameTest {
    @Test
    fun replacesUnsafeCharactersAndCollapsesWhitespace() {
        assertEquals("AC_DC_ Live _Best_ a_b-abc_12-x.mp4", VideoFileName.create("AC/DC: Live   \"Best\" a\u0007b", "abc_12-x"))
    }

    @Test
    fun trimsDotsAndSpacesAndCutsAt100Characters() {
        assertEquals("Clip-id.mp4", VideoFileName.create(" .. Clip . ", "id"))
        // 99 a's plus ". Rest" cut to 100 characters ends in ".", which is trimmed, leaving 99
        // a's.
        assertEquals("a".repeat(99) + "-id.mp4", VideoFileName.create("a".repeat(99) + ". Rest", "id"))
    }

    @Test
    fun fallsBackForABlankTitleAndAnUnsafeId() {
        // A blank title becomes "Video"; an id with '/' and '.' becomes "video".
        assertEquals("Video-video.mp4", VideoFileName.create(" ... ", "../etc"))
    }
}
