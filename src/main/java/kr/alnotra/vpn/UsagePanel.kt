/*
 * Shows live usage for a VPN connection: a coroutine keyed on the ikev2 flag polls Usage.counters
 * once a second and writes the results into Compose state, which the text rows and the canvas
 * graph read. Totals are measured from VpnState.baseline and elapsed time from
 * VpnState.connectedAt. Speeds are differences between consecutive samples, kept in two 60-entry
 * windows that share one vertical scale.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** 다운로드(파랑)·업로드(초록) 선과 레전드 색. */
private val DOWN = Color(0xFF1565C0)
private val UP = Color(0xFF43A047)

/**
 * 사용량 패널 — 수신/송신이 각각 한 줄씩 중첩된 단일 그래프.
 * 연결 시간과 받음·보냄 바이트를 1초마다 갱신한다.
 * `compact`가 참이면 그래프 높이를 줄인다.
 */
@Composable
fun UsagePanel(ikev2: Boolean, compact: Boolean = false) {
    // 1초마다 갱신되는 연결 시간(초)과 누적 바이트.
    var elapsed by remember { mutableStateOf(0L) }
    var rx by remember { mutableStateOf(0L) }
    var tx by remember { mutableStateOf(0L) }
    // 최근 60초의 초당 속도(비트).
    var downs by remember { mutableStateOf(List(60) { 0L }) }
    var ups by remember { mutableStateOf(List(60) { 0L }) }

    // Changing ikev2 cancels and restarts this loop with fresh previous samples, while the
    // remembered state keeps its values.
    LaunchedEffect(ikev2) {
        // A non-positive connectedAt makes the clock count from when this effect starts.
        val connectedAt = VpnState.connectedAt.takeIf { it > 0 } ?: System.currentTimeMillis()
        val (rxBase, txBase) = VpnState.baseline
        var (prevRx, prevTx) = Usage.counters(ikev2) // 이전 초와의 차가 곧 속도다
        var prevAt = System.currentTimeMillis()
        while (true) {
            delay(1000)
            val (nowRx, nowTx) = Usage.counters(ikev2)
            val nowAt = System.currentTimeMillis()
            elapsed = (nowAt - connectedAt) / 1000
            // Counters below the baseline show 0, e.g. 500 now against a baseline of 800 gives 0,
            // not -300.
            rx = (nowRx - rxBase).coerceAtLeast(0)
            tx = (nowTx - txBase).coerceAtLeast(0)
            // 표본 사이가 3초를 넘게 벌어지면 그 초의 속도는 0으로 둔다.
            val span = nowAt - prevAt
            // Dropping the oldest entry and appending one keeps the window at 60 entries, oldest
            // first; a byte delta times 8 gives bits, e.g. 125,000 bytes becomes 1,000,000.
            downs = downs.drop(1) + if (span > 3000) 0L else (nowRx - prevRx).coerceAtLeast(0) * 8
            ups = ups.drop(1) + if (span > 3000) 0L else (nowTx - prevTx).coerceAtLeast(0) * 8
            // Previous samples advance even after a skipped gap, so the next second is measured
            // from here.
            prevRx = nowRx; prevTx = nowTx; prevAt = nowAt
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // 시간과 받음·보냄 — 좌우로 놓인다.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(L.t("연결 시간 {0}", Usage.clock(elapsed)), style = MaterialTheme.typography.bodyMedium)
            Text(L.t("받음 {0} · 보냄 {1}", Usage.bytes(rx), Usage.bytes(tx)), style = MaterialTheme.typography.bodyMedium)
        }
        // 레전드에는 현재(마지막) 속도를 둔다.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("↓ ${Usage.speed(downs.last())}", color = DOWN, style = MaterialTheme.typography.bodySmall)
            Text("↑ ${Usage.speed(ups.last())}", color = UP, style = MaterialTheme.typography.bodySmall)
        }
        Canvas(Modifier.fillMaxWidth().height(if (compact) 40.dp else 70.dp)) {
            // The 100,000 floor keeps light traffic from filling the height, e.g. a maximum of
            // 40,000 reaches 40% of the height.
            val peak = (downs + ups).maxOrNull()?.coerceAtLeast(100_000) ?: 100_000
            // 옅은 기준선 (0)
            drawLine(Color(0x22000000), Offset(0f, size.height), Offset(size.width, size.height))
            fun line(values: List<Long>, color: Color) {
                val path = Path()
                // Indices spread evenly from the left edge (0) to the right edge (59), which needs
                // at least two values.
                values.forEachIndexed { i, v ->
                    val x = size.width * i / (values.size - 1)
                    // y is flipped so 0 sits on the bottom baseline and peak at the top.
                    val y = size.height * (1f - v.toFloat() / peak)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                // 실선
                drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
            }
            line(downs, DOWN)
            // Upload is drawn last, so it covers download where the lines overlap.
            line(ups, UP)
        }
    }
}
