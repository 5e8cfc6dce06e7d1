/*
 * Wraps content in MaterialTheme with one of two brand colour schemes and the Typography from
 * Type.kt. darkTheme defaults to true, so callers get DarkColorScheme unless they pass false.
 */
package com.evnevik.customer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorScheme = darkColorScheme(
    primary = EvnevikGoldDark,
    onPrimary = EvnevikDark,
    secondary = EvnevikGold,
    onSecondary = EvnevikDark,
    tertiary = EvnevikGold,
    onTertiary = EvnevikDark,
    background = EvnevikDark,
    onBackground = EvnevikText,
    surface = EvnevikCard,
    onSurface = EvnevikText,
    surfaceVariant = Color(0xFF101827),
    onSurfaceVariant = EvnevikMuted,
    outline = Color(0xFF374151)
)

/**
 * The light scheme reuses the dark background, the card surface and white text, so switching
 * schemes mainly changes the roles left unset here, which take lightColorScheme's defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = EvnevikGoldDark,
    onPrimary = EvnevikDark,
    secondary = EvnevikGold,
    onSecondary = EvnevikDark,
    tertiary = EvnevikGold,
    onTertiary = EvnevikDark,
    background = EvnevikDark,
    onBackground = Color.White,
    surface = EvnevikCard,
    onSurface = Color.White,
    surfaceVariant = Color(0xFF101827),
    onSurfaceVariant = EvnevikMuted,
    outline = Color(0xFF374151)
)

@Composable
fun EvnevikCustomerTheme(
    darkTheme: Boolean = true,
    // Not used by this theme
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The choice depends only on the argument, not on the system setting.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
