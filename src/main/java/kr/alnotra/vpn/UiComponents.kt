/*
 * Provides the app's shared Compose building blocks: a colour theme, a power button with a
 * spinning progress ring, small badges and icons, account summaries read from a JSONObject, a
 * protocol selector, and a sub-screen header. AccountBar and AccountPanel work out the remaining
 * days and their colour the same way, then lay them out through their own private cell and line
 * helpers. ProtoTabs hands lists of five or fewer items to Segmented and draws scrollable tabs
 * with edge arrows for longer lists. PageTop reads LocalInPane, which defaults to 0 when no
 * ancestor provides a value.
 */
package kr.alnotra.vpn

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NuriTheme(content: @Composable () -> Unit) {
    // Only the listed roles are overridden; every other colour role keeps the lightColorScheme
    // default.
    MaterialTheme(lightColorScheme(primary = Brand.blue, onPrimary = Color.White, secondary = Brand.navy,
        secondaryContainer = Color(0xFFDBEAFE), onSecondaryContainer = Brand.navy, background = Brand.bg,
        onBackground = Brand.text, surface = Color.White, onSurface = Brand.text), content = content)
}

@Composable
fun PowerButton(state: VpnState.Status, size: Dp = 168.dp, onClick: () -> Unit) {
    // Only these two states replace the closed ring with a rotating partial arc.
    val busy = state == VpnState.Status.CONNECTING || state == VpnState.Status.CONNECTED_ENGINE
    // Any status not matched explicitly falls through to blue, so the busy states spin in blue.
    val ring = when (state) {
        VpnState.Status.CONNECTED -> Brand.green; VpnState.Status.FAILED -> Brand.red
        VpnState.Status.IDLE -> Color(0x55FFFFFF); else -> Brand.blue
    }
    // The transition is created in every state, not only while busy; it moves 0→360 over 1200 ms
    // and restarts, so the arc turns once every 1.2 s.
    val angle by rememberInfiniteTransition(label = "spin")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(1200), RepeatMode.Restart),
            label = "a")
    val glyph = if (state == VpnState.Status.CONNECTED) Brand.green else Brand.navy
    Box(Modifier.size(size), Alignment.Center) {
        Canvas(Modifier.size(size)) {
            // The radius is pulled in by half a stroke so the 6dp stroke stays inside the canvas;
            // at the default 168dp it is 84−3 = 81dp, so the stroke spans 78–84dp.
            val sw = 6.dp.toPx()
            // A faint track circle is drawn in every state under the ring or the arc.
            drawCircle(color = Color(0x22FFFFFF), radius = this.size.minDimension / 2 - sw / 2,
                style = Stroke(sw))
            // The arc's box is inset by half a stroke on each side, so it sits exactly on the
            // track circle; it always covers 100° starting at the animated angle.
            if (busy) drawArc(color = ring, startAngle = angle, sweepAngle = 100f, useCenter = false,
                topLeft = Offset(sw / 2, sw / 2),
                size = Size(this.size.width - sw, this.size.height - sw),
                style = Stroke(sw, cap = StrokeCap.Round))
            else drawCircle(color = ring, radius = this.size.minDimension / 2 - sw / 2,
                style = Stroke(sw))
        }
        // The face is 28dp smaller than the ring, leaving a 14dp gap on each side; only the face
        // takes clicks.
        Box(Modifier.size(size - 28.dp).shadow(10.dp, CircleShape).clip(CircleShape)
            .background(Color.White).clickable(onClick = onClick), Alignment.Center) {
            // “전원 버튼” 글리프 — 아이콘 의존 없이 직접 그림
            Canvas(Modifier.size(52.dp)) {
                val sw = 6.dp.toPx()
                // Compose measures angles clockwise from 3 o'clock, so starting at −60° and
                // sweeping 300° leaves a 60° gap centred on 12 o'clock for the stem.
                drawArc(color = glyph, startAngle = -60f, sweepAngle = 300f, useCenter = false,
                    topLeft = Offset(sw, sw),
                    size = Size(this.size.width - 2 * sw, this.size.height - 2 * sw),
                    style = Stroke(sw, cap = StrokeCap.Round))
                // The stem runs from the top edge down to the centre, through the gap in the arc.
                drawLine(color = glyph, start = Offset(this.size.width / 2, 0f),
                    end = Offset(this.size.width / 2, this.size.height / 2), strokeWidth = sw,
                    cap = StrokeCap.Round)
            }
        }
    }
}

