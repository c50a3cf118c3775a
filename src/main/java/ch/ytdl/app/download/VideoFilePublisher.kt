/*
 * Copies a finished MP4 from app storage into the shared Downloads/YTDL/Video folder and returns a
 * readable path to the copy. publish checks the source and builds a preferred name. On API 29 and
 * newer it takes the MediaStore route; on older versions it writes the file directly. Both routes
 * pick a free name through uniqueName and copy the bytes. If the copy fails, they delete the
 * partial destination and rethrow.
 */
package ch.ytdl.app.download

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

internal object VideoFilePublisher {
    /**
     * The trailing slash matters because this string is both the RELATIVE_PATH that is stored and
     * queried and the prefix of the returned path, giving for example
     * Download/YTDL/Video/clip.mp4.
     */
    private val relativeFolder = "${Environment.DIRECTORY_DOWNLOADS}/YTDL/Video/"

    fun publish(context: Context, source: File, metadata: VideoMetadata): String {
        // A missing or empty file fails with IllegalArgumentException before anything is created
        // in shared storage.
        require(source.isFile && source.length() > 0L) { "Die MP4-Datei wurde nicht erstellt." }
        val preferredName = VideoFileName.create(metadata.title, metadata.id)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishToMediaStore(context, source, preferredName)
        } else {
            publishToLegacyDownloads(context, source, preferredName)
        }
    }

    private fun publishToMediaStore(context: Context, source: File, preferredName: String): String {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // A name counts as free when the query for this folder and display name finds no row; a
        // null cursor also counts as free.
        val fileName = uniqueName(preferredName) { candidate ->
            resolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
                arrayOf(relativeFolder, candidate),
                null,
            )?.use { cursor -> cursor.moveToFirst() } ?: false
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, VIDEO_MIME_TYPE)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativeFolder)
            // While IS_PENDING is 1 the entry stays hidden from other apps; the update below sets
            // it to 0 only after the copy succeeds.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val destination = resolver.insert(collection, values)
            ?: throw IOException("Der Speicherort konnte nicht angelegt werden.")

        try {
            copyToUri(source, resolver.openOutputStream(destination, "w"), destination)
            val ready = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(destination, ready, null, null)
            return "$relativeFolder$fileName"
        } catch (error: Exception) {
            // Removes the pending row so a failed copy leaves no empty entry behind.
            resolver.delete(destination, null, null)
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun publishToLegacyDownloads(context: Context, source: File, preferredName: String): String {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // Below API 29, writing to the public Downloads directory needs the runtime storage
        // permission, so the call stops here before any folder is made.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Zum Speichern in den Downloadordner ist Speicherzugriff erforderlich.")
        }

        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "YTDL/Video",
        )
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Der Downloadordner konnte nicht angelegt werden.")
        }

        val fileName = uniqueName(preferredName) { File(directory, it).exists() }
        val destination = File(directory, fileName)
        try {
            source.inputStream().use { input ->
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            }
            // Registers the new file with the media scanner; the null callback means the scan is
            // not awaited.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(destination.absolutePath),
                arrayOf(VIDEO_MIME_TYPE),
                null,
            )
            return "Download/YTDL/Video/$fileName"
        } catch (error: Exception) {
            destination.delete()
            throw error
        }
    }

    private fun copyToUri(source: File, output: OutputStream?, uri: Uri) {
        if (output == null) {
            throw IOException("Die Zieldatei konnte nicht geöffnet werden: $uri")
        }
        // use closes both streams, including the resolver stream passed in.
        source.inputStream().use { input -> output.use { input.copyTo(it) } }
    }

    /**
     * Tries names in order: clip.mp4, then clip (2).mp4, then clip (3).mp4, and so on. It loops
     * until exists returns false.
     */
    private fun uniqueName(preferredName: String, exists: (String) -> Boolean): String {
        if (!exists(preferredName)) return preferredName

        val base = preferredName.removeSuffix(".mp4")
        var number = 2
        while (true) {
            val candidate = "$base ($number).mp4"
            if (!exists(candidate)) return candidate
            number += 1
        }
    }

    private const val VIDEO_MIME_TYPE = "video/mp4"
}
