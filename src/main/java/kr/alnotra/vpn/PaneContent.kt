package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun onRefreshClick(
    scope: CoroutineScope,
    changeVal: MutableState<Int>,
    context: Context,
    proto: String,
    jsVal: MutableState<JSONObject?>,
    refreshTsVal: MutableState<String>,
) {
    refresh(scope, changeVal, context, proto, jsVal, refreshTsVal)
    // announceServer is launched only with a known protocol and is not awaited, so it can run
    // alongside the refresh.
    if (proto != null) {
        scope.launch { announceServer(context, proto) }
    }
}
internal fun onProtoSelected(context: Context, protoVal: MutableState<String>, p: String) {
    protoVal.value = p
    // proto_extra keeps p only when it is not one of Profiles.TABS; picking a tab writes an empty
    // string and clears any earlier extra protocol.
    prefs(context).edit().putString("proto", p)
        .putString("proto_extra", if (p in Profiles.TABS) "" else p).apply()
}

/** 단일 서버 행 — 연결 여부 판단, 표시 문자열/핑 조합, 선택 상태와 저장을 한 곳에서. */
@Composable
internal fun mainScreenRow1(
    connected: Boolean,
    connectedServerVal: MutableState<String>,
    selectedServerVal: MutableState<String>,
    hostPingsVal: MutableState<Map<String, Int>>,
    context: Context,
    highlight: ServerItem?,
    it: ServerItem,
) {
    // Only the row whose name matches the connected server gets the "connected" subtitle, and only
    // while a connection is up.
    val isConn = connected && it.name == connectedServerVal.value
    ServerRow(
        it.title,
        if (isConn) L.t("연결됨 · {0}", it.sub) else it.sub,
        it.country,
        selectedServerVal.value != "__auto__" && it.name == highlight?.name,
        it.level,
        hostPingsVal.value.containsKey(it.host),
        hostPingsVal.value[it.host],
        it.chips,
        {
            selectedServerVal.value = it.name
            prefs(context).edit().putString("server", it.name).apply()
        },
    )
}

/** LazyColumn 안의 서버 자동선택 카드. */
@Composable
internal fun LazyItemScope.AutoServerItem(
    connected: Boolean,
    connectedTitle: String?,
    highlight: ServerItem?,
    selectedServerVal: MutableState<String>,
    context: Context,
    hostPingsVal: MutableState<Map<String, Int>>,
) {
    val autoSelected = selectedServerVal.value == "__auto__"
    val autoConnected = connected && autoSelected
    // While connected in auto mode the card shows the connected server's title, which may differ
    // from the current highlight; otherwise it shows the highlight.
    AutoCard(
        autoSelected,
        autoConnected,
        if (connected && autoSelected) connectedTitle else highlight?.title,
        highlight?.level,
        highlight?.let { hostPingsVal.value.containsKey(it.host) },
        highlight?.let { hostPingsVal.value[it.host] },
        {
            // "__auto__" is the sentinel for automatic choice; while it is selected, no server row
            // is marked as selected.
            selectedServerVal.value = "__auto__"
            prefs(context).edit().putString("server", "__auto__").apply()
        },
    )
}

internal fun navigateTo(screen: String, busyVal: MutableState<Boolean>, panelOpenVal: MutableState<Boolean>, scrVal: MutableState<String>) {
    // Every navigation clears the busy flag and closes the panel first.
    busyVal.value = false; panelOpenVal.value = false
    // Any request for "notices" lands on "main" instead, so this never sets scrVal to "notices";
    // other screen names pass through unchanged.
    scrVal.value = if (screen == "notices") "main" else screen
}

/** 넓은 화면 오른쪽 패널: 하위 화면(split/password/devices/settings/notices) 라우팅. */
@Composable
fun PaneContent(
    context: Context,
    js: JSONObject?,
    connect: Connector,
    scope: CoroutineScope,
    token: String,
    attempts: () -> Unit,
    connected: Boolean,
    highlight: ServerItem?,
    recommend: List<String>,
    autoPool: List<ServerItem>,
    shown: List<ServerItem>,
    servers: List<ServerItem>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    scrVal: MutableState<String>,
    prevScrVal: MutableState<String>,
    cfg: MutableState<JSONObject?>,
    connectedServerVal: MutableState<String>,
    sessionVal: MutableState<String>,
    busyVal: MutableState<Boolean>,
    attStatusVal: MutableState<String>,
    attLogVal: MutableState<String>,
    pings: MutableState<Map<String, Int>>,
    attJobVal: MutableState<Job?>,
    attCountVal: MutableState<String>,
    pending: MutableState<(() -> Unit)?>,
    msg: MutableState<String>,
) {
    when (scrVal.value) {
        "split" -> SplitScreen(context) { scrVal.value = "settings" }
        "password" -> PasswordScreen(
            context,
            token,
            { scrVal.value = prevScrVal.value },
            remember(scope, token, context) { { refreshConfigQuiet(scope, context, token, cfg) } },
        )
        "devices" -> DevicesScreen(
            context,
            token,
            if (connected) "${connectedServerVal.value}-${Profiles.sessionProto(sessionVal.value)}" else "",
            busyVal.value,
            { busyVal.value = false; scrVal.value = "main" },
            {
                // Busy is cleared and the main screen shown before doConnect starts, so its
                // progress shows on main.
                busyVal.value = false; scrVal.value = "main"
                doConnect(connect, scope, highlight, autoPool, shown, recommend, context, attStatusVal, attLogVal, pings, attJobVal, launcher, servers, sessionVal, attCountVal, pending, connectedServerVal, msg, token, cfg)
            },
            { if (connected || sessionVal.value.isNotEmpty()) stopNow(connect, attJobVal, sessionVal) },
            { prevScrVal.value = "devices"; scrVal.value = "password" },
        )
        "settings" -> SettingsScreen(
            context, js?.optJSONObject("account"),
            { scrVal.value = "main" },
            { scrVal.value = "split" },
            { scrVal.value = "main" },
            { scrVal.value = "devices" },
            remember(connect, scope, attempts, token) { { logout(connect, scope, attempts, token) } },
            token, {
                // Recording the origin lets the password screen's back action return to settings;
                // the devices screen does the same.
                prevScrVal.value = "settings"
                scrVal.value = "password"
            },
        )
        else -> NoticesScreen(context) { scrVal.value = "main" }
    }
}
