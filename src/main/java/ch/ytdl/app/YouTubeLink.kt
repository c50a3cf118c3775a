/*
 * Finds and checks YouTube links in free text. extract picks the first http(s) URL that isValid
 * accepts, and isValid allows only known hosts and the watch, playlist, shorts, live and embed
 * path shapes. singleVideoUrl combines isValid and isPlaylistOnly to turn a list-only link into a
 * watch URL. Malformed input yields false or null through runCatching.
 */
package ch.ytdl.app

import java.net.URI

object YouTubeLink {
    private val urlPattern = Regex("https?://[^\\s<>\\\"']+", RegexOption.IGNORE_CASE)
    private val videoIdPattern = Regex("[A-Za-z0-9_-]{11}")
    private val allowedHosts = setOf(
        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",
        "music.youtube.com",
        "youtu.be",
        "www.youtu.be"
    )

    fun extract(text: String): String? = urlPattern
        .findAll(text)
        .map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')') }
        .firstOrNull { isValid(it) }

    fun isValid(value: String): Boolean = runCatching {
        val url = URI(value.trim())
        val host = url.host?.lowercase() ?: return false
        val parts = url.path.orEmpty().split('/').filter { it.isNotEmpty() }
        // Keys are lowercased and values left raw. A part without '=' maps to an empty value, and
        // a repeated key keeps its last value.
        val query = url.rawQuery.orEmpty().split('&').mapNotNull { part ->
            val pieces = part.split('=', limit = 2)
            pieces.firstOrNull()?.lowercase()?.let { key -> key to pieces.getOrElse(1) { "" } }
        }.toMap()

        url.scheme.lowercase() in setOf("http", "https") && host in allowedHosts && url.userInfo == null &&
            when (host) {
                "youtu.be", "www.youtu.be" -> parts.size == 1
                else -> when {
                    parts == listOf("watch") -> query["v"].orEmpty().isNotBlank() || query["list"].orEmpty().isNotBlank()
                    parts == listOf("playlist") -> query["list"].orEmpty().isNotBlank()
                    parts.size == 2 && parts.first() in setOf("shorts", "live", "embed") -> parts.last().isNotBlank()
                    else -> false
                }
            }
    }.getOrDefault(false)

    fun isPlaylistOnly(value: String): Boolean = runCatching {
        val url = URI(value.trim())
        val host = url.host?.lowercase() ?: return false
        val query = url.rawQuery.orEmpty().split('&').mapNotNull {
            val pieces = it.split('=', limit = 2)
            pieces.firstOrNull()?.lowercase()?.let { key -> key to pieces.getOrElse(1) { "" } }
        }.toMap()
        val hasList = query["list"].orEmpty().isNotBlank()
        val hasVideo = query["v"].orEmpty().isNotBlank()
        // && binds tighter than ||, so this means a playlist path with list, or a watch path with
        // list but no v.
        host in allowedHosts &&
            (url.path == "/playlist" && hasList || url.path == "/watch" && hasList && !hasVideo)
    }.getOrDefault(false)

    fun singleVideoUrl(value: String): String? = runCatching {
        val trimmed = value.trim()
        if (!isValid(trimmed)) return null
        // Links that are not list-only come back trimmed but otherwise unchanged.
        if (!isPlaylistOnly(trimmed)) return trimmed
        val query = URI(trimmed).rawQuery.orEmpty().split('&')
        val listPart = query.firstOrNull { it.substringBefore('=').equals("list", ignoreCase = true) }
            ?: return null
        val listValue = listPart.substringAfter('=', "")
        val videoId = listValue.removePrefix("RD")
        if (!listValue.startsWith("RD") || !videoIdPattern.matches(videoId)) return null
        "https://www.youtube.com/watch?v=$videoId"
    }.getOrNull()
}
