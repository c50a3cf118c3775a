/*
 * Checks how YtDlpFailureMessage turns engine output and thrown errors into the German texts the
 * screens show.
 */
package ch.ytdl.app.download

import org.junit.Assert.assertEquals
import org.junit.Test

class YtDlpFailureMessageTest {
    /**
     * Exit code 1, and the check phase rather than the download.
     */
    private fun checkFailure(errorOutput: String?, output: String? = "") =
        YtDlpFailureMessage.from(errorOutput, output, 1, duringDownload = false)

    @Test
    fun namesTheCommonCausesOfTheLastErrorLine() {
        val unavailable = "Dieses Video ist nicht verfügbar, privat oder wurde entfernt."
        assertEquals(unavailable, checkFailure("ERROR: [youtube] x: Video unavailable"))
        // This line holds both "private video" and "sign in"; the unavailable rule is tested
        // first, so it wins.
        assertEquals(unavailable, checkFailure("ERROR: [youtube] x: Private video. Sign in if you've been granted access"))
        assertEquals(
            "Dieses Video verlangt eine Anmeldung oder Altersbestätigung und kann nicht geladen werden.",
            checkFailure("ERROR: [youtube] x: Sign in to confirm your age"),
        )
        assertEquals(
            "YouTube ist nicht erreichbar. Prüfe die Internetverbindung und versuche es erneut.",
            checkFailure("ERROR: [youtube] x: Unable to download webpage: <urlopen error timed out>"),
        )
        // Only the last ERROR line counts: the earlier one says unavailable, the last one names
        // the format.
        assertEquals(
            "Für dieses Video ist kein passendes MP4-Format verfügbar.",
            checkFailure("ERROR: [youtube] x: Video unavailable\nERROR: [youtube] x: Requested format is not available"),
        )
    }

    @Test
    fun readsTheOutputWhenTheErrorOutputHasNoErrorLine() {
        // The error output has no ERROR: line, so the normal output is read instead.
        assertEquals(
            "Dieses Video ist nicht verfügbar, privat oder wurde entfernt.",
            checkFailure("WARNING: langsam", "ERROR: [youtube] x: This video has been removed"),
        )
    }

    @Test
    fun fallsBackToAGeneralMessageWithTheExitCode() {
        // With nothing to read, the general check message carries the exit code.
        assertEquals("Das Video konnte nicht geprüft werden (Fehlercode 1).", checkFailure(null, null))
        assertEquals(
            "Der Download ist fehlgeschlagen (Fehlercode 2).",
            YtDlpFailureMessage.from("ERROR: etwas anderes", "", 2, duringDownload = true),
        )
    }

    @Test
    fun showsTheAppsOwnMessagesAndAGeneralOneForOtherErrors() {
        // VideoMetadata throws this itself, so its message is shown unchanged.
        val incomplete = runCatching { VideoMetadata.parse("""{"id": "x"}""") }.exceptionOrNull()!!
        assertEquals("Video-Metadaten sind unvollständig.", YtDlpFailureMessage.fromThrowable(incomplete, duringDownload = false))
        // This error's top stack frame lies outside the listed classes, so the general text is
        // used.
        val notJson = runCatching { VideoMetadata.parse("kein JSON") }.exceptionOrNull()!!
        assertEquals(
            "Das Video konnte nicht geprüft werden. Versuche es erneut.",
            YtDlpFailureMessage.fromThrowable(notJson, duringDownload = false),
        )
        assertEquals(
            "Der Download ist fehlgeschlagen. Versuche es erneut.",
            YtDlpFailureMessage.fromThrowable(IllegalStateException("Unexpected embedded yt-dlp version."), duringDownload = true),
        )
    }
}
