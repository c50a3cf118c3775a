/*
 * On invoke, casts the held receiver to DownloadViewModel and cancels it.
 */
package ch.ytdl.app.ui

import ch.ytdl.app.download.DownloadViewModel

internal class DownloadsScreenCancel(private val receiver: Any): Function0<Unit> {
  override fun invoke() {
    (receiver as DownloadViewModel).cancel()
  }
}
