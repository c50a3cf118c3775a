/*
 * Builds the app's Compose UI: a scaffold whose bottom bar switches between a home screen, a
 * downloads screen and a settings screen by index into Destination.entries. YtdlApp reads the
 * download state from the view model once and passes that snapshot down to the screens. The
 * screens send user actions back through view-model calls such as setUrl, loadMetadata,
 * downloadVideo and cancel. Text shared from outside becomes a URL, switches to the first tab and
 * starts a metadata lookup, and is then reported as consumed. The settings screen keeps only local
 * remembered values and loads a license asset into a dialog when asked.
 */
package ch.ytdl.app.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ch.ytdl.app.YouTubeLink
import ch.ytdl.app.download.DownloadPhase
import ch.ytdl.app.download.DownloadUiState
import ch.ytdl.app.download.DownloadViewModel
import ch.ytdl.app.download.VideoMetadata
import androidx.compose.runtime.LaunchedEffect

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YtdlApp(viewModel: DownloadViewModel, sharedText: String?, onShareConsumed: () -> Unit) {
    // Index of the selected tab in destinations, starting at the first entry. It is kept with
    // remember, so it survives recomposition but is reset if the activity is recreated.
    var selected by remember { mutableIntStateOf(0) }
    // Delegated read of the view model's state. Reading it here recomposes YtdlApp whenever the
    // view model replaces the value, and the new snapshot goes unchanged to the screens.
    val state by viewModel.state
    val destinations = Destination.entries

    // Keyed on sharedText, so the effect restarts only when that value changes. The URL is set
    // before loadMetadata is called, and onShareConsumed runs last. If the caller then clears the
    // text, the effect relaunches with null and does nothing.
    LaunchedEffect(sharedText) {
        if (sharedText != null) {
            // Uses the link from YouTubeLink.extract when it returns one, otherwise the whole
            // shared text trimmed of surrounding whitespace.
            viewModel.setUrl(YouTubeLink.extract(sharedText) ?: sharedText.trim())
            selected = 0
            viewModel.loadMetadata()
            onShareConsumed()
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("YTDL · ${destinations[selected].title}") }) },
        bottomBar = {
            NavigationBar {
                // Tabs are built from Destination.entries in order, so the index given to onClick
                // is the same index used for the top-bar title and for picking the screen body.
                destinations.forEachIndexed { index, destination ->
                    NavigationBarItem(
                        selected = selected == index,
                        onClick = { selected = index },
                        icon = {
                            when (destination) {
                                Destination.Home -> Icon(Icons.Default.Home, contentDescription = destination.title)
                                // Downloads shows a text arrow glyph instead of an Icon, so it has
                                // no contentDescription; the label below still names it.
                                Destination.Downloads -> Text("↓", style = MaterialTheme.typography.titleLarge)
                                Destination.Settings -> Icon(Icons.Default.Settings, contentDescription = destination.title)
                            }
                        },
                        label = { Text(destination.title) }
                    )
                }
            }
        }
    ) { padding ->
        when (destinations[selected]) {
            // Home and Downloads get the same state snapshot and view model, so both tabs show the
            // same phase and progress. Settings gets neither.
            Destination.Home -> HomeScreen(state, viewModel, padding)
            Destination.Downloads -> DownloadsScreen(state, viewModel, padding)
            Destination.Settings -> SettingsScreen(padding)
        }
    }
}

/**
 * Home tab with URL entry, clipboard paste, metadata check and a download card that follows
 * state.phase. The field and both action buttons are disabled while metadata loads or a download
 * runs, so setUrl and loadMetadata cannot be triggered mid-operation.
 */
