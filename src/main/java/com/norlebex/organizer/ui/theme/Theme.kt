/*
 * Builds the app's Material 3 theme from two fixed color schemes. The dark scheme is made from the
 * palette constants, and the light scheme shares its primary and secondary colors. The theme
 * function wraps caller content in MaterialTheme with whichever scheme the dark flag selects.
 */
package com.norlebex.organizer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorScheme = darkColorScheme(
    primary = PrimaryIndigo,
    onPrimary = Color.White,
    secondary = SecondaryTeal,
    onSecondary = Color.White,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surfaceVariant = CardBorderDark
)

private val LightColorScheme = lightColorScheme(
    primary = PrimaryIndigo,
    onPrimary = Color.White,
    secondary = SecondaryTeal,
    onSecondary = Color.White,
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    background = Color(0xFFF8FAFC),
    onBackground = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFE2E8F0)
)

@Composable
fun NorleBexOrganizerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The flag defaults to the system setting unless a caller passes one, and any color role a
    // scheme leaves out keeps the Material 3 default.
    val colorScheme = if (darkTheme) {
        DarkColorScheme
    } else {
        LightColorScheme
    }

    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
