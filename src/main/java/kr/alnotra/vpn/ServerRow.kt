/*
 * Renders the rows of a server picker list: a section header with an optional subtitle line, and a
 * clickable server row. The row shows a flag, or an auto marker when no country is given, then the
 * title with a subtitle and chips, then an optional level badge and a ping readout. It holds no
 * state, so the caller supplies the selection, the badge, the ping values and the click handler.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

@Composable
fun ListHeader(title: String, sub: String?) {
    Column(Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp)) {
        Text(title, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // A null sub omits the second line entirely, while an empty string still adds an empty
        // Text.
        if (sub != null) Text(sub, color = Brand.muted, fontSize = 12.sp)
    }
}

@Composable
fun ServerRow(
    title: String,
    sub: String,
    country: String?,          // null = Auto
    selected: Boolean,
    level: Pair<String, Color>?,// (label, color) — 레벨 영역 배지
    measured: Boolean?,        // null = hide ping
    ms: Int?,
    chips: List<Chip> = emptyList(),
    onClick: () -> Unit,
) {
    // The clip comes before background and clickable so the fill and the touch ripple follow the
    // rounded corners. Padding comes last, so the padded area is clickable too.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Color(0xFFDBEAFE) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null country the row shows a ServerDot labelled L.t("자동") instead of a flag.
        if (country == null) ServerDot(L.t("자동"), false) else Flag(country)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, which keeps the badge and ping at
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Brand.text,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
            // 부제 + AI 칩을 FlowRow로 배치.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A trailing "·" separator is removed, so " Seoul · " becomes "Seoul". If nothing
                // is left, the subtitle is skipped and only the chips show.
                val s = sub.trim().removeSuffix("·").trim()
                if (s.isNotEmpty()) Text(s, color = Brand.muted, fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterVertically))
                chips.forEach {
                    AiChip(it.text, it.bg, it.fg, it.bd)
                }
            }
        }
        // 레벨 배지 다음에 핑 표시.
        if (level != null) { Badge(UiCfg.levelLabel(level.first), level.second); Spacer(Modifier.width(8.dp)) }
        // The ping is shown whenever measured is non-null, and PingText gets ms even when ms is
        // null.
        if (measured != null) PingText(measured, ms)
    }
}
