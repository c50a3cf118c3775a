/*
 * Builds fixed dark and light Material 3 color schemes from one shared accent and a few neutral
 * tones. YtdlTheme picks between them by the system dark-mode setting on each composition. Only
 * the roles listed here are set, so every other role keeps the library default for that scheme.
 */
package ch.ytdl.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val YtdlRed = Color(0xFFE53935)
private val Black = Color(0xFF000000)
private val White = Color(0xFFFFFFFF)
private val DarkSurface = Color(0xFF171717)
private val DarkContainer = Color(0xFF292929)
private val LightContainer = Color(0xFFF3F3F3)

/**
 * Primary and secondary roles both use the accent with black content, while background, surface
 * and container tones step apart to separate the dark layers.
 */
private val DarkColors = darkColorScheme(
    primary = YtdlRed,
    onPrimary = Black,
    primaryContainer = YtdlRed,
    onPrimaryContainer = Black,
    secondary = YtdlRed,
    onSecondary = Black,
    secondaryContainer = DarkContainer,
    onSecondaryContainer = White,
    background = Black,
    onBackground = White,
    surface = DarkSurface,
    onSurface = White,
    surfaceVariant = DarkContainer,
    onSurfaceVariant = White,
)

/**
 * Matches the dark scheme's accent roles and changes only the neutrals: a white background and
 * surface, its own container tone, and black content throughout.
 */
private val LightColors = lightColorScheme(
    primary = YtdlRed,
    onPrimary = Black,
    primaryContainer = YtdlRed,
    onPrimaryContainer = Black,
    secondary = YtdlRed,
    onSecondary = Black,
    secondaryContainer = LightContainer,
    onSecondaryContainer = Black,
    background = White,
    onBackground = Black,
    surface = White,
    onSurface = Black,
    surfaceVariant = LightContainer,
    onSurfaceVariant = Black,
)

@Composable
fun YtdlTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
