/*
 * Hosts the Compose UI and hands it text shared from other apps. Each text ACTION_SEND intent, at
 * launch or while running, is stored in Compose state, which recomposes YtdlApp with the text
 * until onShareConsumed clears it.
 */
package ch.ytdl.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import ch.ytdl.app.download.DownloadViewModel
import ch.ytdl.app.ui.YtdlApp
import ch.ytdl.app.ui.theme.YtdlTheme

class MainActivity : ComponentActivity() {
    private lateinit var downloadViewModel: DownloadViewModel
    /**
     * Compose state, so a share arriving through onNewIntent recomposes the UI; null means nothing
     * is pending.
     */
    private var sharedText by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        acceptShare(intent)
        downloadViewModel = ViewModelProvider(this)[DownloadViewModel::class.java]

        setContent {
            YtdlTheme {
                YtdlApp(
                    viewModel = downloadViewModel,
                    sharedText = sharedText,
                    onShareConsumed = { sharedText = null }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent return this share, not the launch intent.
        setIntent(intent)
        acceptShare(intent)
    }

    private fun acceptShare(intent: Intent?) {
        if (
            intent?.action == Intent.ACTION_SEND &&
            intent.type?.startsWith("text/") == true
        ) {
            // Prefers EXTRA_TEXT, then the first clip item's text; if neither exists, any pending
            // share is cleared to null.
            sharedText =
                intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                    ?: intent.clipData?.getItemAt(0)?.text?.toString()
        }
    }
}
