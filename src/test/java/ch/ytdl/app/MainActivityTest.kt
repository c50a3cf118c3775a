/*
 * Drives MainActivity under Robolectric from shares, a clipboard paste, cancels, settings and
 * downloads, with the yt-dlp engine serving videos from a temporary folder. Each test writes a
 * video's info JSON and MP4 bytes there, or a named pipe in place of the info file, then starts
 * the activity with an intent and waits on Compose semantics for the German texts the screens
 * show. The engine reads the ytdlp.library property on every run, so the @Before step must set it
 * before any activity starts a check.
 */
package ch.ytdl.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ch.ytdl.app.download.YtdlpRuntime
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val library = TemporaryFolder()

    /**
     * Every test's video id; the engine takes it from the URL's v parameter or last path segment
     * and looks for <id>.info.json and <id>.mp4.
     */
    private val id = "abcdefghijk"

    @Before
    fun pointEngineAtLibrary() {
        // TemporaryFolder gives each test a new root, so the JVM-wide property is set again before
        // every test.
        System.setProperty("ytdlp.library", library.root.path)
    }

    /**
     * A duration of 125 seconds shows as "Dauer: 2:05" (2 × 60 + 5). The seeded Random gives the
     * same 300,000 bytes on each call.
     */
    private fun video(title: String, bytes: ByteArray = Random(1).nextBytes(300_000)) {
        library.newFile("$id.info.json").writeText("""{"id": "$id", "title": "$title", "duration": 125}""")
        library.newFile("$id.mp4").writeBytes(bytes)
    }

    /**
     * setup() takes the activity through create, start and resume, so the intent is handled before
     * the test goes on.
     */
    private fun start(intent: Intent): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun share(text: String) =
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    /**
     * Checks finish on engine threads, so this polls the semantics tree for a substring and fails
     * after 10 seconds if it never appears.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun sharedTextPutsItsLinkInTheFieldAndChecksIt() {
        video("Clip")
        // The trailing period must not end up in the field, as the next assertions show.
        share("schau mal https://youtu.be/$id.")
        waitForText("Dauer: 2:05")
        compose.onNodeWithText("Clip").assertExists()
        compose.onNodeWithText("https://youtu.be/$id").assertExists()
    }

    @Test
    fun unknownVideoEndsInTheUnavailableMessage() {
        // No files are written, so the engine ends with exit code 1 and a "Video unavailable"
        // ERROR line, which becomes the German unavailable message.
        share("https://www.youtube.com/shorts/$id")
        waitForText("Dieses Video ist nicht verfügbar")
    }

    @Test
    fun pasteTakesTheClipboardTextUnchanged() {
        // ACTION_MAIN carries no link, so the field starts empty.
        val activity = start(Intent(Intent.ACTION_MAIN))
        val clip = "  Link: https://youtu.be/$id !"
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", clip))
        compose.onNodeWithText("Link einfügen").performClick()
        // Spaces, the "Link:" label and the "!" all stay: pasting takes the text as is and
        // extracts nothing.
        compose.onNodeWithText(clip).assertExists()
    }

    @Test
    fun cancelDuringTheCheckEndsInCancelled() {
        // A named pipe as the info file holds the engine in its read until the test lets it go.
        val info = File(library.root, "$id.info.json")
        // Opening a FIFO for reading blocks until a writer opens it; mkfifo needs a Unix-like
        // host.
        ProcessBuilder("mkfifo", info.path).start().waitFor()
        share("https://www.youtube.com/watch?v=$id")
        compose.onNodeWithText("Abbrechen").performScrollTo().performClick()
        compose.onNodeWithText("Vorgang abgebrochen.").assertExists()
        // Opening the pipe for writing and closing it at once lets the blocked reader see end of
        // file, so the engine thread can end.
        RandomAccessFile(info, "rw").close()
    }

    @Test
    fun aCancelledCheckThatEndsLateLeavesTheNextCheckAlone() {
        // A second id, so the late first check and the next one read different info files.
        val next = "bcdefghijkl"
        val info = File(library.root, "$next.info.json")
        ProcessBuilder("mkfifo", info.path).start().waitFor()
        // Holding the engine runtime's lock keeps the first check's worker busy past the cancel.
        synchronized(YtdlpRuntime) {
            share("https://youtu.be/$id")
            compose.onNodeWithText("Abbrechen").performScrollTo().performClick()
            // hasSetTextAction finds the link field; the replacement overwrites the first link.
            compose.onNode(hasSetTextAction()).performTextReplacement("https://youtu.be/$next")
            compose.onNodeWithText("Video prüfen").performClick()
        }
        // The pipe opens once the next check reads it, that is, once the first worker has ended.
        FileOutputStream(info).use { pipe ->
            compose.waitForIdle()
            // Once the first worker has ended and the UI is idle, the loading text still showing
            // proves its late result did not overwrite the next check.
            compose.onNodeWithText("Videoinformationen werden geladen …").assertExists()
            // Closing the stream when use ends gives the reader end of file, so the JSON is read
            // whole.
            pipe.write("""{"id": "$next", "title": "Clip", "duration": 125}""".toByteArray())
        }
        waitForText("Dauer: 2:05")
    }

    @Test
    fun licenceNoticesOpenFromSettingsAndClose() {
        val activity = start(Intent(Intent.ACTION_MAIN))
        // The dialog must show the asset's full text as one node.
        val notices = activity.assets.open("THIRD-PARTY-NOTICES.txt").bufferedReader().use { it.readText() }
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Lizenzhinweise").performScrollTo().performClick()
        compose.onNodeWithText(notices).assertExists()
        compose.onNodeWithText("Schließen").performClick()
        compose.onNodeWithText(notices).assertDoesNotExist()
    }

    @Test
    @Config(sdk = [28])
    fun downloadSavesTheVideoBytesUnderAFreeNameAndShowsItOnTheDownloadsTab() {
        // At API 28 saving to the public Downloads folder goes through WRITE_EXTERNAL_STORAGE,
        // which the test grants before sharing.
        val bytes = Random(2).nextBytes(300_000)
        // ':' and '/' become '_', so "Clip: a/b" is saved as "Clip_ a_b-<id>.mp4".
        video("Clip: a/b", bytes)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        share("https://youtu.be/$id")
        waitForText("Dauer")
        compose.onNodeWithText("MP4 herunterladen").performScrollTo().performClick()
        waitForText("Fertig gespeichert: Download/YTDL/Video/Clip_ a_b-$id.mp4")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "YTDL/Video")
        assertArrayEquals(bytes, File(folder, "Clip_ a_b-$id.mp4").readBytes())

        compose.onNodeWithText("Erneut herunterladen").performScrollTo().performClick()
        // The first file already exists, so the second download gets " (2)" before the extension
        // instead of overwriting it.
        waitForText("Fertig gespeichert: Download/YTDL/Video/Clip_ a_b-$id (2).mp4")
        assertArrayEquals(bytes, File(folder, "Clip_ a_b-$id (2).mp4").readBytes())
        compose.onNodeWithText("Downloads").performClick()
        compose.onNodeWithText("Download abgeschlossen").assertExists()
    }

    @Test
    @Config(sdk = [28])
    fun refusedStoragePermissionShowsWhyNothingIsSaved() {
        video("Clip")
        val activity = share("https://youtu.be/$id")
        waitForText("Dauer")
        compose.onNodeWithText("MP4 herunterladen").performScrollTo().performClick()
        // Without a grant the download click asks for the permission; the shadow keeps that
        // request's code and permissions so the test can answer it as denied.
        val request = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        // Substring match, as the message goes on after this phrase.
        compose.onNodeWithText("Ohne Speicherberechtigung", substring = true).assertExists()
    }
}
