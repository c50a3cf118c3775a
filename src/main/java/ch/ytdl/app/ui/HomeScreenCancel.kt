/*
 * Callback whose invoke casts its receiver to DownloadViewModel, then calls cancel.
 */
package ch.ytdl.app.ui

import ch.ytdl.app.download.DownloadViewModel

internal class HomeScreenCancel(private val receiver: Any): Function0<Unit> {
  override fun invoke() {
    (receiver as DownloadViewModel).cancel()
  }
}