@Composable
private fun HomeScreen(state: DownloadUiState, viewModel: DownloadViewModel, padding: PaddingValues) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Registered during composition. The callback either continues with downloadVideo or passes
    // the refusal to showStoragePermissionDenied, so a refused prompt never starts a download.
    val storagePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) viewModel.downloadVideo() else viewModel.showStoragePermissionDenied()
    }
    // Below Android 10 writing to shared storage needs the legacy storage permission.
    fun startDownload() {
        // True only below API level Q (29) and only while the permission is not granted. From Q on
        // the check is skipped, so the launcher is never used there.
        val legacyStoragePermissionMissing = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        // A missing permission moves the download into the launcher callback instead of starting
        // it here. When the permission is already present, the download starts at once.
        if (legacyStoragePermissionMissing) {
            storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            viewModel.downloadVideo()
        }
    }
    // padding(padding) comes before verticalScroll, so the scaffold bars stay outside the
    // scrolling area, while the inner 20 dp padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Inhalt speichern", style = MaterialTheme.typography.headlineSmall)
        Text("Lade einzelne MP4-Videos, für die du eine Downloadberechtigung hast.")

        // Every edit goes straight to setUrl. The field displays state.url, so typed text appears
        // only once the view model updates its state.
        OutlinedTextField(
            value = state.url,
            onValueChange = viewModel::setUrl,
            modifier = Modifier.fillMaxWidth(),
            label = { urlFieldLabel() },
            placeholder = { urlFieldPlaceholder() },
            enabled = state.phase != DownloadPhase.LOADING_METADATA && state.phase != DownloadPhase.DOWNLOADING,
            minLines = 2
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Reads the clipboard at click time. A clipboard without text yields null and the tap
            // does nothing. Pasted text is passed unchanged, without the link extraction used for
            // shared text.
            Button(
                onClick = { clipboard.getText()?.text?.let(viewModel::setUrl) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.phase != DownloadPhase.LOADING_METADATA && state.phase != DownloadPhase.DOWNLOADING
            ) { pasteButtonLabel() }
            // The label changes once metadata exists, so a second tap checks the same or an edited
            // URL again.
            Button(
                onClick = viewModel::loadMetadata,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.phase != DownloadPhase.LOADING_METADATA && state.phase != DownloadPhase.DOWNLOADING
            ) { Text(if (state.video == null) "Video prüfen" else "Video erneut prüfen") }
        }

        if (state.phase == DownloadPhase.LOADING_METADATA) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator()
                Text("Videoinformationen werden geladen …")
                Button(onClick = viewModel::cancel) { cancelButtonLabel() }
            }
        }

        // The download card appears only after metadata has loaded. Without a video, no start
        // button is offered.
        state.video?.let { video ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    VideoInfo(video)
                    Text(
                        "Format: MP4 · Speicherort: Download/YTDL/Video",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Every phase other than DOWNLOADING and COMPLETE, including failed or
                    // cancelled ones, shows the start button, so a retry is the same action as a
                    // first download.
                    when (state.phase) {
                        DownloadPhase.DOWNLOADING -> {
                            // A known percent draws a determinate bar; for example, 42 becomes
                            // 0.42f. When progressPercent is null, the elvis branch draws an
                            // indeterminate bar instead. The remaining-time suffix is added only
                            // when etaSeconds is non-null; for example, 125 gives " · ca. 2:05
                            // verbleibend".
                            state.progressPercent?.let { percent ->
                                LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                                val eta = state.etaSeconds?.let { " · ca. ${formatDuration(it)} verbleibend" }.orEmpty()
                                Text("Download: $percent%$eta")
                            } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Button(onClick = viewModel::cancel) { downloadingButtonLabel() }
                        }
                        DownloadPhase.COMPLETE -> {
                            Text("Fertig gespeichert: ${state.savedPath}", style = MaterialTheme.typography.bodyMedium)
                            // Downloading again after completion uses the same startDownload path,
                            // including the legacy permission check.
                            Button(onClick = ::startDownload, modifier = Modifier.fillMaxWidth()) { completeButtonLabel() }
                        }
                        else -> Button(onClick = ::startDownload, modifier = Modifier.fillMaxWidth()) { startButtonLabel() }
                    }
                }
            }
        }

        // Shown whenever errorMessage is set, whatever the phase, and placed below any video card.
        state.errorMessage?.let { message ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Text(message, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }

        Text(
            "Einzelne Videos: direkt verfügbares MP4-Format. Qualitätsauswahl folgt in Version 0.3, Playlist-Titelauswahl in Version 0.4.",
            style = MaterialTheme.typography.bodySmall
        )

        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
            defaultCardContent()
        }
    }
}

@Composable
private fun VideoInfo(video: VideoMetadata) {
    Text(video.title, style = MaterialTheme.typography.titleMedium)
    // The duration line is left out when durationSeconds is null.
    video.durationSeconds?.let { Text("Dauer: ${formatDuration(it)}") }
}

/**
 * Formats m:ss below one hour and h:mm:ss from 3600 seconds on. Minutes in the short form and
 * hours in the long form are not padded. Examples: 59 gives 0:59, 125 gives 2:05, and 3725 gives
 * 1:02:05.
 */
private fun formatDuration(seconds: Long): String {
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return if (minutes >= 60) {
        val hours = minutes / 60
        "${hours}:${(minutes % 60).toString().padStart(2, '0')}:${remainingSeconds.toString().padStart(2, '0')}"
    } else {
        "${minutes}:${remainingSeconds.toString().padStart(2, '0')}"
    }
}

/**
 * Shows only the single current download from the shared state, not a history. FAILED and
 * CANCELLED show errorMessage, or an empty line if it is null, and any other phase shows the
 * empty-list text.
 */
@Composable
private fun DownloadsScreen(state: DownloadUiState, viewModel: DownloadViewModel, padding: PaddingValues) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Downloads", style = MaterialTheme.typography.headlineSmall)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (state.phase) {
                    DownloadPhase.DOWNLOADING -> {
                        Text("MP4-Download läuft", style = MaterialTheme.typography.titleMedium)
                        // Same null handling as the home card: a percent line when known,
                        // otherwise a placeholder text.
                        state.progressPercent?.let { Text("Fortschritt: $it%") } ?: Text("Fortschritt wird ermittelt …")
                        Button(onClick = viewModel::cancel) { downloadsButtonLabel() }
                    }
                    DownloadPhase.COMPLETE -> {
                        Text("Download abgeschlossen", style = MaterialTheme.typography.titleMedium)
                        Text(state.savedPath.orEmpty())
                    }
                    DownloadPhase.FAILED, DownloadPhase.CANCELLED -> Text(state.errorMessage.orEmpty())
                    else -> {
                        Text("Noch keine Downloads", style = MaterialTheme.typography.titleMedium)
                        Text("Die persistente Downloadwarteschlange folgt in Version 0.5.")
                    }
                }
            }
        }
    }
}

