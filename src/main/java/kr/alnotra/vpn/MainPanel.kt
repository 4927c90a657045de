/*
 * Draws the main screen body as one column: a gradient header with the logo, an update badge,
 * header buttons, the power button with its status text and an account panel; then notices, usage,
 * protocol tabs and any error message; then a lazy server list that fills the remaining height. It
 * holds no state of its own. Every value comes from the caller, and taps only write into the
 * MutableState holders it was given (screen, selectedTab, selected and others) or call toggle,
 * onRefreshClick, onProtoSelected and openSite. Each recomposition picks the texts and the list
 * layout from connected, connecting, locked and showLegacy.
 */
package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kr.alnotra.vpn.MainScreenLabels.LegacyHeader
import kr.alnotra.vpn.MainScreenLabels.MenuIcon
import kr.alnotra.vpn.MainScreenLabels.OtherServersHeader
import kr.alnotra.vpn.MainScreenLabels.SettingsIcon
import kr.alnotra.vpn.MainScreenLabels.SiteIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

// 메인 화면 본문: 헤더(타이틀·전원 버튼·요금제), 공지·탭, 서버 리스트
@Composable
fun MainPanel(
    locked: Boolean,
    connected: Boolean,
    current: ServerItem?,
    context: Context,
    showLegacy: Boolean,
    shown: List<ServerItem>,
    connectedTitle: String,
    pick: ServerItem?,
    showSite: Boolean,
    scope: CoroutineScope,
    token: String,
    screen: MutableState<String>,
    pingRound: MutableState<Int>,
    cfg: MutableState<JSONObject?>,
    errorMessage: MutableState<String>,
    config: JSONObject?,
    connecting: Boolean,
    connector: Connector,
    recommend: List<String>,
    autoPool: List<ServerItem>,
    servers: List<ServerItem>,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    protocol: String,
    statusState: State<VpnState.Status>,
    confirmStop: MutableState<Boolean>,
    job: MutableState<Job?>,
    trying: MutableState<String>,
    showLocked: MutableState<Boolean>,
    askMax: MutableState<Int>,
    occupied: MutableState<List<JSONObject>?>,
    selectedTab: MutableState<String>,
    selected: MutableState<String>,
    pings: MutableState<Map<String, Int>>,
    tryingLabel: MutableState<String>,
    pending: MutableState<(() -> Unit)?>,
    connectedServer: MutableState<String>,
    failureState: State<String>,
    devicesFromSettings: MutableState<Boolean>,
    devicesTooMany: MutableState<Boolean>,
    account: JSONObject?,
    tabs: List<String>,
    modifier: Modifier
) {
    // The caller's modifier sizes the whole panel. The server list at the bottom takes whatever
    // height is left through its weight, so the header and the notice section keep their natural
    // height.
    Column(modifier) {
                // Modifier order matters here. The bottom corners are clipped before the gradient
                // is drawn, and statusBarsPadding comes after background. The gradient therefore
                // reaches under the status bar while the header content starts below it.
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                        .background(Brand.headerBrush).statusBarsPadding().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // 상단 타이틀 바
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The logo is decorative, so its content description is null.
                        Image(painterResource(R.drawable.logo), null, Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)))
                        Spacer(Modifier.width(10.dp))
                        // This weighted column takes all the free width, which pushes the header
                        // icons to the right edge.
                        Column(Modifier.weight(1f)) {
                            // 창이 좁으면 글씨를 자동으로 줄여 한 줄 유지
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(L.t("누리 VPN"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                    softWrap = false, maxLines = 1)
                                // The title keeps a fixed 18sp. The subtitle takes only the space
                                // left over (`fill = false` lets it be narrower) and steps down
                                // from 13sp to 8sp to stay on one line.
                                BasicText(L.t("(누리차이나 VPN)"),
                                    modifier = Modifier.weight(1f, fill = false).padding(start = 4.dp, bottom = 1.dp),
                                    style = TextStyle(color = Color(0xCCFFFFFF)),
                                    autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = 13.sp),
                                    softWrap = false,
                                    maxLines = 1)
                            }
                            // The version label is always shown, and the update badge is appended
                            // to the same row only when an update is known.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(Api.VERSION_LABEL, color = Color(0x88FFFFFF), fontSize = 11.sp)
                                // 새 앱이 감지되면 헤더에 업데이트 알림(금색 배지)을 보이고, 누르면 업데이트 안내창을 다시 엽니다.
                                val upInfo by Updater.available.collectAsState()
                                // collectAsState recomposes this row whenever Updater.available or
                                // Updater.progress emits, which keeps the badge's percentage
                                // current during a download.
                                val upProg by Updater.progress.collectAsState()
                                // Delegated `by` properties can't be smart-cast, so the update
                                // info is copied into a local before the null check; `pct` below
                                // is copied for the same reason. The badge appears only while an
                                // update is known.
                                val ui = upInfo
                                if (ui != null) {
                                    // The spacer sits inside the null check, so without an update
                                    // the version label has no trailing gap.
                                    Spacer(Modifier.width(6.dp))
                                    // 다운로드 중이면 "받는 중 N%" 배지(누를 수 없음), 아니면 "업데이트" 배지.
                                    val pct = upProg
                                    // While a download is running (`pct` non-null), the badge
                                    // shows the percentage on a grey background and ignores taps.
                                    // Otherwise it shows the version name in gold, and tapping it
                                    // sets `Updater.showDialog` to reopen the update dialog.
                                    Text(if (pct != null) L.t("받는 중 {0}%", pct) else L.t("업데이트 {0}", ui.name),
                                        color = Brand.navy, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(50))
                                            .background(if (pct != null) Color(0xFFE5E7EB) else Brand.gold)
                                            .clickable(enabled = pct == null) { Updater.showDialog.value = true }
                                            .padding(horizontal = 8.dp, vertical = 2.dp))
                                }
                            }
                        }
                        // The unread count is collected whether or not the bell is shown; it is
                        // read only in the branch where showSite is false.
                        val unread by Notices.unread.collectAsState()
                        // When showSite is true, the bell is replaced by a site button that calls
                        // openSite, and the settings button further on is hidden as well.
                        if (showSite) {
                            // 사이트 아이콘
                            IconButton(onClick = { openSite(context) }, modifier = Modifier.size(40.dp)) { SiteIcon() }
                        } else {
                            // 공지 아이콘: 읽지 않은 공지가 있으면 빨간 점
                            IconButton(onClick = { screen.value = "notices" }, modifier = Modifier.size(40.dp)) {
                                // The Box lets the unread dot overlap the bell's top-end corner
                                // instead of sitting beside it.
                                Box {
                                    Icon(Icons.Default.Notifications, L.t("공지"), tint = Color.White)
                                    // The red dot appears only when the unread count is above
                                    // zero.
                                    if (unread > 0) Box(Modifier.align(Alignment.TopEnd).size(9.dp).clip(RoundedCornerShape(50)).background(Brand.red))
                                }
                            }
                        }
                        // The menu button is always shown; only the settings button depends on
                        // `showSite`.
                        IconButton(onClick = { onRefreshClick(scope, pingRound, context, token, cfg, errorMessage) }, modifier = Modifier.size(40.dp)) { MenuIcon() }
                        // 사이트 아이콘이 있을 땐 설정 버튼 숨김
                        if (!showSite) {
                            // Navigation here is only a write to screen; the caller decides what
                            // the "settings" value shows.
                            IconButton(onClick = { screen.value = "settings" }, modifier = Modifier.size(40.dp)) { SettingsIcon() }
                        }
                    }

                    // The power column keeps its natural width on the left, and the account panel
                    // takes the remaining width through its weight.
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // === 중앙 전원 버튼 영역 ===
                        Column(Modifier.padding(end = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Taps do nothing until a server is selected; `toggle` is never called
                            // with a null server.
                            PowerButton(state = statusState.value, size = 120.dp, onClick = {
                                if (current != null) {
                                    // This panel forwards its flags and every state holder that
                                    // toggle receives, and leaves all decisions about connecting,
                                    // stopping and dialogs to toggle.
                                    toggle(connected, connecting, locked, scope, confirmStop, connector, job, trying,
                                        showLocked, context, token, cfg, askMax, occupied, current,
                                        autoPool, shown, recommend, selectedTab, selected, pings,
                                        vpnLauncher, servers, tryingLabel, pending, connectedServer, errorMessage)
                                }
                            })
                            // For example, when the status is FAILED while connecting is still
                            // true, the title reads as connecting, because connecting is checked
                            // before the status.
                            Spacer(Modifier.height(6.dp))
                            // Order matters here: `connected` wins over `connecting`, and the
                            // failure text shows only when neither is true.
                            Text(when {
                                connected -> L.t("연결됨")
                                connecting -> L.t("연결 중…")
                                statusState.value == VpnState.Status.FAILED -> L.t("연결 실패")
                                else -> L.t("눌러서 연결")
                            }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // The subtitle follows the same order as the title above. Its red tint
                            // depends only on the FAILED status, and the text is capped at 3 lines
                            // within 140dp.
                            Text(when {
                                // Only the connected case turns protocol into a display name
                                // through Profiles.protoName; the other cases do not show the
                                // protocol.
                                connected -> "$connectedTitle · ${Profiles.protoName(protocol)}"
                                connecting -> tryingLabel.value
                                statusState.value == VpnState.Status.FAILED -> failureState.value
                                else -> L.t("연결되지 않음")
                            }, color = Color(if (statusState.value == VpnState.Status.FAILED) 0xFFFCA5A5 else 0xBBFFFFFF),
                               fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 3,
                               modifier = Modifier.width(140.dp).padding(top = 2.dp))
                            // 분할 터널링 켜짐 표시 — 누르면 분할 화면으로.
                            // IKEv2 탭이거나 IKEv2로 연결됐을 땐 숨김.
                            if (Split.anyOn(context) &&
                                selectedTab.value != "ikev2" && !(connected && protocol == "ikev2")) {
                                // Tapping sets screen to "split". clickable comes after the 3dp
                                // top padding, so only the text area takes taps, not the gap above
                                // it.
                                Text("🔀 " + L.t("분할 터널링 켜짐"), color = Color(0xFFFCD34D), fontSize = 11.sp,
                                    textAlign = TextAlign.Center, modifier = Modifier.padding(top = 3.dp).clickable { screen.value = "split" })
                            }
                        }

                        // === 요금제 패널 ===
                        val devicesOn by VpnState.devicesOn.collectAsState()
                        // `optJSONObject` returns null when "account" is missing or is not an
                        // object, and the panel is then left out.
                        val acct = config?.optJSONObject("account")
                        if (acct != null) {
                            // The device count is passed only while connected; otherwise -1 is
                            // sent, so no device is marked as this one.
                            AccountPanel(acct, Modifier.weight(1f),
                                devOn = if (connected) devicesOn else -1,
                                onDevices = {
                                    devicesFromSettings.value = false; devicesTooMany.value = false
                                    screen.value = "devices"
                                })
                        }
                    }
                }

                // 공지 배너 + 탭 + 오류 안내
                Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // AccountNotice gets the raw account object and the locked flag. The banner
                    // below opens the notices screen through the same screen value as the bell.
                    AccountNotice(account, locked)
                    NoticeBanner(context) { screen.value = "notices" }
                    // 사용량: 연결됐을 때만 표시(IKEv2는 분리 표시).
                    if (connected) SectionCard(Modifier.fillMaxWidth()) { UsagePanel(ikev2 = (protocol == "ikev2"), compact = false) }
                    // "자동" + 프로토콜 탭
                    val allTabs = listOf("auto") + tabs
                    // "auto" is always the first tab and gets its own label; the other tab ids are
                    // named through `Profiles.tabName`.
                    ProtoTabs(allTabs, selectedTab.value, label = { if (it == "auto") L.t("자동") else Profiles.tabName(it) }, onSelect = { onProtoSelected(context, selectedTab, it) })
                    // An empty errorMessage means no error, so nothing is drawn. The refresh
                    // button passes the same state to onRefreshClick.
                    if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = Brand.red, fontSize = 13.sp)
                }

                // 서버 리스트 — 비활성이면 반투명, 아래쪽은 내비게이션 바만큼 여백
                val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                // Bottom padding is 24dp plus the navigation bar inset; for example, a 48dp bar
                // gives 72dp, so the last row clears the bar. When locked, the list is drawn at
                // 45% opacity.
                LazyColumn(Modifier.weight(1f).fillMaxWidth().alpha(if (locked) 0.45f else 1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp + bottomInset), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both layouts give every server row the same arguments and key rows by server
                    // name, so Compose keeps each row's identity when the order changes.
                    if (showLegacy) {
                        // 고정IP 서버와 나머지 서버를 나눠 표시
                        run {
                            // These two filters split `shown` into disjoint groups that together
                            // hold every server once, each keeping its original order.
                            val lh = shown.filter { it.legacy }
                            // others is built from the same list with the opposite test, so no
                            // server appears in both groups.
                            val others = shown.filter { !it.legacy }
                            item {
                                // In legacy mode this notice is always the first item. If no
                                // fixed-IP server exists yet, it explains that one is being
                                // prepared instead of listing names.
                                val legacyNotice = if (lh.isNotEmpty()) {
                                    // For example, fixed-IP servers titled A and B put "A · B"
                                    // into the {0} slot of this notice.
                                    L.t("📌 고정IP는 '{0}' 서버로 연결할 때만 적용됩니다", lh.joinToString(" · ") { it.title })
                                } else {
                                    L.t("📌 고정IP 서버를 준비하고 있습니다. 고정IP가 배정되면 여기에 나옵니다 (잠시 뒤 위쪽 ⟳ 새로고침)")
                                }
                                // The notice is a plain Text with its own pale background and
                                // rounded clip, not a card, and it takes no taps.
                                Text(legacyNotice,
                                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                        .background(Color(0xFFFFF4D6)).padding(horizontal = 14.dp, vertical = 12.dp),
                                    color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            }
                            // Each header appears only when its group has at least one server, so
                            // an empty group leaves no orphan header.
                            if (lh.isNotEmpty()) item { LegacyHeader() }
                            // Lazy list keys must not repeat anywhere in the list. `lh` and
                            // `others` split the same `shown` list, so every server's `name`
                            // must be unique across both groups.
                            items(lh, key = { it.name }) { server -> ServerItemRow(connected, connectedServer, selected, pings, context, current, server) }
                            // Regular servers follow the fixed-IP group under their own header, in
                            // their order within shown.
                            if (others.isNotEmpty()) item { OtherServersHeader() }
                            items(others, key = { it.name }) { server -> ServerItemRow(connected, connectedServer, selected, pings, context, current, server) }
                        }
                    } else {
                        // Without the legacy split, the default-server row always comes first,
                        // followed by every server in list order.
                        item { AutoServerItem(connected, connectedTitle, pick, selected, context, pings) }
                        // The automatic row gets pick, the caller's automatic choice, plus
                        // connectedTitle and pings. Server rows get current so they can be
                        // compared with the server that a connect would use.
                        items(shown, key = { it.name }) { server -> ServerItemRow(connected, connectedServer, selected, pings, context, current, server) }
                    }
                }
            }
}
