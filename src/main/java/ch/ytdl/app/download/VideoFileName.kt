/*
 * Builds a file name of the form title-id.mp4, replacing characters that file systems reject and
 * falling back to fixed words when the title is blank or the id is irregular.
 */
package ch.ytdl.app.download

object VideoFileName {
    private val unsafeCharacters = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    private val repeatedWhitespace = Regex("\\s+")
    private val safeIdPattern = Regex("[A-Za-z0-9_-]+")

    fun create(title: String, id: String): String {
        val safeTitle = title
            .replace(unsafeCharacters, "_")
            .replace(repeatedWhitespace, " ")
            .trim()
            .trim('.', ' ')
            .take(100)
            .trimEnd('.', ' ')
            .ifBlank { "Video" }
        val safeId = id.takeIf { it.matches(safeIdPattern) } ?: "video"
        return "$safeTitle-$safeId.mp4"
    }
}
