/*
 * Stand-in for the yt-dlp Android library's progress callback, called while a download runs.
 */
package dev.ffmpegkit_maintained.ytdlp;

public interface DownloadProgressCallback {
    void onProgressUpdate(float progressPercent, long etaSeconds, String line);
}
