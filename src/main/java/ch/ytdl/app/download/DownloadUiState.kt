/*
 * Immutable snapshot of the download screen. Each change copies it, and the phase decides which
 * fields are meaningful.
 */
package ch.ytdl.app.download

data class DownloadUiState(
    val url: String = "",
    val phase: DownloadPhase = DownloadPhase.IDLE,
    val video: VideoMetadata? = null,
    val progressPercent: Int? = null,
    val etaSeconds: Long? = null,
    val savedPath: String? = null,
    val errorMessage: String? = null,
)
