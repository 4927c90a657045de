/*
 * Provides the click handlers and composables for a VPN client's server list and for the
 * right-hand pane on wide screens. All of them share Compose MutableState objects owned by the
 * caller. Server rows and the auto-select card write the chosen server name, or the AUTO_SERVER
 * sentinel, to the same "server" preference. PaneContent picks a sub-screen from page.value, and
 * the screens' callbacks move between them by setting page.value again. Before opening the
 * password screen, a caller stores its own page name in passwordBack so the back action can return
 * there.
 */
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

/**
 * Passes the shared ping round, config and message state through to refresh, then starts the
 * notices reload in its own coroutine on the same scope.
 */
internal fun onRefreshClick(
    scope: CoroutineScope,
    pingRound: MutableState<Int>,
    context: Context,
    token: String,
    cfg: MutableState<JSONObject?>,
    msg: MutableState<String>,
) {
    refresh(scope, pingRound, context, token, cfg, msg)
    // refreshNotices is not awaited, so it runs alongside the refresh.
    scope.launch { refreshNotices(context, token) }
}
/**
 * Stores the choice under two keys: "proto" always gets p, while "proto_extra" is empty when p is
 * one of Profiles.TABS and is p itself otherwise.
 */
internal fun onProtoSelected(context: Context, protoVal: MutableState<String>, p: String) {
    protoVal.value = p
    prefs(context).edit().putString("proto", p)
        .putString("proto_extra", if (p in Profiles.TABS) "" else p).apply()
}

/** 단일 서버 행 — 연결 여부 판단, 표시 문자열/핑 조합, 선택 상태와 저장을 한 곳에서. */
@Composable
internal fun ServerItemRow(
    connected: Boolean,
    connectedServerVal: MutableState<String>,
    selectedServerVal: MutableState<String>,
    hostPingsVal: MutableState<Map<String, Int>>,
    context: Context,
    highlight: ServerItem?,
    item: ServerItem,
) {
    // Both checks are needed, so a leftover connectedServer name does not label a row "connected"
    // once the tunnel is down.
    val isConn = connected && item.name == connectedServerVal.value
    // A row is highlighted only outside auto mode and only when its name matches the highlight.
    // The first ping argument says whether the host has any entry in the ping map. The second is
    // the stored value, or null when the host has none.
    ServerRow(
        item.title,
        if (isConn) L.t("연결됨 · {0}", item.sub) else item.sub,
        item.country,
        selectedServerVal.value != AUTO_SERVER && item.name == highlight?.name,
        item.level,
        hostPingsVal.value.containsKey(item.host),
        hostPingsVal.value[item.host],
        item.chips,
        {
            // This writes the same "server" key that the auto card overwrites with AUTO_SERVER, so
            // at any time the saved choice is either one server name or the sentinel.
            selectedServerVal.value = item.name
            prefs(context).edit().putString("server", item.name).apply()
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
    val autoSelected = selectedServerVal.value == AUTO_SERVER
    val autoConnected = connected && autoSelected
    // Shows connectedTitle only while connected in auto mode, and otherwise the highlight's title.
    // With no highlight, the title, level and both ping arguments are all null.
    AutoCard(
        autoSelected,
        autoConnected,
        if (connected && autoSelected) connectedTitle else highlight?.title,
        highlight?.level,
        highlight?.let { hostPingsVal.value.containsKey(it.host) },
        highlight?.let { hostPingsVal.value[it.host] },
        {
            // AUTO_SERVER is the sentinel for automatic choice; while it is selected, no server row
            // is marked as selected.
            selectedServerVal.value = AUTO_SERVER
            prefs(context).edit().putString("server", AUTO_SERVER).apply()
        },
    )
}

internal fun navigateTo(screen: String, devicesTooMany: MutableState<Boolean>, devicesFromSettings: MutableState<Boolean>, page: MutableState<String>) {
    // Every navigation clears both devices-page flags first.
    devicesTooMany.value = false; devicesFromSettings.value = false
    // Any request for "notices" lands on "main" instead, so this never sets page to "notices";
    // other screen names pass through unchanged.
    page.value = if (screen == "notices") "main" else screen
}

/** 넓은 화면 오른쪽 패널: 하위 화면(split/password/devices/settings/notices) 라우팅. */
@Composable
fun PaneContent(
    context: Context,
    config: JSONObject?,
    connector: Connector,
    scope: CoroutineScope,
    token: String,
    onLogout: () -> Unit,
    connected: Boolean,
    current: ServerItem?,
    recommend: List<String>,
    autoPool: List<ServerItem>,
    shown: List<ServerItem>,
    servers: List<ServerItem>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    page: MutableState<String>,
    passwordBack: MutableState<String>,
    cfg: MutableState<JSONObject?>,
    connectedServer: MutableState<String>,
    trying: MutableState<String>,
    devicesTooMany: MutableState<Boolean>,
    proto: MutableState<String>,
    selected: MutableState<String>,
    pings: MutableState<Map<String, Int>>,
    job: MutableState<Job?>,
    tryingLabel: MutableState<String>,
    pending: MutableState<(() -> Unit)?>,
    msg: MutableState<String>,
) {
    // Besides the four named pages, every other value, "main" included, falls through to
    // NoticesScreen.
    when (page.value) {
        "split" -> SplitScreen(context) { page.value = "settings" }
        "password" -> PasswordScreen(
            context,
            token,
            { page.value = passwordBack.value },
            remember(scope, token, context) { { refreshConfigQuiet(scope, context, token, cfg) } },
        )
        "devices" -> DevicesScreen(
            context,
            token,
            if (connected) "${connectedServer.value}-${Profiles.sessionProto(trying.value)}" else "",
            devicesTooMany.value,
            { devicesTooMany.value = false; page.value = "main" },
            {
                devicesTooMany.value = false; page.value = "main"
                // The flag is cleared and the pane returns to main before doConnect runs, so the
                // connect attempt does not start from the devices page.
                doConnect(connector, scope, current, autoPool, shown, recommend, context, proto, selected, pings, job, launcher, servers, trying, tryingLabel, pending, connectedServer, msg, token, cfg)
            },
            { if (connected || trying.value.isNotEmpty()) stopNow(connector, job, trying) },
            { passwordBack.value = "devices"; page.value = "password" },
        )
        "settings" -> SettingsScreen(
            context, config?.optJSONObject("account"),
            { page.value = "main" },
            { page.value = "split" },
            { page.value = "main" },
            { page.value = "devices" },
            remember(connector, scope, onLogout, token) { { logout(connector, scope, onLogout, token) } },
            token, {
                // passwordBack has to be set before page changes, because PasswordScreen's back
                // callback copies it into page.value. The devices branch does the same with
                // "devices".
                passwordBack.value = "settings"
                page.value = "password"
            },
        )
        else -> NoticesScreen(context) { page.value = "main" }
    }
}
