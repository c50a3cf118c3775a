/*
 * The lifecycle phases a download screen moves through, from idle to a finished outcome.
 */
package ch.ytdl.app.download

enum class DownloadPhase {
    IDLE,
    LOADING_METADATA,
    DOWNLOADING,
    COMPLETE,
    FAILED,
    CANCELLED,
}
