package com.obtetra.glimpse.ui

import androidx.compose.ui.graphics.Color

// ─── Design system Glimpse (palette + avatar) ─────────────────────

object GlimpseColors {
    /**
     * ARGB literals; the leading FF alpha makes every colour fully opaque.
     */
    val Wine = Color(0xFF6A1835)
    val WineLight = Color(0xFF8C2346)
    val WineDark = Color(0xFF4E0F27)
    val WinePale = Color(0xFFFFB1C2)
    val Gold = Color(0xFFDDB25F)
    val GoldLight = Color(0xFFF9E9BF)
    val GoldDeep = Color(0xFF8A6516)
    val Green = Color(0xFF10B981)
    val Red = Color(0xFFDC2626)
    val Amber = Color(0xFFF59E0B)
    val Blue = Color(0xFF3B82F6)
    val Purple = Color(0xFF7C3AED)

    /**
     * Twelve entries; any index must be reduced modulo the size, or it throws.
     */
    val avatar = listOf(WineLight, Purple, Color(0xFFDB2777), Color(0xFFEA580C),
        Color(0xFF2563EB), Color(0xFF16A34A), Color(0xFF9333EA), Color(0xFFB7791F),
        Color(0xFF0891B2), Red, Color(0xFF4F46E5), Color(0xFF65A30D))
}
