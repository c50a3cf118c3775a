/*
 * Parses a JSON object into an id, a title and an optional duration, and rejects a blank id or
 * title.
 */
package ch.ytdl.app.download

import org.json.JSONObject

data class VideoMetadata(
    val id: String,
    val title: String,
    val durationSeconds: Long?,
) {
    companion object {
        fun parse(json: String): VideoMetadata {
            val root = JSONObject(json)
            val id = root.optString("id").trim()
            val title = root.optString("title").trim()
            require(id.isNotEmpty() && title.isNotEmpty()) { "Video-Metadaten sind unvollständig." }
            // A missing or negative duration becomes null, and a fractional value is truncated, so
            // 12.9 becomes 12.
            val duration = root.optDouble("duration", -1.0).takeIf { it >= 0.0 }?.toLong()
            return VideoMetadata(id, title, duration)
        }
    }
}
