/*
 * Prepares the embedded yt-dlp engine for Python once per process. ensureInitialized copies the
 * bundled archive from assets into filesDir when the file is absent or its SHA-256 differs, then
 * verifies the hash again. It inserts the archive at the front of sys.path so that its modules are
 * found first, then checks the imported version. Synchronized plus the volatile flag make later
 * calls return at once. Any failed check throws and leaves the flag false, so the next call
 * retries.
 */
package ch.ytdl.app.download

import android.app.Application
import com.chaquo.python.Python
import dev.ffmpegkit_maintained.ytdlp.YtDlp
import java.io.File
import java.security.MessageDigest

internal object YtdlpRuntime {
    private const val ENGINE_ASSET = "yt-dlp-2026.12.12.pyz"
    private const val ENGINE_SHA256 = "2f8862310ba0b1eb3434e0ad4d7011db85c5045bc5e642c8ed2d3dcb14dd9009"
    private const val EXPECTED_ENGINE_VERSION = "2026.12.12"

    @Volatile
    private var initialized = false

    @Synchronized
    fun ensureInitialized(application: Application) {
        if (initialized) return

        YtDlp.init(application)
        val engineArchive = File(application.filesDir, ENGINE_ASSET)
        if (!engineArchive.isFile || engineArchive.sha256() != ENGINE_SHA256) {
            application.assets.open(ENGINE_ASSET).use { input ->
                engineArchive.outputStream().use { output -> input.copyTo(output) }
            }
        }
        check(engineArchive.sha256() == ENGINE_SHA256) {
            "The bundled yt-dlp archive failed its integrity check."
        }

        val python = Python.getInstance()
        val sys = python.getModule("sys")
        val path = checkNotNull(sys["path"]) { "Python path is unavailable." }
        path.callAttr("insert", 0, engineArchive.absolutePath)

        val version = checkNotNull(python.getModule("yt_dlp.version")["__version__"]) {
            "Embedded yt-dlp version is unavailable."
        }.toJava(String::class.java)
        check(version == EXPECTED_ENGINE_VERSION) { "Unexpected embedded yt-dlp version." }

        initialized = true
    }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(readBytes())
        // Masking keeps each byte in the range 0..255, so -1 prints as ff and the hex string
        // matches ENGINE_SHA256.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
