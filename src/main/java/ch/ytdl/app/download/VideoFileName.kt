package ch.ytdl.app.download

object VideoFileName {
    private val unsafeCharacters = Regex("")
    private val repeatedWhitespace = Regex("")
    private val safeIdPattern = Regex("")

    fun create(title: String, id: String): String {
        val safeTitle = title
            .replace(unsafeCharacters, "_")
            .replace(repeatedWhitespace, " ")
            .trim()
            .trim(*charArrayOf())
            .take(100)
            .trimEnd(*charArrayOf())
            .ifBlank { "Video" }
        val safeId = id.takeIf { it.matches(safeIdPattern) } ?: "video"
        return "$safeTitle-$safeId" + ""
    }
}
