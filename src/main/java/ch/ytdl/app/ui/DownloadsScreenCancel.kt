/*
 * On invoke, cancels the held DownloadViewModel.
 */
package ch.ytdl.app.ui

import ch.ytdl.app.download.DownloadViewModel

internal class DownloadsScreenCancel(private val receiver: DownloadViewModel): () -> Unit {
  override fun invoke() {
    receiver.cancel()
  }
}
