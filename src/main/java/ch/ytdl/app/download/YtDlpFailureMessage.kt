/*
 * Turns a failed engine run or a thrown error into the German text that the screens show. from
 * reads yt-dlp's last ERROR: line and names a common cause; fromThrowable shows the messages that
 * the app's own code writes for the user. Everything else gets a general message that says whether
 * checking or downloading failed.
 */
package ch.ytdl.app.download

internal object YtDlpFailureMessage {
    // Classes whose exceptions carry German messages meant for the user.
    private val userMessageSources = listOf(VideoMetadata::class.java.name, VideoFilePublisher::class.java.name)

    fun from(errorOutput: String?, output: String?, exitCode: Int, duringDownload: Boolean): String {
        val error = (lastErrorLine(errorOutput) ?: lastErrorLine(output))?.lowercase().orEmpty()
        return when {
            listOf("video unavailable", "private video", "removed").any { it in error } ->
                "Dieses Video ist nicht verfügbar, privat oder wurde entfernt."
            listOf("sign in", "confirm your age", "age-restricted").any { it in error } ->
                "Dieses Video verlangt eine Anmeldung oder Altersbestätigung und kann nicht geladen werden."
            "requested format is not available" in error ->
                "Für dieses Video ist kein passendes MP4-Format verfügbar."
            listOf("unable to download", "urlopen error", "timed out", "connection", "resolve", "network").any { it in error } ->
                "YouTube ist nicht erreichbar. Prüfe die Internetverbindung und versuche es erneut."
            else -> "${failure(duringDownload)} (Fehlercode $exitCode)."
        }
    }

    fun fromThrowable(error: Throwable, duringDownload: Boolean): String {
        val origin = error.stackTrace.firstOrNull()?.className.orEmpty()
        val message = error.message
        return if (message != null && userMessageSources.any { origin.startsWith(it) }) {
            message
        } else {
            "${failure(duringDownload)}. Versuche es erneut."
        }
    }

    private fun lastErrorLine(text: String?): String? =
        text?.lineSequence()?.lastOrNull { it.trimStart().startsWith("ERROR:") }

    private fun failure(duringDownload: Boolean): String =
        if (duringDownload) "Der Download ist fehlgeschlagen" else "Das Video konnte nicht geprüft werden"
}
