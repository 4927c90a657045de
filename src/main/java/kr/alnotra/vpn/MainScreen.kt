/*
 * Holds all state for the signed-in screen and routes between the main panel and its sub pages. It
 * shows the config cached in preferences at once. On every recomposition it rebuilds from that
 * config the server list, the protocol tabs, the automatic pool and the automatic pick, then
 * passes them with the remembered state holders to MainPanel or the side pane. LaunchedEffect
 * blocks follow shared flows (VpnState, Api.sessionLost, MainActivity.resumed and inFront,
 * Notices.openPage) to refetch config, send heartbeats, ping servers, reconnect, handle session
 * loss and open dialogs. Screens narrower than 720 dp show one page at a time, and wider ones show
 * the panel beside a tabbed pane.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.alnotra.vpn.MainScreenLabels.AskAutoTitle
import kr.alnotra.vpn.MainScreenLabels.DevNoteConfirm
import kr.alnotra.vpn.MainScreenLabels.DevNoteDismiss
import kr.alnotra.vpn.MainScreenLabels.DevNoteTitle
import kr.alnotra.vpn.MainScreenLabels.OccupiedCloseLabel
import kr.alnotra.vpn.MainScreenLabels.OccupiedToDevicesLabel
import kr.alnotra.vpn.MainScreenLabels.StopText
import kr.alnotra.vpn.MainScreenLabels.StopTitle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ctx is used for preferences and passed down, and token goes to every fetch, heartbeat and the
 * Connector. onLogout runs after a session loss and from the logout action in settings.
 */
