/*
 * Holds one fixed yt-dlp format selector string.
 */
package ch.ytdl.app.download

internal object VideoFormat {
    // yt-dlp format selector for the best single MP4 file.
    const val MP4_PROGRESSIVE = "best[ext=mp4]"
}
