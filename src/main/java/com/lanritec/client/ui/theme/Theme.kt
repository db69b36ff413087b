/*
 * Wraps content in a Material 3 theme whose light scheme overrides primary, secondary, background,
 * surface and their on-colours, leaving all other roles at lightColorScheme defaults.
 */
package com.lanritec.client.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LanriTecColors = lightColorScheme(
    primary = Color(0xFF2D7FE3),
    onPrimary = Color.White,
    secondary = Color(0xFF2F80D3),
    background = Color(0xFFF5F7FA),
    surface = Color.White,
    onSurface = Color(0xFF1F2329)
)

@Composable
fun LanriTecTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LanriTecColors, content = content)
}
