/*
 * Shows the notices page and the main-screen notice banner, both fed by flows on Notices that are
 * collected as Compose state. The page marks every notice read when it opens and again whenever
 * the list changes. It then lists the notices as cards, at most one of them expanded, starting
 * with the first. The banner shows the current banner notice, calls onOpen on tap, and calls
 * Notices.hideBanner from its close button. The only local state is the open-card set, which
 * resets when the first notice's id changes.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NoticesScreen(ctx: Context, onBack: () -> Unit) {
    // System back calls the same onBack that PageTop receives, so both leave the screen the same
    // way.
    BackHandler(onBack = onBack)
    // collectAsState recomposes the screen each time Notices.list emits a new list.
    val list by Notices.list.collectAsState()
    // Keyed on the list, so this runs again whenever the list changes while the screen is open,
    // and notices that arrive during viewing are marked read too.
    LaunchedEffect(list) { Notices.markAllRead(ctx) }    // 열 때 전부 읽음
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        PageTop(L.t("공지"), onBack)
        // The list below is still composed when empty, and then holds only the bottom spacer.
        if (list.isEmpty()) {
            Text(L.t("새 공지가 없습니다."), Modifier.padding(24.dp), color = Brand.muted, fontSize = 14.sp)
        }
        // 첫 공지만 펼친 채, 나머지는 접힌 요약.
        // 사용자가 탭하면 그쪽으로 열기 바꿀 수 있어(맨 첫 글 id를 키로 삼아 새 글이 오면 초기화).
        val firstId = list.firstOrNull()?.id
        // At most one id is ever in this set. A tap on the open card empties it, and a tap on any
        // other card replaces it.
        var openIds by remember(firstId) { mutableStateOf(setOfNotNull(firstId)) }
        // navigationBarsPadding keeps the last card and the trailing spacer above the system
        // navigation bar.
        LazyColumn(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp)) {
            // Ids serve as item keys, so they must be unique within the list. This also keeps each
            // card's place when the list updates.
            items(list, key = { it.id }) { n ->
                val open = n.id in openIds
                // One shape serves both clip and border, so the outline, the clipped background
                // and the ripple follow the same 14dp corners.
                val cardShape = RoundedCornerShape(14.dp)
                // clip comes first in the chain, so the border, the white background and the click
                // ripple all stay inside the rounded shape. For an open card the outline thickens
                // from 1dp to 1.5dp and turns Brand.blue.
                Column(
                    Modifier.padding(top = 14.dp).fillMaxWidth().clip(cardShape)
                        .border(if (open) 1.5.dp else 1.dp, if (open) Brand.blue else Color(0xFFE2E8F0), cardShape)
                        .background(Color.White).clickable { openIds = if (open) emptySet() else setOf(n.id) },
                ) {
                    // 헤더 — 펼침/접힘 상관없이 항상 보임.
                    Column(Modifier.fillMaxWidth().background(if (open) Color(0xFFEEF4FF) else Color(0xFFF8FAFC))
                        .padding(horizontal = 16.dp, vertical = 12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("📢", fontSize = 15.sp)
                            Spacer(Modifier.width(6.dp))
                            // The badge and its trailing spacer appear only for important notices,
                            // so ordinary titles start right after the icon's spacer.
                            if (n.important) {
                                // RoundedCornerShape(50) means fifty percent corners, which turns
                                // the badge into a pill.
                                Text(L.t("중요"), Modifier.clip(RoundedCornerShape(50)).background(Brand.gold)
                                    .padding(horizontal = 7.dp, vertical = 1.dp), color = Brand.navy, fontSize = 11 .sp,
                                    fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(6.dp))
                            }
                            // weight(1f) gives the title all the width left after the icon and
                            // badge, which pushes the arrow to the right edge.
                            Text(n.title, Modifier.weight(1f), color = Brand.navy, fontSize = 15.sp,
                                fontWeight = FontWeight.Bold)
                            Text(if (open) "▲" else "▼", color = Brand.muted, fontSize = 12.sp)
                        }
                        // n.at is shown as given, without formatting.
                        Text(n.at, Modifier.padding(top = 3.dp), color = Brand.muted, fontSize = 11.sp)
                    }
                    // A 1dp line separates the header from the body whether the card is open or
                    // not.
                    Spacer(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE2E8F0)))
                    if (open) {
                        // While the card is open, the full body shows with no line limit.
                        Text(n.body, Modifier.padding(16.dp), color = Brand.text, fontSize = 14.sp, lineHeight = 21.sp)
                    } else {
                        // Newlines become spaces so the one-line preview runs on past the first
                        // line break instead of stopping there.
                        Text(n.body.replace('\n', ' '), Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = Brand.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // This leaves trailing space so the last card does not sit flush against the bottom
            // edge.
            item { Spacer(Modifier.height(20.dp)) }
        }
    }
}

/** 메인 상단 공지 띠 — 배너 공지가 있을 때만 그려지고, ✕로 숨김. */
@Composable
fun NoticeBanner(ctx: Context, onOpen: () -> Unit) {
    // With no banner notice, nothing is composed and the row takes no space.
    val notice = Notices.banner.collectAsState().value ?: return
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (notice.important) Color(0xFFFFF4D6) else Color(0xFFE8F0FE))
            .clickable(onClick = onOpen).padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("📢", fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        // The weight lets the title shrink and ellipsize, so the chevron and close button always
        // keep their room.
        Text(notice.title, Modifier.weight(1f), color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The chevron is only a visual hint. The tap itself is handled by the row's clickable.
        Text("›", color = Brand.muted, fontSize = 16.sp)
        // The button handles its own tap, so closing hides the banner without also calling onOpen.
        IconButton(onClick = { Notices.hideBanner(ctx) }, modifier = Modifier.size(36.dp)) {
            // LineIcon draws the close glyph at 16dp inside the IconButton's 36dp touch target.
            LineIcon(LineGlyph.Close, stroke = Brand.muted, size = 16.dp)
        }
    }
}