/**
 * Every toggle is a remembered local value with a fixed default, and nothing is read from or
 * written to storage. Switching tabs removes this screen from composition, so all values return to
 * their defaults.
 */
@Composable
private fun SettingsScreen(padding: PaddingValues) {
    val context = LocalContext.current
    // A non-null licenseText also decides whether the dialog is shown. Both dismiss paths set it
    // back to null, which closes the dialog.
    var licenseText by remember { mutableStateOf<String?>(null) }
    var rememberQuality by remember { mutableStateOf(true) }
    var playlistFolder by remember { mutableStateOf(true) }
    var avoidDuplicates by remember { mutableStateOf(true) }
    var wifiOnly by remember { mutableStateOf(false) }
    var fastDownload by remember { mutableStateOf(false) }
    var notifications by remember { mutableStateOf(true) }
    var autoUpdates by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Einstellungen", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 8.dp))

        Text("Speicher", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        Text("Basisordner", style = MaterialTheme.typography.labelLarge)
        Text("Download/YTDL · Auswahl folgt in einer späteren Version", style = MaterialTheme.typography.bodyMedium)
        Text(
            "Musik: MP3 · 320 kbit/s (Vorschau)   |   Video: MP4-Qualitätsauswahl ab Version 0.3",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 8.dp)
        )

        SettingSwitch("Letzte Qualität merken", rememberQuality) { rememberQuality = it }
        SettingSwitch("Playlist-Unterordner", playlistFolder) { playlistFolder = it }
        SettingSwitch("Doppelte Downloads vermeiden", avoidDuplicates) { avoidDuplicates = it }
        SettingSwitch("Nur WLAN", wifiOnly) { wifiOnly = it }
        SettingSwitch("Schnelldownload", fastDownload) { fastDownload = it }
        SettingSwitch("Benachrichtigungen", notifications) { notifications = it }
        SettingSwitch("Automatisch nach Updates suchen", autoUpdates) { autoUpdates = it }

        Text("Design: System", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 8.dp))
        Text("Einstellungen sind eine Vorschau und werden noch nicht gespeichert.", style = MaterialTheme.typography.bodySmall)
        // Reads the whole asset at click time. runCatching turns any failure, such as a missing
        // asset, into a fallback message shown in the same dialog.
        TextButton(onClick = {
            licenseText = runCatching {
                context.assets.open("THIRD-PARTY-NOTICES.txt").bufferedReader().use { it.readText() }
            }.getOrDefault("Die Lizenzhinweise konnten nicht geöffnet werden.")
        }) { licenseLinkLabel() }
    }
    // Composed outside the Column, so the dialog shows whenever text is set. Its body is capped at
    // 480 dp and scrolls, so a long notice cannot grow the dialog past that height.
    licenseText?.let { text ->
        AlertDialog(
            onDismissRequest = { licenseText = null },
            confirmButton = { TextButton(onClick = { licenseText = null }) { dialogConfirmLabel() } },
            title = { dialogTitle() },
            text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}

/**
 * Stateless row: the caller owns checked and must update it in onCheckedChange, or the switch goes
 * back to its old value. The label takes the remaining width by weight, so a long label wraps
 * instead of pushing the switch off the row.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun urlFieldLabel() = Text("YouTube-Link")

@Composable
private fun urlFieldPlaceholder() = Text("https://www.youtube.com/watch?v=…")

@Composable
private fun pasteButtonLabel() = Text("Link einfügen")

@Composable
private fun cancelButtonLabel() = Text("Abbrechen")

@Composable
private fun downloadingButtonLabel() = Text("Download abbrechen")

@Composable
private fun completeButtonLabel() = Text("Erneut herunterladen")

@Composable
private fun startButtonLabel() = Text("MP4 herunterladen")

/** Hint card at the bottom of the home tab: a title and one sentence on sharing into the app. */
@Composable
private fun defaultCardContent() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Aus YouTube teilen", style = MaterialTheme.typography.titleSmall)
        Text("Tippe in der YouTube-App auf „Teilen“ und wähle YTDL: Der Link wird hier eingesetzt und sofort geprüft.")
    }
}

@Composable
private fun downloadsButtonLabel() = Text("Abbrechen")

@Composable
private fun licenseLinkLabel() = Text("Lizenzhinweise")

@Composable
private fun dialogConfirmLabel() = Text("Schließen")

@Composable
private fun dialogTitle() = Text("Lizenzhinweise")
