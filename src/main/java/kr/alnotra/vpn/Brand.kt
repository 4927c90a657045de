package kr.alnotra.vpn

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 브랜드 팔레트 */
object Brand {
    val navy = Color(0xFF13213F)
    val navyLight = Color(0xFF1E3A6E)
    val blue = Color(0xFF2563EB)
    val gold = Color(0xFFD4A72C)
    val bg = Color(0xFFF4F6FA)
    val text = Color(0xFF111827)
    val muted = Color(0xFF6B7280)
    val line = Color(0xFFE5E7EB)
    val green = Color(0xFF16A34A)
    val amber = Color(0xFFD97706)
    val red = Color(0xFFDC2626)
    val gray = Color(0xFF9CA3AF)
    val warnBg = Color(0xFFFEF3C7)
    val warnText = Color(0xFF92400E)
    val cardBorder = Color(0xFFD1D5DB)

    /**
     * Built once with the object, running from navy at the top to navyLight at the bottom.
     */
    val headerBrush = Brush.verticalGradient(listOf(navy, navyLight))
}
