/*
 * Runs yt-dlp on one background thread, first to fetch a video's metadata and then to download it
 * as an MP4, exposing the results as Compose state. Every operation gets a fresh random id from
 * beginOperation. Worker-thread updates are posted to the main thread through updateForOperation
 * and are dropped once a newer operation has started. Cancellation sets a volatile flag and
 * cancels both the engine future and the worker future, and the error paths read that flag to
 * report CANCELLED rather than FAILED. downloadVideo needs the metadata that a successful
 * loadMetadata stores in state.video.
 */
package ch.ytdl.app.download

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import ch.ytdl.app.YouTubeLink
import dev.ffmpegkit_maintained.ytdlp.DownloadProgressCallback
import dev.ffmpegkit_maintained.ytdlp.YtDlp
import dev.ffmpegkit_maintained.ytdlp.YtDlpRequest
import dev.ffmpegkit_maintained.ytdlp.YtDlpResponse
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class DownloadViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Worker-thread writes reach this only through mainHandler posts, while the public methods
     * assign it directly on their caller's thread.
     */
    private val mutableState = mutableStateOf(DownloadUiState())
    val state: State<DownloadUiState> = mutableState

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs operations one after another, so a newly submitted task waits until any
     * previous task has returned.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Volatile because cancel and onCleared set it while the worker thread reads it in its error
     * handling.
     */
    @Volatile private var cancellationRequested = false
    /**
     * Compared inside main-thread posts to tell whether a result still belongs to the current
     * operation.
     */
    private var activeOperationId: String? = null
    @Volatile private var workerFuture: Future<*>? = null
    /**
     * Holds the running yt-dlp future only while execute is blocked on it, so cancel can reach the
     * engine directly.
     */
    @Volatile private var engineFuture: Future<YtDlpResponse>? = null

    fun setUrl(url: String) {
        // Ignored while busy. Otherwise the whole state is replaced, discarding metadata, saved
        // path and error, so a new URL needs loadMetadata again.
        if (mutableState.value.phase.isBusy()) return
        mutableState.value = DownloadUiState(url = url)
    }

    fun loadMetadata() {
        // The trimmed URL is what gets stored, including in the invalid-link failure state.
        val inputUrl = mutableState.value.url.trim()
        if (mutableState.value.phase.isBusy()) return
        if (!YouTubeLink.isValid(inputUrl)) {
            mutableState.value = DownloadUiState(
                url = inputUrl,
                phase = DownloadPhase.FAILED,
                errorMessage = "Gib zuerst einen gültigen YouTube-Video-Link ein.",
            )
            return
        }

        // Null means the link cannot be reduced to one video. Mix links are reduced to their
        // starting video, while other playlists are rejected here.
        val operationUrl = YouTubeLink.singleVideoUrl(inputUrl)
        if (operationUrl == null) {
            mutableState.value = DownloadUiState(
                url = inputUrl,
                phase = DownloadPhase.FAILED,
                errorMessage = "YTDL unterstützt momentan einzelne Videos. YouTube-Mix-Links werden auf ihr Startvideo reduziert; andere Playlists benötigen die Titelauswahl aus Version 0.4.",
            )
            return
        }

        // Stores the normalized URL in state, which is the URL downloadVideo later reuses.
        val operationId = beginOperation(operationUrl, DownloadPhase.LOADING_METADATA)
        workerFuture = worker.submit {
            try {
                YtdlpRuntime.ensureInitialized(getApplication())
                // These options make yt-dlp print one JSON document and skip the download, so
                // stdout is the metadata that VideoMetadata parses.
                val request = YtDlpRequest(operationUrl)
                    .addOption("--no-playlist")
                    .addOption("--no-warnings")
                    .addOption("--quiet")
                    .addOption("--dump-single-json")
                    .addOption("--skip-download")

                val result = execute(request, null)
                if (!result.isSuccess) {
                    throw DownloadOperationException(
                        YtDlpFailureMessage.from(
                            errorOutput = result.errorOutput,
                            output = result.output,
                            exitCode = result.exitCode,
                            duringDownload = false,
                        ),
                    )
                }

                // Moving back to IDLE ends the busy phase, so downloadVideo can be started with
                // this metadata.
                val metadata = VideoMetadata.parse(result.output)
                updateForOperation(operationId) {
                    it.copy(
                        phase = DownloadPhase.IDLE,
                        video = metadata,
                        errorMessage = null,
                    )
                }
            } catch (error: Exception) {
                // A DownloadOperationException carries an already prepared message. Any other
                // exception is turned into text by YtDlpFailureMessage, and finishWithError still
                // reports CANCELLED if a cancel was requested.
                finishWithError(
                    operationId,
                    (error as? DownloadOperationException)?.userMessage
                        ?: YtDlpFailureMessage.fromThrowable(error, duringDownload = false),
                )
            }
        }
    }

    fun downloadVideo() {
        val current = mutableState.value
        // Without loaded metadata nothing happens.
        val video = current.video ?: return
        if (current.phase.isBusy()) return
        // current.url is the normalized URL from loadMetadata, because setUrl clears video
        // whenever it changes the URL.
        val operationId = beginOperation(current.url, DownloadPhase.DOWNLOADING)
        workerFuture = worker.submit {
            // A random directory under the cache keeps this run's partial files apart from earlier
            // runs, and the finally block removes it.
            val temporaryDirectory = File(getApplication<Application>().cacheDir, UUID.randomUUID().toString())
            try {
                YtdlpRuntime.ensureInitialized(getApplication())
                // A directory that cannot be created raises an exception with no userMessage, so
                // the text comes from fromThrowable.
                if (!temporaryDirectory.mkdirs()) throw DownloadOperationException()
                // yt-dlp fills %(ext)s. The MP4 format selection is what lets the code below
                // expect exactly video.mp4.
                val request = YtDlpRequest(current.url)
                    .setOutputTemplate(File(temporaryDirectory, "video.%(ext)s").absolutePath)
                    .addOption("--no-playlist")
                    .addOption("--no-warnings")
                    .addOption("--format", VideoFormat.MP4_PROGRESSIVE)
                    .addOption("--no-overwrites")

                // Progress arrives from yt-dlp as floats, and negative values mean unknown and
                // become null. For example, 42.7 becomes 42 and 150 is clamped to 100. Each call
                // posts its own update to the main thread.
                val result = execute(request) { progressPercent, etaSeconds, _ ->
                    updateForOperation(operationId) {
                        it.copy(
                            progressPercent = if (progressPercent >= 0f) {
                                progressPercent.toInt().coerceIn(0, 100)
                            } else null,
                            etaSeconds = etaSeconds.takeIf { value -> value >= 0 },
                        )
                    }
                }
                if (!result.isSuccess) {
                    throw DownloadOperationException(
                        YtDlpFailureMessage.from(
                            errorOutput = result.errorOutput,
                            output = result.output,
                            exitCode = result.exitCode,
                            duringDownload = true,
                        ),
                    )
                }

                // If yt-dlp wrote any other extension, this file does not exist, and whatever
                // publish then throws is handled by the catch below.
                val downloaded = File(temporaryDirectory, "video.mp4")
                val savedPath = VideoFilePublisher.publish(getApplication(), downloaded, video)
                updateForOperation(operationId) {
                    // Forces 100 percent, since the last progress callback may have reported less.
                    it.copy(
                        phase = DownloadPhase.COMPLETE,
                        progressPercent = 100,
                        etaSeconds = null,
                        savedPath = savedPath,
                    )
                }
            } catch (error: Exception) {
                // Checked first so that an interrupt or cancelled future caused by cancel is shown
                // as a cancellation, not as a failure.
                if (cancellationRequested || error is InterruptedException) {
                    updateForOperation(operationId) { it.copy(phase = DownloadPhase.CANCELLED, errorMessage = "Vorgang abgebrochen.") }
                } else if (error is SecurityException) {
                    // A SecurityException gets a dedicated message asking the user to grant
                    // storage access and retry.
                    finishWithError(operationId, "Speicherzugriff fehlt. Erlaube den Zugriff und starte den Download erneut.")
                } else {
                    finishWithError(
                        operationId,
                        (error as? DownloadOperationException)?.userMessage
                            ?: YtDlpFailureMessage.fromThrowable(error, duringDownload = true),
                    )
                }
            } finally {
                // Runs on success, failure and cancellation alike, so no temporary download is
                // left in the cache.
                temporaryDirectory.deleteRecursively()
                engineFuture = null
            }
        }
    }

    /**
     * Even with no operation running this still moves the phase to CANCELLED, applied through a
     * post tagged with the current operation id.
     */
    fun cancel() {
        cancellationRequested = true
        // Cancelling the engine future stops yt-dlp. Cancelling the worker future interrupts the
        // thread blocked in future.get.
        engineFuture?.cancel(true)
        workerFuture?.cancel(true)
        updateForOperation {
            it.copy(phase = DownloadPhase.CANCELLED, errorMessage = "Vorgang abgebrochen.")
        }
    }

    /**
     * Writes FAILED directly without touching activeOperationId, and keeps the URL and metadata so
     * the user can retry.
     */
    fun showStoragePermissionDenied() {
        mutableState.value = mutableState.value.copy(
            phase = DownloadPhase.FAILED,
            errorMessage = "Ohne Speicherberechtigung kann YTDL auf Android 8 und 9 nicht in den öffentlichen Downloadordner speichern.",
        )
    }

    /**
     * Resets the cancel flag and issues a new id, so any update still queued from the previous
     * operation no longer matches and is dropped.
     */
    private fun beginOperation(url: String, phase: DownloadPhase): String {
        cancellationRequested = false
        activeOperationId = UUID.randomUUID().toString()
        mutableState.value = mutableState.value.copy(
            url = url,
            phase = phase,
            progressPercent = null,
            etaSeconds = null,
            savedPath = null,
            errorMessage = null,
        )
        // Returns the id that the worker task captures and passes to every update it makes.
        return activeOperationId!!
    }

    private fun finishWithError(operationId: String, message: String) {
        // A cancel that arrives while a failure is being reported wins, so the user sees the
        // cancellation.
        if (cancellationRequested) {
            updateForOperation(operationId) { it.copy(phase = DownloadPhase.CANCELLED, errorMessage = "Vorgang abgebrochen.") }
        } else {
            updateForOperation(operationId) { it.copy(phase = DownloadPhase.FAILED, errorMessage = message) }
        }
    }

    // Applies the change on the main thread, unless an operation newer than operationId has started.
    private fun updateForOperation(
        operationId: String? = activeOperationId,
        transform: (DownloadUiState) -> DownloadUiState,
    ) {
        // The id check and the transform run when the post executes, so each transform sees the
        // latest state and consecutive progress updates build on each other.
        mainHandler.post {
            if (operationId == activeOperationId) {
                mutableState.value = transform(mutableState.value)
            }
        }
    }

    /**
     * Only these two phases block new actions, so COMPLETE, FAILED and CANCELLED all allow a new
     * URL or download.
     */
    private fun DownloadPhase.isBusy(): Boolean =
        this == DownloadPhase.LOADING_METADATA || this == DownloadPhase.DOWNLOADING

    private fun execute(
        request: YtDlpRequest,
        callback: DownloadProgressCallback?,
    ): YtDlpResponse {
        // Blocks the worker thread until yt-dlp finishes. Publishing the future first lets cancel
        // and onCleared stop it meanwhile.
        val future = YtDlp.executeAsync(request, callback)
        engineFuture = future
        return try {
            future.get()
        } catch (error: ExecutionException) {
            // Rethrows the underlying cause so callers' checks for SecurityException or
            // InterruptedException see the real type. A cancelled engine instead makes get throw
            // CancellationException, which is not wrapped here.
            throw error.cause ?: error
        } finally {
            engineFuture = null
        }
    }

    /**
     * Stops the engine and interrupts the worker, with the flag set so any late error is classed
     * as a cancellation.
     */
    override fun onCleared() {
        cancellationRequested = true
        engineFuture?.cancel(true)
        worker.shutdownNow()
        super.onCleared()
    }

    /**
     * A null userMessage tells the catch blocks to build the text from the exception instead.
     */
    private class DownloadOperationException(val userMessage: String? = null) : Exception()
}