@Composable
fun Badge(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, which gives a pill shape; the fill is the text
    // colour at 12% alpha.
    Text(text, modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = .12f))
        .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun PingText(measured: Boolean, ms: Int?) {
    // Three cases: not yet measured shows an ellipsis, measured with no result shows a dash,
    // otherwise the value in ms.
    val t = if (!measured) "…" else if (ms == null) "-" else "${ms}ms"
    // The colour depends only on ms, so an unmeasured row with ms null is gray; comparisons are
    // strict, so ms equal to GOOD_MS is amber, not green.
    val c = when {
        ms == null -> Brand.gray
        ms < Pinger.GOOD_MS -> Brand.green
        ms < Pinger.SLOW_MS -> Brand.amber
        else -> Brand.red
    }
    Text(t, color = c, fontSize = 13.sp)
}

@Composable
fun ServerDot(label: String, legacy: Boolean) {
    Box(Modifier.size(38.dp).clip(CircleShape).background(if (legacy) Color(0xFFEEF0F4) else Color(0xFFDBEAFE)),
        Alignment.Center) {
        // Labels shorter than two characters are shown whole, uppercased.
        Text(label.take(2).uppercase(), color = if (legacy) Brand.muted else Brand.blue,
            fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping comes before background so the white fill gets rounded corners; the padding after
    // it becomes inner spacing.
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) { content() }
}

@Composable
fun LabeledRow(label: String, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Brand.muted, fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp))
        content()
    }
}

fun flagEmoji(cc: String): String {
    // Lowercase input is accepted and non-letters are dropped, so "us" and "U-S" both become "US";
    // only the first two letters count.
    val letters = cc.uppercase().filter { it in 'A'..'Z' }.take(2)
    // Anything that leaves fewer than two letters, such as "k" or "", gets the globe instead of a
    // flag.
    if (letters.length != 2) return "🌐"
    // Each letter is shifted onto the Unicode regional indicator range, which renderers pair into
    // a flag; toChars returns a surrogate pair, so the pairs are flattened before building the
    // String.
    return String(letters.map { Character.toChars(it.code - 'A'.code + 0x1F1E6) }
        .flatMap { it.toList() }.toCharArray())
}

@Composable
fun Flag(country: String) {
    Box(Modifier.size(38.dp).clip(CircleShape).background(Color(0xFFF1F5F9)),
        Alignment.Center) {
        Text(flagEmoji(country), fontSize = 22.sp)
    }
}

/* 계정 한 줄 바 — 아이디·요금제·남은 기간 */
@Composable
fun AccountBar(account: JSONObject, modifier: Modifier = Modifier) {
    // Counts whole days from today to expires_on; a missing or malformed date makes parse throw,
    // so days becomes null and the cell shows "-". A date two days ahead gives 2.
    val days = try {
        ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account.optString("expires_on")))
    } catch (e: Exception) {
        null
    }
    // Past dates get light red and 0 to 7 days get gold; for example 7 is gold while 8 and unknown
    // are white.
    val daysColor = when {
        days == null -> Color.White
        days < 0 -> Color(0xFFFCA5A5)
        days <= 7 -> Brand.gold
        else -> Color.White
    }
    // optInt gives 0 for a missing key; takeIf turns 0 or negatives into null, so the plan cell
    // shows no sub line.
    val maxDev = account.optInt("max_devices").takeIf { it > 0 }
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color(0x1FFFFFFF)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Weights 1, 1.3 and 1 split the row width, so the plan cell gets about 39% of it.
        AccountCell(L.t("아이디"), account.optString("username"), Modifier.weight(1f))
        CellDivider()
        // 요금제 셀은 살짝 넓게
        AccountCell(L.t("요금제"), account.optString("plan"), Modifier.weight(1.3f),
            sub = maxDev?.let { L.t("동시접속 {0}대", it) })
        CellDivider()
        // Negative days show the ended text, 0 shows the today text, and any other value shows
        // D-n. The sub line always shows the raw date with dashes replaced by dots.
        AccountCell(L.t("남은 기간"),
            days?.let { if (it < 0) L.t("기간 끝남") else if (it == 0L) L.t("오늘까지") else "D-$it" } ?: "-",
            Modifier.weight(1f), sub = account.optString("expires_on").replace("-", "."),
            color = daysColor)
    }
}

