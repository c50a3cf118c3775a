/*
 * Callback whose invoke calls cancel on its receiver, a DownloadViewModel.
 */
package ch.ytdl.app.ui

import ch.ytdl.app.download.DownloadViewModel

internal class HomeScreenCancel(private val receiver: DownloadViewModel): () -> Unit {
  override fun invoke() {
    receiver.cancel()
  }
}
