package kr.alnotra.vpn

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 브랜드 팔레트 */
object Brand {
    val Navy = Color(0xFF13213F)
    val NavyLight = Color(0xFF1E3A6E)
    val Blue = Color(0xFF2563EB)
    val Gold = Color(0xFFD4A72C)
    val Bg = Color(0xFFF4F6FA)
    val Text = Color(0xFF111827)
    val Muted = Color(0xFF6B7280)
    val Line = Color(0xFFE5E7EB)
    val Green = Color(0xFF16A34A)
    val Amber = Color(0xFFD97706)
    val Red = Color(0xFFDC2626)
    val Gray = Color(0xFF9CA3AF)

    /**
     * Built once with the object, running from Navy at the top to NavyLight at the bottom.
     */
    val headerBrush = Brush.verticalGradient(listOf(Navy, NavyLight))
}