@Composable
private fun AccountCell(label: String, value: String, modifier: Modifier,
                        sub: String? = null, color: Color = Color.White) {
    Column(modifier.padding(horizontal = 4.dp)) {
        Text(label, color = Color(0x99FFFFFF), fontSize = 11.sp)
        // Long values are cut to one line with an ellipsis so the three cells keep their weights.
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (sub != null)
            Text(sub, color = Color(0x99FFFFFF), fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
private fun CellDivider() {
    // The padding is applied before size, so the 1dp line gets 6dp of space on each side.
    Box(Modifier.padding(horizontal = 6.dp).size(1.dp, 34.dp)
        .background(Color(0x33FFFFFF)))
}

/* 계정정보 패널 — 아이디·요금제·남은 기간을 줄마다 보여 준다 */
@Composable
fun AccountPanel(account: JSONObject, modifier: Modifier = Modifier,
                 devOn: Int = -1, onDevices: () -> Unit = {}) {
    // Same day count and colour rules as AccountBar; a missing or unparsable date gives null.
    val days = try {
        ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account.optString("expires_on")))
    } catch (e: Exception) {
        null
    }
    val daysColor = when {
        days == null -> Color.White
        days < 0 -> Color(0xFFFCA5A5)
        days <= 7 -> Brand.gold
        else -> Color.White
    }
    // Uses the same wording as AccountBar, but unknown dates show only "-" with no D- prefix.
    val remain = when {
        days == null -> "-"
        days < 0 -> L.t("기간 끝남")
        days == 0L -> L.t("오늘까지")
        else -> "D-$days"
    }
    // Values of zero or below, including a missing key, hide the device count from the plan line.
    val maxDev = account.optInt("max_devices")
    // 접속중 기기 수 — 호출부가 넘겨준 게 우선, 없으면 JSON 값. 아는 것만 보여주고, 어느 쪽도 없으면 생략
    val live = when {
        // An explicit 0 from the caller still wins over the JSON value; only the default −1 falls
        // through.
        devOn >= 0 -> devOn
        account.has("devices_on") -> account.optInt("devices_on")
        else -> -1
    }
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Color(0x1FFFFFFF))
        .padding(horizontal = 14.dp, vertical = 10.dp)) {
        PanelLine(L.t("아이디"), account.optString("username"))
        // 요금제 줄 전체가 눌린다. 기기가 가득 찬 계정은 강조색으로 표시한다
        Box(Modifier.clickable(onClick = onDevices), Alignment.TopStart) {
            // With maxDev 3: if the live count is unknown the template gets 3, if live is 2 it
            // gets 2 and 3, and at live 3 or more the line turns gold.
            val tail = when {
                maxDev <= 0 -> ""
                live < 0 -> L.t(" · {0}대", maxDev)
                else -> L.t(" · 접속 {0}/{1}대", live, maxDev)
            }
            PanelLine(L.t("요금제"),
                account.optString("plan") + tail,
                color = if (maxDev > 0 && live >= maxDev) Brand.gold else Color.White)
        }
        // The sub text is built even when the date is missing, so it can show the template without
        // a date.
        PanelLine(L.t("남은 기간"), remain, color = daysColor,
            sub = L.t("{0}까지", account.optString("expires_on").replace("-", ".")))
    }
}

// 값 글자는 배너 너비에 맞춰 9~14sp 사이에서 알아서 줄어든다
@Composable
private fun PanelLine(label: String, value: String, color: Color = Color.White, sub: String? = null) {
    Column(Modifier.padding(vertical = 3.dp)) {
        Text(label, color = Color(0x99FFFFFF), fontSize = 11.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            // weight(1f) gives the value whatever width the sub text leaves, and that width is
            // what the auto-size fits into on a single line.
            androidx.compose.foundation.text.BasicText(value, modifier = Modifier.weight(1f),
                style = androidx.compose.ui.text.TextStyle(color = color,
                    fontWeight = FontWeight.Bold),
                softWrap = false, maxLines = 1,
                autoSize = androidx.compose.foundation.text.TextAutoSize.StepBased(
                    minFontSize = 9.sp, maxFontSize = 14.sp))
            if (sub != null)
                Text("  $sub", color = Color(0x99FFFFFF), fontSize = 11.sp, maxLines = 1)
        }
    }
}

/* 프로토콜 선택 — 5개까지는 한 줄 세그먼트, 그보다 많으면 좌우로 넘기는 탭 */
@Composable
fun ProtoTabs(items: List<String>, selected: String,
              label: (String) -> String, onSelect: (String) -> Unit) {
    if (items.size <= 5) { // 5개까지는 세그먼트로 한눈에 보인다. 그보다 많아지면 스크롤 탭으로 전환
        // The return skips every scroll state below, so short lists never create a ScrollState or
        // coroutine scope.
        Segmented(items, selected, label, onSelect); return
    }
    // The scroll state and scope live here so the overlaid arrows can both read the position and
    // animate it.
    val scrollState = androidx.compose.foundation.rememberScrollState()
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // 선택값이 끝 쪽일 때 처음에 그쪽으로 밀어준다. 초기 렌더 직후 한 번만
    LaunchedEffect(Unit) {
        // Any index above 2 jumps to the very end, not to the item. A selected value that is not
        // in the list gives −1 and no scroll. The effect key is Unit, so later changes to the
        // selection do not scroll again.
        val i = items.indexOf(selected)
        if (i > 2) scrollState.scrollTo(scrollState.maxValue)
    }
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)) {
        // 화살표는 배너 안에 겹쳐 놓고, 스크롤 위치에 따라 보인다
        Row(Modifier.horizontalScroll(scrollState).padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top) {
            for (p in items) {
                val on = p == selected
                Box(Modifier.clip(RoundedCornerShape(10.dp))
                    .background(if (on) Brand.blue else Color.Transparent)
                    .clickable { onSelect(p) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                    contentAlignment = Alignment.Center) {
                    Text(label(p), color = if (on) Color.White else Brand.text,
                        fontSize = 12.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                        softWrap = false, maxLines = 1)
                }
            }
        }
        // Reading scrollState.value here makes the arrows recompose as the row scrolls; mid-way
        // both arrows show, and each one animates all the way to its end.
        if (scrollState.value < scrollState.maxValue) TabArrow(Modifier.align(Alignment.CenterEnd), true) {
            scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
        }
        if (scrollState.value > 0) TabArrow(Modifier.align(Alignment.CenterStart), false) {
            scope.launch { scrollState.animateScrollTo(0) }
        }
    }
}

