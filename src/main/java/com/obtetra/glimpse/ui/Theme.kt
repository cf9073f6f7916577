/*
 * Picks a light or dark Material 3 color scheme from an integer setting and installs it as the
 * MaterialTheme for the wrapped content, together with a fixed type scale and corner shapes. The
 * chosen darkness is also published through LocalDark, so descendants can read it without
 * inspecting the color scheme. The schemes, typography and shapes are top-level vals built once
 * and shared by every call.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Material 3 color schemes built from GlimpseColors. */
private val Light = lightColorScheme(
    primary = GlimpseColors.Wine,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E1),
    onPrimaryContainer = Color(0xFF3E0A1C),
    inversePrimary = GlimpseColors.WinePale,
    secondary = GlimpseColors.GoldDeep,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF7E3EA),
    onSecondaryContainer = Color(0xFF3E0A1C),
    tertiary = GlimpseColors.GoldDeep,
    tertiaryContainer = GlimpseColors.GoldLight,
    onTertiaryContainer = Color(0xFF3A2A00),
    background = Color(0xFFFCF8F8),
    onBackground = Color(0xFF201A1B),
    surface = Color.White,
    onSurface = Color(0xFF201A1B),
    surfaceVariant = Color(0xFFF3E6E9),
    onSurfaceVariant = Color(0xFF534347),
    inverseSurface = Color(0xFF352F30),
    inverseOnSurface = Color(0xFFFAEEEF),
    error = GlimpseColors.Red,
    outline = Color(0xFF857377),
    outlineVariant = Color(0xFFE8D9DC),
    surfaceContainer = Color(0xFFF6EEEF),
    surfaceContainerHigh = Color(0xFFF1E7E9),
    surfaceContainerHighest = Color(0xFFEBE0E2),
    surfaceContainerLow = Color(0xFFFBF3F4),
    surfaceContainerLowest = Color.White,
)

/**
 * Relative to Light, primary and inversePrimary trade places: WinePale is primary here and Wine is
 * the inverse. Roles not listed, such as onTertiary or onError, keep the darkColorScheme defaults,
 * as they do in Light.
 */
private val Dark = darkColorScheme(
    primary = GlimpseColors.WinePale,
    onPrimary = Color(0xFF5A0F2A),
    primaryContainer = GlimpseColors.WineLight,
    onPrimaryContainer = Color(0xFFFFD9E1),
    inversePrimary = GlimpseColors.Wine,
    secondary = GlimpseColors.Gold,
    onSecondary = Color(0xFF3A2A00),
    secondaryContainer = Color(0xFF4A2A34),
    onSecondaryContainer = Color(0xFFFFD9E1),
    tertiary = GlimpseColors.Gold,
    tertiaryContainer = Color(0xFF5A4513),
    onTertiaryContainer = GlimpseColors.GoldLight,
    background = Color(0xFF161112),
    onBackground = Color(0xFFEDE0E1),
    surface = Color(0xFF1D1517),
    onSurface = Color(0xFFF3E6E8),
    surfaceVariant = Color(0xFF2E2426),
    onSurfaceVariant = Color(0xFFD7C1C5),
    inverseSurface = Color(0xFFEDE0E1),
    inverseOnSurface = Color(0xFF221A1C),
    error = Color(0xFFF87171),
    outline = Color(0xFFA08C90),
    outlineVariant = Color(0xFF3D3133),
    surfaceContainer = Color(0xFF221A1C),
    surfaceContainerHigh = Color(0xFF2A2123),
    surfaceContainerHighest = Color(0xFF352B2D),
    surfaceContainerLow = Color(0xFF1C1416),
    surfaceContainerLowest = Color(0xFF120D0E),
)

/**
 * Only five text styles are set. Every other Typography slot, for example bodySmall or
 * headlineLarge, keeps its Material 3 default.
 */
private val Type = Typography(
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
)

/**
 * The radii grow from 8dp to 28dp across the five size slots. Changing one radius changes every
 * component that uses that slot.
 */
private val GShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/** Whether the dark color scheme is in effect for the current GlimpseTheme. */
val LocalDark = staticCompositionLocalOf { false }

/**
 * The theme code is read again on each recomposition. Any value other than 1 or 2, including
 * negative or unknown codes, follows the system setting, so theme = 5 behaves like 0.
 */
@Composable
fun GlimpseTheme(theme: Int = 0, content: @Composable () -> Unit) {
    // 0 system, 1 light, 2 dark
    val dark = when (theme) {
        // Explicit codes ignore the system dark-mode setting entirely. Only the else branch calls
        // isSystemInDarkTheme.
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    // LocalDark is provided outside MaterialTheme, so the content sees the same flag that chose
    // the scheme. Because it is a static local, a change recomposes the whole provided subtree,
    // not just the composables that read it.
    CompositionLocalProvider(LocalDark provides dark) {
        MaterialTheme(
            colorScheme = if (dark) Dark else Light,
            typography = Type,
            shapes = GShapes,
            content = content
        )
    }
}