@Composable
fun MainScreen(ctx: Context, token: String, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The last config saved under "config" is shown before any fetch. It stays null until one has
    // been saved.
    val cfg = remember { mutableStateOf(prefs(ctx).getString("config", null)?.let { JSONObject(it) }) }
    val msg = remember { mutableStateOf("") }
    // selected holds a server name or AUTO_SERVER, and AUTO_SERVER is also the default when
    // nothing is saved.
    val selected = remember { mutableStateOf(prefs(ctx).getString("server", AUTO_SERVER)) }
    // For example, a saved "foo" that is neither a built-in tab nor "auto" survives only when
    // "proto_extra" also holds "foo". The !! holds because getString returns the given default
    // when the key is missing.
    val proto = remember {
        val saved = prefs(ctx).getString("proto", "auto")!!
        // an unknown saved protocol falls back to "auto"
        mutableStateOf(
            if (!Profiles.TABS.containsKey(saved) && saved != "auto" &&
                prefs(ctx).getString("proto_extra", "") != saved
            ) "auto" else saved
        )
    }
    // trying holds the protocol of the attempt in progress and is empty when none is running. It
    // also stands in for the session protocol in shownProto and on the devices page.
    val trying = remember { mutableStateOf("") }
    val tryingLabel = remember { mutableStateOf("") }
    // connectedServer names the server of the live connection. When it is empty, the title lookup
    // below uses VpnState.sessionServer.
    val connectedServer = remember { mutableStateOf("") }
    val status = VpnState.status.collectAsState()
    val error = VpnState.error.collectAsState()
    // remember keeps one Connector for the life of this composition, so stopAll, watch and every
    // connect call act on the same instance.
    val connector = remember { Connector(ctx, token) }
    // pending holds the action to run after the VPN consent activity returns. The consent launcher
    // below invokes it and then clears it.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    // page picks the visible sub page: "main", "settings", "split", "password", "notices" or
    // "devices".
    val page = remember { mutableStateOf("main") }
    val devicesTooMany = remember { mutableStateOf(false) }
    val occupied = remember { mutableStateOf<List<JSONObject>?>(null) }
    val askMax = remember { mutableStateOf(1) }
    val devicesFromSettings = remember { mutableStateOf(false) }
    // passwordBack is the page the password screen returns to. It is set to "settings" or
    // "devices" just before that screen opens.
    val passwordBack = remember { mutableStateOf("settings") }
    // Incrementing pingRound restarts the ping effect even when the hosts and the status are
    // unchanged.
    val pingRound = remember { mutableStateOf(0) }
    // The pending action runs once after the consent screen returns, whatever the result code, and
    // is then cleared.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        pending.value?.invoke()
        pending.value = null
    }
    // wasConnected records whether the previous status was CONNECTED, which lets the effect below
    // tell a drop from a normal idle state.
    val wasConnected = remember { mutableStateOf(false) }

    // After an unexpected drop, reload the config once
    LaunchedEffect(status.value) {
        val connectedNow = status.value == VpnState.Status.CONNECTED
        // For example, CONNECTED followed by FAILED waits 8 s and refetches. CONNECTED followed by
        // CONNECTING does nothing and sets wasConnected to false, so a later FAILED does not
        // refetch either.
        if (wasConnected.value && !connectedNow && status.value != VpnState.Status.CONNECTING) {
            // A new status within these 8 seconds restarts this effect, which cancels both the
            // refetch and the wasConnected update below. A quick reconnect therefore skips the
            // reload. Fetch failures are ignored.
            delay(8000L)
            try {
                val c = withContext(Dispatchers.IO) { fetchConfig(token) }
                // The config is saved before it is published, so the next launch starts from the
                // same one.
                prefs(ctx).edit().putString("config", c.toString()).apply()
                cfg.value = c
            } catch (e: Exception) {
                // A restarted effect ends here too; it must not write wasConnected after the new one.
                if (e is CancellationException) throw e
            }
        }
        // This also runs after a completed refetch, so the drop is handled only once.
        wasConnected.value = connectedNow
    }

    val lost = Api.sessionLost.collectAsState()
    // null means no session-loss event yet. The pending connect job is cancelled before the
    // connector is stopped, then the session, saved password and login are cleared.
    LaunchedEffect(lost.value) {
        // The first run sees the initial null and does nothing. Any later value, even a repeated
        // one that is emitted as a new object, starts the teardown.
        if (lost.value == null) return@LaunchedEffect
        job.value?.cancel()
        job.value = null
        // The connect job is cancelled first, so it cannot start a tunnel after the connector has
        // stopped.
        connector.stopAll()
        trying.value = ""
        VpnState.session = 0L
        // The state is set only when it is not already idle.
        if (VpnState.status.value != VpnState.Status.IDLE) {
            VpnState.set(VpnState.Status.IDLE)
        }
        VpnState.tooMany.value = false
        // onLogout comes last, after the tunnel, session, status and saved password are cleared.
        SavedLogin.clearPass(ctx)
        onLogout()
    }

    val resumed = MainActivity.resumed.collectAsState()
    val lastFetch = remember { mutableStateOf(0L) }
    // The effect is keyed on the resumed value, so every change of that flow is one chance to
    // refetch, subject to the 60 s window.
    LaunchedEffect(resumed.value) {
        // Resumes within 60 s of the last fetch do not refetch.
        if (System.currentTimeMillis() - lastFetch.value < 60000L) return@LaunchedEffect
        lastFetch.value = System.currentTimeMillis()
        refresh(scope, pingRound, ctx, token, cfg, msg)
    }

    val langNow = L.lang.value
    // langFetched starts as the language at first composition, so the effect below fetches only
    // after a real change.
    val langFetched = remember { mutableStateOf(langNow) }
    LaunchedEffect(langNow) {
        // This skips the first run, where the language has not changed. Updating lastFetch also
        // holds off the resume refetch for 60 s.
        if (langNow == langFetched.value) return@LaunchedEffect
        langFetched.value = langNow
        lastFetch.value = System.currentTimeMillis()
        refresh(scope, pingRound, ctx, token, cfg, msg)
    }

    val inFront = MainActivity.inFront.collectAsState()
    // restingNow is a key of the heartbeat loop, so connecting or connecting successfully cancels
    // it and returning to rest restarts it.
    val restingNow = status.value == VpnState.Status.IDLE || status.value == VpnState.Status.FAILED
    // The loop runs only while the app is in front and the tunnel is idle or failed. Any key
    // change cancels it, and each resume sends one heartbeat at once.
    LaunchedEffect(inFront.value, restingNow, resumed.value) {
        if (!inFront.value || !restingNow) return@LaunchedEffect
        while (true) {
            withContext(Dispatchers.IO) { pingServer(token) }
            // The delay is the point where a key change cancels the loop between heartbeats.
            delay(60000L)
        }
    }

    // Everything from here to the tab list is rebuilt from the config on every recomposition, not
    // remembered.
    val c = cfg.value
    val servers = mutableListOf<ServerItem>()
    if (c != null) {
        c.optJSONArray("servers")?.let { arr ->
            for (i in 0 until arr.length()) {
                // The second ServerItem argument marks legacy servers: false here, true for
                // "legacy_servers".
                servers.add(ServerItem(arr.getJSONObject(i), false))
            }
        }
        val legacy = mutableListOf<ServerItem>()
        c.optJSONArray("legacy_servers")?.let { arr ->
            for (i in 0 until arr.length()) {
                legacy.add(ServerItem(arr.getJSONObject(i), true))
            }
        }
        // For example, servers [A, B] and legacy [L] give [L, A, B] when "legacy_first" is true,
        // and [A, B, L] otherwise or when the key is missing.
        if (c.optBoolean("legacy_first")) {
            // legacy_first puts the legacy servers ahead of the regular ones.
            servers.addAll(0, legacy)
        } else {
            servers.addAll(legacy)
        }
    }
    // recommend entries are compared with the values of Profiles.tabsFor, and their order matters:
    // the first entry drives the auto prompt below. A missing key gives an empty list.
    val recommend = c?.optJSONArray("recommend")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
        ?: emptyList()
    val tabOrder = c?.optJSONArray("tabs")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
        ?: emptyList()
    // Tab labels and UI settings are pushed into their holders on every recomposition, with null
    // when there is no config or no such key.
    Profiles.updateTabLabels(c?.optJSONObject("tab_labels"))
    UiCfg.update(ctx, c?.optJSONObject("ui"))
    // Extra tab names from the config follow the built-in tabs. "auto" and names that are already
    // built in are excluded.
    val allTabs = Profiles.TABS.keys.toList() +
        tabOrder.filter { it != "auto" && !Profiles.TABS.containsKey(it) }
    // only tabs that some server supports, in the configured order
    val tabs = allTabs.filter { tab ->
        servers.any { s -> Profiles.protocols(s.json, recommend).any { Profiles.tabsFor(tab).contains(it) } }
    }.sortedWith(compareBy { tab ->
        val i = tabOrder.indexOf(tab)
        // Tabs missing from the configured order get their built-in index plus 99, so they sort
        // after every listed tab while the list has fewer than 100 entries. For example, order [b,
        // a] over [a, b, c] gives b=0, a=1, c=101.
        if (i < 0) allTabs.indexOf(tab) + 99 else i
    })
    // For example, with the "auto" protocol every server is shown; with any other protocol only
    // servers for which Profiles.protocols returns a value in that tab's list are shown.
    val shown = if (proto.value == "auto") {
        servers
    } else {
        servers.filter { s ->
            Profiles.protocols(s.json, recommend).any { Profiles.tabsFor(proto.value).contains(it) }
        }
    }
    // pings maps a host to its last measured time. Only successful results are added, and entries
    // are never removed.
    val pings = remember { mutableStateOf(emptyMap<String, Int>()) }
    // Legacy and no_auto servers are left out of automatic choice unless nothing else is shown, so
    // the pool is never empty while shown isn't.
    val pool = shown.filter { !it.legacy && !it.json.optBoolean("no_auto") }.ifEmpty { shown }
    // Penalized servers are dropped next, with the same fallback to the unfiltered pool.
    val autoPool = pool.filter { !SrvPenalty.active(ctx, it.name) }.ifEmpty { pool }
    // best may be null when autoPool is empty, which is only when shown is empty, and then pick is
    // null too.
    val best = bestServer(autoPool, pings.value)
    // prefer the last working server unless it is clearly worse than the best one
    val pick = run {
        // The last working server is looked up by name in autoPool, so a server dropped by the
        // protocol filter or by a penalty is never reused here.
        val lastOk = prefs(ctx).getString("last_ok_server", null)?.let { name ->
            autoPool.firstOrNull {
                // The remembered server is reused only while it is still in autoPool and its level
                // label is neither of the two excluded labels.
                it.name == name && it.level?.first != "\ubc14\uc068" && it.level?.first != "\uc810\uac80 \uc911"
            }
        }
        val lastPing = lastOk?.let { pings.value[it.host] }
        val bestPing = best?.let { pings.value[it.host] }
        // Two known level labels rank 0 and 1; any other label, or none, ranks 2.
        val rank = remember {
            { s: ServerItem ->
                when (s.level?.first) {
                    "\ucf8c\uc801" -> 0
                    "\uc6d0\ud65c" -> 1
                    else -> 2
                }
            }
        }
        // The last working server is kept only when both pings are known, it is at most 30 ms
        // slower than the best, and its rank is no worse. For example, best 40 ms and last 65 ms
        // keeps the last server (65 <= 70), while 75 ms switches to the best. best is non-null
        // here because bestPing came from it.
        if (lastOk != null && lastPing != null && bestPing != null && lastPing <= bestPing + 30 &&
            rank(lastOk) <= rank(best!!)
        ) lastOk else best
    }

    // fixedUser is true only for an explicit true under "fixed_user". It also chooses the legacy
    // list layout in MainPanel.
    val fixedUser = c?.optBoolean("fixed_user") == true
    // fixedFirst follows the order above, so with "legacy_first" off it is the first legacy server
    // after all regular ones.
    val fixedFirst = servers.firstOrNull { it.legacy }
    LaunchedEffect(fixedUser, fixedFirst?.name) {
        // A fixed user still on automatic selection is pinned to the first legacy server, and the
        // choice is stored.
        if (fixedUser && selected.value == AUTO_SERVER) {
            if (fixedFirst != null) {
                selected.value = fixedFirst.name
                prefs(ctx).edit().putString("server", fixedFirst.name).apply()
            }
        }
    }

    val askAuto = remember { mutableStateOf(false) }
    // Keyed on whether a config exists, so this runs once the first config is available and again
    // when the fixed-user flag changes.
    LaunchedEffect(c != null, fixedUser) {
        if (c == null) return@LaunchedEffect
        val p = prefs(ctx)
        // This is a one-shot flag, removed before use. Fixed users keep their server and protocol.
        if (p.getBoolean("reset_on_login", false)) {
            p.edit().remove("reset_on_login").apply()
            // proto_extra is cleared together with the protocol, so the saved state matches the
            // "auto" value just set.
            if (!fixedUser) {
                selected.value = AUTO_SERVER
                proto.value = "auto"
                p.edit().putString("server", AUTO_SERVER).putString("proto", "auto")
                    .putString("proto_extra", "").apply()
            }
        }
        // The marker is written before checking, so the question comes at most once per marker
        // value, even if it is dismissed. It applies only when a manual protocol does not cover
        // the first recommended one.
        if (p.getString("auto_prompt_ver", "") != "0.3.94") {
            // When the stored marker differs from this fixed value, it is replaced before anything
            // else, so the question is asked at most once per marker value.
            p.edit().putString("auto_prompt_ver", "0.3.94").apply()
            val first = recommend.firstOrNull()
            if (!fixedUser && proto.value != "auto" && first != null &&
                !Profiles.tabsFor(proto.value).contains(first)
            ) {
                // With split tunneling on, the protocol is switched to auto without asking.
                if (Split.anyOn(ctx)) {
                    proto.value = "auto"
                    p.edit().putString("proto", "auto").putString("proto_extra", "").apply()
                } else {
                    askAuto.value = true
                }
            }
        }
    }
    // The dialog stays composed while askAuto is true. Both buttons and a dismiss set it back to
    // false.
    if (askAuto.value) {
        AlertDialog(
            onDismissRequest = { askAuto.value = false },
            confirmButton = { AskAutoConfirm(ctx, askAuto, proto) },
            dismissButton = { AskAutoDismiss(askAuto) },
            title = { AskAutoTitle() },
            text = { AskAutoText(proto) },
        )
    }

    // current is the server that the power button and reconnects use. It is null only when pick is
    // null and no selected server is shown.
    val current = if (selected.value != AUTO_SERVER) {
        // A selected server hidden by the protocol filter falls back to the automatic pick.
        shown.firstOrNull { it.name == selected.value } ?: pick
    } else {
        pick
    }

    // Pinging reruns when the server hosts change, when the tunnel comes to rest, or when
    // pingRound is bumped. Results merge into the map, so entries for removed hosts stay.
    LaunchedEffect(
        servers.joinToString { it.host },
        status.value == VpnState.Status.IDLE || status.value == VpnState.Status.FAILED,
        pingRound.value,
    ) {
        // No pinging happens while connecting or connected, so tunnel traffic does not affect the
        // measured times.
        if (servers.isNotEmpty() &&
            (status.value == VpnState.Status.IDLE || status.value == VpnState.Status.FAILED)
        ) {
            // Each result is merged into a new map as it arrives, so rows update one host at a
            // time rather than after the whole round.
            Pinger.all(servers.map { it.host }) { host, ms ->
                if (ms != null) pings.value = pings.value + (host to ms)
            }
        }
    }

    val autoReconnect = remember { mutableStateOf(false) }
    // watch() is called once for each change into CONNECTED; other statuses return at once.
    LaunchedEffect(status.value) {
        if (status.value != VpnState.Status.CONNECTED) return@LaunchedEffect
        // When watch() returns true the tunnel is reconnected through the effect below.
        if (connector.watch()) {
            autoReconnect.value = true
        }
    }

    // Auto protocol with auto server gives "auto", a chosen protocol with auto server gives
    // "proto", a chosen server with auto protocol gives "server", and both chosen gives "manual".
    Api.mode = when {
        // For example, protocol "ikev2" with AUTO_SERVER gives "proto", and protocol "auto" with a
        // named server gives "server".
        proto.value == "auto" && selected.value == AUTO_SERVER -> "auto"
        proto.value != "auto" && selected.value == AUTO_SERVER -> "proto"
        proto.value == "auto" -> "server"
        else -> "manual"
    }
    // Api.mode and Api.split are global fields rewritten on every recomposition, so they always
    // match the current selection.
    Api.split = Split.tag(ctx)

    val tooManyNow = VpnState.tooMany.collectAsState()
    // The flag is reset first so the next signal triggers again. With no other-device list, or an
    // empty one, the devices page opens instead of the dialog.
    LaunchedEffect(tooManyNow.value) {
        if (!tooManyNow.value) return@LaunchedEffect
        VpnState.tooMany.value = false
        // otherDevices returns a pair of the other devices' entries and the plan's device count,
        // or null, which is handled like an empty list.
        val other = otherDevices(token, 5000L)
        if (other != null && other.first.isNotEmpty()) {
            // The plan size shown is never below 1.
            askMax.value = other.second.coerceAtLeast(1)
            occupied.value = other.first
        } else {
            devicesTooMany.value = true
            page.value = "devices"
        }
    }

    LaunchedEffect(autoReconnect.value) {
        // The flag is cleared before connecting so a later watch() result can trigger again.
        if (autoReconnect.value) {
            autoReconnect.value = false
            // Reconnect uses the current selection and pool, the same arguments as a connect
            // started from the devices page.
            doConnect(
                connector, scope, current, autoPool, shown, recommend, ctx, proto, selected, pings, job,
                consent, servers, trying, tryingLabel, pending, connectedServer, msg, token, cfg,
            )
        }
    }

    val connected = status.value == VpnState.Status.CONNECTED
    // CONNECTED_ENGINE counts as still connecting, so the panel shows progress until the status
    // reaches CONNECTED.
    val connecting = status.value == VpnState.Status.CONNECTING ||
        status.value == VpnState.Status.CONNECTED_ENGINE
    // For example, with connectedServer empty and sessionServer "s1", the title of server "s1" is
    // used; if no server matches, current's title is used, and then an empty string.
    val connectedTitle = servers.firstOrNull {
        // An empty connectedServer falls back to the server of the current session.
        it.name == connectedServer.value.ifEmpty { VpnState.sessionServer }
    }?.title ?: current?.title ?: ""
    // shownProto prefers the live session's protocol and falls back to the protocol being tried;
    // MainPanel shows it as the protocol name.
    val shownProto = VpnState.sessionProto.ifEmpty { trying.value }

    val confirmStop = remember { mutableStateOf(false) }
    val account = c?.optJSONObject("account")
    // A missing "active" key does not lock. Only an explicit false does, or "locked".
    val locked = c?.optBoolean("locked") == true ||
        (account != null && account.has("active") && !account.optBoolean("active"))

    val showLocked = remember { mutableStateOf(false) }
    if (showLocked.value) {
        AlertDialog(
            onDismissRequest = { showLocked.value = false },
            confirmButton = { LockedConfirm(showLocked) },
            title = { LockedTitle(account) },
            text = { LockedText(account) },
        )
    }

    // Any positive devNote value shows the dialog, and dismissing it resets the value to 0, which
    // closes it.
    val devNote = VpnState.devNote.collectAsState()
    if (devNote.value > 0) {
        AlertDialog(
            onDismissRequest = { VpnState.devNote.value = 0 },
            confirmButton = { DevNoteConfirm() },
            dismissButton = { DevNoteDismiss() },
            title = { DevNoteTitle() },
            text = { DevNoteText(devNote) },
        )
    }

    // StopConfirm receives the connector, job and trying, so the stop itself runs from that button
    // rather than here.
    if (confirmStop.value) {
        AlertDialog(
            onDismissRequest = { confirmStop.value = false },
            confirmButton = { StopConfirm(connector, confirmStop, job, trying) },
            dismissButton = { StopDismiss(confirmStop) },
            title = { StopTitle() },
            text = { StopText() },
        )
    }

    val openNotices = Notices.openPage.collectAsState()
    // The flag is cleared after navigating, so the next request to open notices triggers again.
    LaunchedEffect(openNotices.value) {
        if (openNotices.value) {
            page.value = "notices"
            Notices.openPage.value = false
        }
    }

    // A non-null occupied list shows this dialog. Its text lists at most three devices, each as
    // device, server and protocol, and both buttons clear the list so the dialog closes.
    occupied.value?.let { list ->
        AlertDialog(
            onDismissRequest = { occupied.value = null },
            confirmButton = {
                TextButton(onClick = {
                    occupied.value = null
                    devicesTooMany.value = true
                    page.value = "devices"
                }) { OccupiedToDevicesLabel() }
            },
            dismissButton = {
                TextButton(onClick = { occupied.value = null }) { OccupiedCloseLabel() }
            },
            title = {
                Text(
                    L.t(
                        "\ub2e4\ub978 \uae30\uae30\uc5d0\uc11c \uc811\uc18d \uc911\uc785\ub2c8\ub2e4 ({0}\ub300 \uc694\uae08\uc81c)",
                        askMax.value,
                    )
                )
            },
            text = {
                Text(
                    list.take(3).joinToString("\n") {
                        "\u00b7 " + it.optString("device") + " \u2014 " + it.optString("server") + " " +
                            it.optString("proto")
                    } + L.t(
                        "\n\n\uc124\uc815 \u2192 \ub0b4 \uc811\uc18d \uae30\uae30\uc5d0\uc11c \ud655\uc778 \ud6c4 \ub04a\uace0 \ub2e4\uc2dc \uc5f0\uacb0\ud574 \uc8fc\uc138\uc694."
                    )
                )
            },
        )
    }

    // The 720 dp threshold decides both the layout and showSite in MainPanel.
    val wide = LocalConfiguration.current.screenWidthDp >= 720
    // On narrow screens each sub page returns early, so the main panel is not composed with it.
    if (!wide) {
        // on narrow screens sub pages take the whole screen
        when (page.value) {
            "settings" -> {
                SettingsScreen(
                    ctx,
                    c?.optJSONObject("account"),
                    { page.value = "main" },
                    { page.value = "split" },
                    { page.value = "notices" },
                    {
                        devicesFromSettings.value = true
                        page.value = "devices"
                    },
                    { logout(connector, scope, onLogout, token) },
                    token,
                    {
                        passwordBack.value = "settings"
                        page.value = "password"
                    },
                )
                // Returning here skips MainPanel, so the sub page is the only content on narrow
                // screens.
                return
            }
            "split" -> {
                SplitScreen(ctx) { page.value = "settings" }
                return
            }
            "password" -> {
                // After a password change the config is refreshed through refreshConfigQuiet, and
                // back returns to the page stored in passwordBack.
                PasswordScreen(ctx, token, { page.value = passwordBack.value }, {
                    refreshConfigQuiet(scope, ctx, token, cfg)
                })
                return
            }
            "notices" -> {
                NoticesScreen(ctx) { page.value = "main" }
                return
            }
            "devices" -> {
                // While connected, the devices page gets a tag of server name, a dash and the
                // session protocol of trying; otherwise it gets an empty string.
                DevicesScreen(
                    ctx,
                    token,
                    if (connected) connectedServer.value + "-" + Profiles.sessionProto(trying.value) else "",
                    devicesTooMany.value,
                    {
                        devicesTooMany.value = false
                        // Back returns to whichever page opened the devices list.
                        page.value = if (devicesFromSettings.value) "settings" else "main"
                    },
                    {
                        devicesTooMany.value = false
                        page.value = "main"
                        // This callback returns to the main page and reconnects with the same
                        // arguments that autoReconnect uses.
                        doConnect(
                            connector, scope, current, autoPool, shown, recommend, ctx, proto, selected, pings,
                            job, consent, servers, trying, tryingLabel, pending, connectedServer, msg, token, cfg,
                        )
                    },
                    {
                        // The stop runs only when there is something to stop: a connection or an
                        // attempt in progress.
                        if (connected || trying.value.isNotEmpty()) {
                            stopNow(connector, job, trying)
                        }
                    },
                    {
                        passwordBack.value = "devices"
                        page.value = "password"
                    },
                )
                return
            }
        }
    }

    // Several arguments are passed under other names: fixedUser becomes showLegacy, wide becomes
    // showSite, shownProto becomes protocol, proto becomes selectedTab, status becomes statusState
    // and error becomes failureState.
    val content: @Composable (Modifier) -> Unit = { mod ->
        MainPanel(
            locked, connected, current, ctx, fixedUser, shown, connectedTitle, pick, wide, scope, token, page,
            pingRound, cfg, msg, c, connecting, connector, recommend, autoPool, servers, consent, shownProto,
            status, confirmStop, job, trying, showLocked, askMax, occupied, proto, selected, pings, tryingLabel,
            pending, connectedServer, error, devicesFromSettings, devicesTooMany, account, tabs, mod,
        )
    }
    // By this point a narrow screen can only be on "main" or an unknown page, and either way shows
    // the full-screen panel.
    if (!wide) {
        content(Modifier.fillMaxSize())
        return
    }

    // wide layout: main panel on the left, tabbed pane on the right
    val sideTab = when (page.value) {
        "split", "settings" -> "settings"
        "password" -> passwordBack.value
        "devices" -> "devices"
        else -> "notices"
    }
    // The unread count drives the red dot on the notices tab, in the same way the bell uses it in
    // MainPanel.
    val unread = Notices.unread.collectAsState()
    Row(Modifier.fillMaxSize().background(Brand.bg)) {
        // The panel takes 42% of the width, kept between 400 and 560 dp. For example, 1000 dp
        // gives 420, 1400 dp gives 560 and 800 dp gives 400.
        val panelWidth = (LocalConfiguration.current.screenWidthDp * 0.42f).coerceIn(400f, 560f).dp
        // For example, a 1000 dp screen gives a 420 dp panel, so the pane to the right of the
        // divider gets about 579 dp.
        content(Modifier.width(panelWidth).fillMaxHeight())
        // A 1 dp vertical divider between the panel and the pane.
        Box(Modifier.width(1.dp).fillMaxHeight().background(Color(0xFFDDE2EC)))
        Column(Modifier.weight(1f).fillMaxHeight().background(Color.White)) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xFFE8ECF3)).statusBarsPadding()
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            ) {
                // The tab whose key equals sideTab is highlighted. "split" counts as settings,
                // "password" as the page it was opened from, and "main" falls back to notices.
                listOf(
                    "notices" to L.t("\uacf5\uc9c0"),
                    "settings" to L.t("\uc124\uc815"),
                    "devices" to L.t("\ub0b4 \uc811\uc18d \uae30\uae30"),
                ).forEach { (key, label) ->
                    val on = sideTab == key
                    // navigateTo gets the same device flags as the narrow-screen paths, so the
                    // devices page opened from a tab knows where it came from.
                    Row(
                        Modifier.clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                            .background(if (on) Color.White else Color.Transparent)
                            .clickable { navigateTo(key, devicesTooMany, devicesFromSettings, page) }
                            .padding(horizontal = 18.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            label,
                            color = if (on) Brand.text else Brand.muted,
                            fontSize = 15.sp,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                        )
                        // Only the notices tab can show a dot, and only while the unread count is
                        // above zero.
                        if (key == "notices" && unread.value > 0) {
                            Box(
                                Modifier.padding(start = 5.dp).size(7.dp).clip(RoundedCornerShape(50))
                                    .background(Brand.red)
                            )
                        }
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // LocalInPane is 2 for the split and password pages and 1 for the others, so
                // content inside the pane can tell these two cases apart.
                CompositionLocalProvider(
                    LocalInPane provides (if (page.value != "split" && page.value != "password") 1 else 2)
                ) {
                    // PaneContent renders the page chosen by page.value and gets the same
                    // connection state holders as the narrow layout, so connects and stops from
                    // the pane act on the same job, connector and consent launcher.
                    PaneContent(
                        ctx, c, connector, scope, token, onLogout, connected, current, recommend, autoPool, shown,
                        servers, consent, page, passwordBack, cfg, connectedServer, trying, devicesTooMany, proto,
                        selected, pings, job, tryingLabel, pending, msg,
                    )
                }
            }
        }
    }
}