@Composable
private fun TabArrow(modifier: Modifier, right: Boolean, onClick: () -> Unit) {
    // The transparent stop faces the tabs, so the strip fades into them; the right arrow fades in
    // from the left and the left arrow fades out to the right.
    val fade = if (right) listOf(Color.White.copy(alpha = 0f), Color.White, Color.White)
        else listOf(Color.White, Color.White, Color.White.copy(alpha = 0f))
    // 탭 쪽으로 넓게 여백을 둔 그라데이션 띠 위에 화살표를 올린다
    Box(modifier.background(androidx.compose.ui.graphics.Brush.horizontalGradient(fade))
        .padding(start = if (right) 20.dp else 4.dp, top = 6.dp,
            end = if (right) 4.dp else 20.dp, bottom = 6.dp),
        contentAlignment = Alignment.TopStart) {
    // Only the 24dp circle is clickable; taps on the gradient strip around it do nothing.
    Box(Modifier.size(24.dp).clip(CircleShape).background(Brand.blue.copy(alpha = 0.85f))
        .clickable(onClick = onClick), Alignment.Center) {
        Text(if (right) "›" else "‹", color = Color.White, fontSize = 16.sp,
            fontWeight = FontWeight.Bold)
    }
    }
}

@Composable
fun Segmented(items: List<String>, selected: String, label: (String) -> String, onSelect: (String) -> Unit) {
    // Every item gets an equal weight, so segments share the width evenly whatever their label
    // length.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(3.dp),
        verticalAlignment = Alignment.Top) {
        for (p in items) {
            val on = p == selected
            Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) Brand.blue else Color.Transparent)
                    .clickable { onSelect(p) }.padding(vertical = 9.dp), Alignment.Center) {
                // Labels never wrap, so a long label in a narrow segment is clipped to one line.
                Text(label(p), color = if (on) Color.White else Brand.text, fontSize = 12.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    softWrap = false, maxLines = 1)
            }
        }
    }
}

/** 넓은 화면의 곁 창 안이면 1(창 탭이 가는 첫 화면) 또는 2(그 아래 화면), 아니면 0. */
val LocalInPane = compositionLocalOf { 0 }

/* 하위 화면 머리 — 뒤로 가기와 제목. 곁 창 안에서는 흰 바탕에 상태 표시줄 여백 없이 */
@Composable
fun PageTop(title: String, onBack: () -> Unit) {
    // At 0 the header uses the brand gradient, adds status-bar padding and white text; inside a
    // pane it is plain white with dark text.
    val pane = LocalInPane.current
    Row(Modifier.fillMaxWidth().then(if (pane == 0) Modifier.background(Brand.headerBrush).statusBarsPadding()
            else Modifier.background(Color.White)).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // At pane 1 a spacer replaces the back button, so onBack is never offered there; pane 2
        // uses the dark back icon and pane 0 the white one.
        if (pane == 1) Spacer(Modifier.width(12.dp))
        else IconButton(onClick = onBack) { if (pane == 0) backIconWhite() else backIcon() }
        Text(title, color = if (pane == 0) Color.White else Brand.text, fontSize = 18.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

enum class LineGlyph { Close }

/* 선으로 그리는 작은 아이콘 */
@Composable
fun LineIcon(glyph: LineGlyph, stroke: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        // Line ends are inset by one stroke width on each side, so the round caps, which reach
        // half a stroke past each end, stay inside the canvas.
        val sw = 1.8.dp.toPx()
        val w = this.size.width - sw
        val h = this.size.height - sw
        when (glyph) {
            LineGlyph.Close -> {
                // The two diagonals cross at the centre to form an X.
                drawLine(stroke, Offset(sw, sw), Offset(w, h), sw, StrokeCap.Round)
                drawLine(stroke, Offset(w, sw), Offset(sw, h), sw, StrokeCap.Round)
            }
        }
    }
}
