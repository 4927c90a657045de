/*
 * Draws the card that offers the automatic server choice, along with two small helpers: a hex
 * color parser with a fallback and a bordered bold chip label. AutoCard keeps no state of its own.
 * The caller supplies the selection, the connection state, the picked server name, an optional
 * level label with its color and an optional measurement result, and receives taps through
 * onClick. Selection changes both the fill and the border color.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Parses "#RRGGBB" as an opaque color; anything else falls back to def.
fun hexColor(h: String, def: Long): Color = try {
    if (Regex("^#[0-9A-Fa-f]{6}$").matches(h)) {
        // Example: "#1A2B3C" gives 0x1A2B3C, and OR-ing 0xFF000000 sets the alpha byte, giving
        // 0xFF1A2B3C, so every parsed color is fully opaque.
        Color(h.substring(1).toLong(16) or 0xFF000000L)
    } else {
        Color(def)
    }
} catch (e: Exception) {
    Color(def)
}

@Composable
fun AiChip(text: String, bg: Color, fg: Color, line: Color) {
    // Clipping comes before background so the fill follows the rounded corners, and the border
    // reuses the same 6dp shape.
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .border(1.dp, line, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 13.sp
    )
}

@Composable
fun AutoCard(
    selected: Boolean,
    connectedNow: Boolean,
    pick: String?,
    level: Pair<String, Color>?,
    measured: Boolean?,
    ms: Int?,
    onClick: () -> Unit
) {
    // Clip and clickable come before padding, so the whole rounded card, padding included, is the
    // tap target and the ripple stays inside the corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFFDBEAFE) else Color.White)
            .border(2.dp, if (selected) Brand.blue else Brand.line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the title take the leftover width, which pushes the selected mark
            // to the right edge.
            Text(
                "\u26a1 " + L.t("자동 선택 (추천)"),
                Modifier.weight(1f),
                color = Brand.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            if (selected) {
                Text(
                    "\u2714 " + L.t("선택됨"),
                    color = Brand.blue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(L.t("지금 가장 쾌적한 서버로 연결합니다"), color = Brand.muted, fontSize = 13.sp)
        // Shows the server the automatic choice currently points at.
        if (pick != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When connected, pick fills the "{0}" slot of the looked-up text; otherwise it is
                // shown with an arrow prefix that is not passed through L.t.
                Text(
                    if (connectedNow) L.t("연결됨 \u00b7 {0}", pick) else "\u2192 $pick",
                    Modifier.weight(1f),
                    color = Brand.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The spacer is added only together with the badge, so no gap is left when level
                // is null.
                level?.let { (lv, c) ->
                    Badge(UiCfg.levelLabel(lv), c)
                    Spacer(Modifier.width(8.dp))
                }
                // A null measured hides the ping text entirely, while ms is passed on as is, even
                // when it is null.
                if (measured != null) {
                    PingText(measured, ms)
                }
            }
        }
    }
}
