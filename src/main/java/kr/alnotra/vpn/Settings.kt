/*
 * Builds the settings screens as Compose UI: the main settings menu, the split-tunnelling setup,
 * the list of sessions logged in with this account, and the password change form. Each screen
 * registers a BackHandler that calls its onBack callback. Each keeps its UI state in remember
 * blocks and runs network or package work on Dispatchers.IO from a composition-bound coroutine
 * scope, writing the result back into state so the next recomposition shows it. Navigation between
 * screens is left entirely to the callbacks passed in, such as onSplit, onDevices and onPassword.
 * The shared label lambdas and the helpers PasswordField, SettingsRow and installedApps feed these
 * screens.
 */
package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 뒤로 가기 화살표 아이콘
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("뒤로"), tint = Brand.text) }
/**
 * Draws the same arrow and accessibility label as backIcon, differing only in the white tint.
 */
internal val backIconWhite: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("뒤로"), tint = Color.White) }

// ── 설정 화면 ──

private val sendReportLabel: @Composable () -> Unit = { Text(L.t("문제 보내기")) }
/**
 * Body of the report dialog before sending. Once sending starts, it is replaced by a progress text
 * and then by the string the request returns.
 */
private val reportDescription: @Composable () -> Unit = { Text(L.t("연결이 안 되는 원인을 찾을 수 있게 앱 기록(연결 시도·오류 내용)을 바람넷으로 보냅니다. 비밀번호는 보내지 않습니다.\n\n보낼까요?")) }
/**
 * Lambdas with a RowScope receiver fit the content slot of TextButton, while the plain ones fill
 * AlertDialog title/text slots or are passed to ProvideTextStyle. Each calls L.t when composed, so
 * it follows the current language.
 */
private val sendLabel: @Composable RowScope.() -> Unit = { Text(L.t("보내기")) }
private val cancelLabel: @Composable RowScope.() -> Unit = { Text(L.t("취소")) }
private val languageLabel: @Composable () -> Unit = { Text(L.t("언어")) }
private val closeLabel: @Composable RowScope.() -> Unit = { Text(L.t("닫기")) }
private val logoutWarning: @Composable () -> Unit = { Text(L.t("로그아웃하면 VPN 연결도 끊깁니다.")) }
private val logoutLabel: @Composable () -> Unit = { Text(L.t("로그아웃")) }
/**
 * Red variant of the logout text, used as the confirm button of the logout dialog.
 */
private val logoutRedLabel: @Composable RowScope.() -> Unit = { Text(L.t("로그아웃"), color = Brand.red) }
private val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(L.t("취소")) }
private val passwordChangedText: @Composable () -> Unit = { Text(L.t("비밀번호를 바꿨습니다")) }
private val reloginNotice: @Composable () -> Unit = { Text(L.t("다른 기기는 새 비밀번호로 다시 로그인해 주세요.")) }
private val confirmLabel: @Composable RowScope.() -> Unit = { Text(L.t("확인")) }
private val findAppLabel: @Composable () -> Unit = { Text(L.t("앱 찾기")) }
/**
 * Label for the SplitScreen button that bulk-adds the preset Split.CHINA_APPS packages.
 */
private val chinaAppsLabel: @Composable RowScope.() -> Unit = { Text(L.t("중국 앱 고르기")) }

/**
 * Shows the settings menu. It holds two dialogs as local state: the report dialog moves from
 * description to sending to result, and the logout dialog asks for confirmation before calling
 * onLogout. The account card appears only when account is non-null.
 */
@Composable
fun SettingsScreen(ctx: Context, account: JSONObject?, onBack: () -> Unit, onSplit: () -> Unit, onNotices: () -> Unit,
                   onDevices: () -> Unit, onLogout: () -> Unit, token: String, onPassword: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Local copy of L.choice, so picking a language recomposes the segmented control right away
    // while L.set stores the choice.
    var lang by remember { mutableStateOf(L.choice) }
    var askReport by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    var askLogout by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        PageTop(L.t("설정"), onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Account section is skipped entirely when no account JSON was passed.
            if (account != null) {
                Text(L.t("계정"), color = Brand.muted, fontSize = 13.sp)
                AccountBar(account, Modifier.clip(RoundedCornerShape(14.dp)).background(Brand.headerBrush))
            }
            SectionCard(Modifier.fillMaxWidth()) {
                ProvideTextStyle(TextStyle(color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Bold), languageLabel)
                Spacer(Modifier.height(8.dp))
                // 언어 이름은 그 언어로 적는다
                Segmented(listOf(L.AUTO, "ko", "en", "zh"), lang, {
                    // Only the AUTO option goes through translation. The else branch covers "zh",
                    // because the list above has exactly four entries.
                    when (it) { L.AUTO -> L.t("자동"); "ko" -> "한국어"; "en" -> "English"; else -> "中文" }
                }) { lang = it; L.set(ctx, it) }
            }
            SectionCard(Modifier.fillMaxWidth()) {
                // Split.summary is read on every recomposition, so the subtitle shows whatever
                // SplitScreen saved when the user comes back.
                SettingsRow({ Text(L.t("분할 터널링")) }, Split.summary(ctx), onClick = onSplit)
                SettingsRow({ Text(L.t("공지")) }, null, onClick = onNotices)
                SettingsRow({ Text(L.t("내 접속 기기")) }, L.t("내 아이디로 접속 중인 기기 보기·끊기"), onClick = onDevices)
                SettingsRow({ Text(L.t("비밀번호 바꾸기")) }, null, onClick = onPassword)
                // Only opens the confirmation dialog; nothing is sent until its send button is
                // pressed.
                SettingsRow(sendReportLabel, L.t("안 될 때 누르면 앱 기록을 누리차이나로 보냅니다")) { askReport = true }
                // Third argument colours the logout title red through SettingsRow's color
                // parameter.
                SettingsRow(logoutLabel, null, Brand.red) { askLogout = true }
            }
        }
    }
    // While sending is true, outside taps are ignored and cancel is disabled, so the dialog stays
    // open until the request returns. Closing after a result clears it, so the next opening starts
    // again at the description.
    if (askReport) AlertDialog(
        onDismissRequest = { if (!sending) { askReport = false; result = null } },
        title = sendReportLabel,
        text = { val r = result; if (r != null) Text(r) else if (sending) Text(L.t("보내는 중…")) else reportDescription() },
        confirmButton = {
            if (result != null) TextButton(onClick = { askReport = false; result = null }, content = closeLabel)
            else TextButton(onClick = {
                sending = true
                scope.launch {
                    // The string from sendUserProblem is shown as-is as the dialog body.
                    // rememberCoroutineScope cancels this job if the screen leaves composition.
                    result = withContext(Dispatchers.IO) { sendUserProblem(ctx, token) }
                    sending = false
                }
            }, enabled = !sending, content = sendLabel)
        },
        dismissButton = {
            if (result == null) TextButton(onClick = { askReport = false }, enabled = !sending, content = cancelLabel)
        },
    )
    // askLogout is cleared before onLogout, so the dialog is gone whatever the callback does next.
    if (askLogout) AlertDialog(
        onDismissRequest = { askLogout = false },
        title = logoutLabel,
        text = logoutWarning,
        confirmButton = { TextButton(onClick = { askLogout = false; onLogout() }, content = logoutRedLabel) },
        dismissButton = { TextButton(onClick = { askLogout = false }, content = cancelDialogLabel) },
    )
}

/**
 * Makes the whole row clickable. The title slot is styled through ProvideTextStyle with the given
 * color, and sub adds an optional muted second line.
 */
@Composable
private fun SettingsRow(title: @Composable () -> Unit, sub: String?, color: Color = Brand.text, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            ProvideTextStyle(TextStyle(color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium), title)
            if (sub != null) Text(sub, color = Brand.muted, fontSize = 12.sp)
        }
        // Decorative chevron only; the click target is the whole Row.
        Text("›", color = Brand.muted, fontSize = 18.sp)
    }
}

/** 실행할 수 있는 앱(이 앱 빼고) — 이름순, 패키지마다 하나. */
fun installedApps(ctx: Context): List<AppInfo> {
    // Queries every launcher activity and drops this app's own package. distinctBy keeps the first
    // activity of each package, so an app with two launcher entries appears once. Sorting uses the
    // lowercased label, so "apple" and "Banana" sort alphabetically regardless of case. Labels and
    // icons are loaded from PackageManager for each entry.
    val pm = ctx.packageManager
    return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .filter { it.activityInfo.packageName != ctx.packageName }
        .distinctBy { it.activityInfo.packageName }
        .map { AppInfo(it.activityInfo.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
        .sortedBy { it.label.lowercase() }
}

/**
 * Edits split-tunnelling settings. The mode and the chosen package set are saved through
 * Split.save whenever either changes, and the direct-route switch for the preset sites is saved on
 * toggle. The installed-app list is loaded once, in the background.
 */
@Composable
fun SplitScreen(ctx: Context, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Initial values are read from Split once, when the screen enters composition.
    var mode by remember { mutableStateOf(Split.mode(ctx)) }
    // Kept as a MutableState object rather than a delegate, because PinnedFirstComparator and
    // SplitScreenItem take the holder itself to read and update the selection.
    val chosen = remember { mutableStateOf(Split.apps(ctx)) }
    var cnDirect by remember { mutableStateOf(Split.cnOn(ctx)) }
    var query by remember { mutableStateOf("") }
    var apps by remember { mutableStateOf<List<AppInfo>?>(null) }
    // apps stays null until this finishes, which drives the loading row below.
    LaunchedEffect(Unit) { apps = withContext(Dispatchers.IO) { loadInstalledApps(ctx) } }
    // 바꿀 때마다 바로 저장
    LaunchedEffect(mode, chosen.value) { Split.save(ctx, mode, chosen.value) }
    // 고른 앱이 위로 — 목록을 받았을 때와 찾는 말이 바뀔 때만 다시 줄 세운다
    val shown = remember(apps, query) {
        // Case-insensitive match on label or package name. An empty query matches everything,
        // because contains("") is true. The comparator reads chosen at sort time, so pinning
        // reflects the selection as it was at the last re-sort.
        apps.orEmpty().filter { it.label.contains(query, true) || it.pkg.contains(query, true) }
            .sortedWith(PinnedFirstComparator(chosen))
    }
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        PageTop(L.t("분할 터널링"), onBack)
        LazyColumn(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp)) {
            item {
                SectionCard(Modifier.padding(top = 14.dp).fillMaxWidth()) {
                    // Three modes, each a clickable row plus radio button. Both set mode, which
                    // triggers the save effect.
                    listOf(Split.OFF to "모든 앱 VPN 사용", Split.EXCLUDE to "고른 앱만 VPN 밖으로 (예: 중국 앱)",
                        Split.INCLUDE to "고른 앱만 VPN 사용").forEach { (m, label) ->
                        Row(Modifier.fillMaxWidth().clickable { mode = m }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = mode == m, onClick = { mode = m })
                            Text(L.t(label), color = Brand.text, fontSize = 14.sp)
                        }
                    }
                    // Notes that the mode applies only after reconnecting and not with the ikev2
                    // protocol.
                    Text(L.t("다시 연결하면 적용됩니다. {0}로 연결할 때는 적용되지 않습니다.", Profiles.protoName("ikev2")),
                        color = Brand.muted, fontSize = 12.sp)
                }
            }
            item {
                SectionCard(Modifier.padding(vertical = 14.dp).fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L.t("중국 사이트는 VPN 없이"), Modifier.weight(1f), color = Brand.text, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold)
                        // Saved directly with Split.setCn, separately from the mode/app save
                        // effect.
                        Switch(checked = cnDirect, onCheckedChange = { cnDirect = it; Split.setCn(ctx, it) })
                    }
                    Text(L.t("위챗·알리페이·타오바오·중국 은행 등 중국 사이트를 VPN 을 거치지 않고 바로 엽니다. 어느 앱에서 열든 적용됩니다. 켜면 자동 연결 때 {0}는 맨 뒤로 갑니다.",
                        Profiles.protoName("ikev2")), color = Brand.muted, fontSize = 12.sp)
                }
            }
            // App picking is hidden when mode is OFF, but chosen is kept and still saved, so
            // switching back restores it.
            if (mode != Split.OFF) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(L.t("고른 앱 {0}개", chosen.value.size), Modifier.weight(1f), color = Brand.text,
                            fontWeight = FontWeight.Bold)
                        // Adds only the preset packages found in the loaded list. While apps is
                        // null, nothing is added.
                        TextButton(onClick = {
                            chosen.value = chosen.value + Split.CHINA_APPS.filter { p -> apps.orEmpty().any { it.pkg == p } }
                        }, content = chinaAppsLabel)
                    }
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        label = findAppLabel, singleLine = true, shape = RoundedCornerShape(12.dp))
                }
                if (apps == null) item { Text(L.t("앱 목록을 읽는 중…"), color = Brand.muted, fontSize = 14.sp) }
                // SplitScreenItem returns an item lambda, which is invoked here with the
                // LazyItemScope receiver and the index into shown.
                items(shown.size) { i -> SplitScreenItem(shown, chosen).invoke(this, i) }
            }
        }
    }
}

/**
 * Lists the account's live sessions from loadSessions and lets the user disconnect any session
 * except this device's own. Incrementing reloadKey restarts the load effect, which serves both the
 * refresh button and the refresh after a disconnect. When tooMany is true, a banner offers onStop
 * or onReconnect.
 */
@Composable
fun DevicesScreen(ctx: Context, token: String, mine: String, tooMany: Boolean, onBack: () -> Unit,
                  onReconnect: () -> Unit, onStop: () -> Unit, onPassword: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    var reloadKey by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var msg by remember { mutableStateOf("") }
    var kickTarget by remember { mutableStateOf<JSONObject?>(null) }
    // Reruns on each reloadKey change. On failure, data keeps the previous list and msg shows the
    // error. msg is not cleared by a later successful load.
    LaunchedEffect(reloadKey) {
        loading = true
        try {
            data = withContext(Dispatchers.IO) { loadSessions(token, mine) }
        } catch (e: Exception) {
            msg = e.message ?: L.t("목록을 받지 못했습니다")
        }
        loading = false
    }
    val arr = data?.optJSONArray("sessions")
    // The !! is reached only when arr is non-null, since the range is empty otherwise. A missing
    // "sessions" array gives an empty list.
    val list = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
    // Falls back to 0 when data is null or the field is missing. The texts below treat 0 as an
    // unknown limit and omit the number.
    val max = data?.optInt("max_devices") ?: 0
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        PageTop(L.t("내 접속 기기"), onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (tooMany) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.warnBg).padding(14.dp)) {
                Text(L.t("⛔ 동시접속 대수를 넘었습니다"), color = Brand.warnText, fontWeight = FontWeight.Bold)
                Text(if (max > 0) L.t("이 요금제는 {0}대까지 접속할 수 있습니다. 다른 기기의 접속을 끊으면 이 기기로 연결할 수 있습니다.", max)
                    else L.t("이 요금제는 정해진 대수까지 접속할 수 있습니다. 다른 기기의 접속을 끊으면 이 기기로 연결할 수 있습니다."),
                    color = Brand.warnText, fontSize = 13.sp)
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = onStop, content = DevicesLabels.cancelText)
                    Button(onClick = onReconnect) { Text(L.t("연결")) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L.t("지금 접속 중") + if (max > 0) L.t(" / {0}대", max) else "", Modifier.weight(1f),
                    color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Button(onClick = { reloadKey++ }, enabled = !loading, content = DevicesLabels.refreshText)
            }
            // The loading text shows only on the first load. On refresh, the old list stays
            // visible while loading is true.
            if (loading && data == null) Text(L.t("확인 중…"), color = Brand.muted, fontSize = 14.sp)
            else if (data != null && list.isEmpty()) Text(L.t("지금 접속 중인 기기가 없습니다"), color = Brand.muted, fontSize = 14.sp)
            list.forEach { d ->
                val me = d.optBoolean("mine")
                // The session marked "mine" gets a thicker blue border and a badge, and no
                // disconnect button.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                    .border(if (me) 1.5.dp else 1.dp, if (me) Brand.blue else Brand.line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(d.optString("device").ifEmpty { "-" }, color = Brand.text, fontSize = 15.sp,
                                fontWeight = FontWeight.Bold)
                            if (me) { Spacer(Modifier.width(6.dp)); Badge(L.t("이 기기"), Brand.blue) }
                        }
                        Text(d.optString("server") + " · " + Profiles.protoName(d.optString("proto")),
                            color = Brand.muted, fontSize = 13.sp)
                    }
                    // Disconnecting always goes through the confirmation dialog via kickTarget.
                    if (!me) TextButton(onClick = { kickTarget = d }, content = DevicesLabels.disconnectSmallText)
                }
            }
            if (msg.isNotEmpty()) Text(msg, color = Brand.text, fontSize = 13.sp)
            Text(L.t("내 아이디로 접속한 기기만 보입니다.\n끊은 기기는 30초 안에 연결이 해제됩니다."), color = Brand.muted, fontSize = 12.sp)
            SectionCard(Modifier.fillMaxWidth()) {
                Text(L.t("🔒 모르는 기기인가요?"), color = Brand.text, fontWeight = FontWeight.Bold)
                Text(L.t("우리 앱이 아닌 곳에서 내 아이디로 접속한 기기입니다. 끊어도 다시 붙으면 비밀번호를 바꾸세요. 바꾸면 이 기기만 남고 다른 접속은 모두 끊기며, 옛 비밀번호로는 다시 접속할 수 없습니다."),
                    color = Brand.muted, fontSize = 13.sp)
                TextButton(onClick = onPassword, content = DevicesLabels.changePasswordText)
            }
        }
    }
    // The dialog closes before the request starts. The outcome, either kickDevice's returned text
    // or the error message, goes to msg. The list is then reloaded in both cases.
    kickTarget?.let { d ->
        AlertDialog(
            onDismissRequest = { kickTarget = null },
            title = { Text(L.t("이 접속을 끊을까요?")) },
            text = { Text(d.optString("device") + " · " + d.optString("server")) },
            confirmButton = {
                TextButton(onClick = {
                    kickTarget = null
                    scope.launch {
                        // A successful call still sets msg, to the string kickDevice returns.
                        msg = try {
                            withContext(Dispatchers.IO) { kickDevice(token, d) }
                        } catch (e: Exception) {
                            e.message ?: L.t("끊지 못했습니다")
                        }
                        reloadKey++
                    }
                }, content = DevicesLabels.disconnectText)
            },
            dismissButton = { TextButton(onClick = { kickTarget = null }, content = DevicesLabels.cancelText) },
        )
    }
}

/**
 * Collects the current password and the new one twice, checks locally only that the current one is
 * non-empty and the two new entries match, then calls passwordSubmit. On success it calls onDone
 * and shows a notice whose dismissal leads back. On failure the exception message appears in red.
 */
@Composable
fun PasswordScreen(ctx: Context, token: String, onBack: () -> Unit, onDone: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    // Kept as MutableState holders, because PasswordField and passwordSubmit receive the holders
    // themselves.
    val cur = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        PageTop(L.t("비밀번호 바꾸기"), onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PasswordField(cur, L.t("지금 비밀번호"))
            PasswordField(new, L.t("새 비밀번호"))
            Text(L.t("(4자 이상, 띄어쓰기·따옴표 없이)"), color = Brand.muted, fontSize = 12.sp)
            PasswordField(again, L.t("새 비밀번호 한 번 더"))
            if (err.isNotEmpty()) Text(err, color = Brand.red, fontSize = 13.sp)
            // The length and character rule in the hint text is not checked here. Only emptiness
            // of the current password and a mismatch between the two new entries are caught before
            // sending.
            Button(onClick = {
                err = when {
                    cur.value.isEmpty() -> L.t("비밀번호를 입력해 주세요.")
                    new.value != again.value -> L.t("새 비밀번호가 서로 다릅니다.")
                    else -> ""
                }
                if (err.isEmpty()) {
                    busy = true
                    scope.launch {
                        try {
                            // done is set and onDone called only when this returns without
                            // throwing.
                            withContext(Dispatchers.IO) { passwordSubmit(token, cur, new) }
                            done = true
                            onDone()
                        } catch (e: Exception) {
                            err = e.message ?: L.t("잠시 후 다시 시도해 주세요.")
                        }
                        // busy is reset after both success and failure, re-enabling the button.
                        busy = false
                    }
                }
            }, Modifier.fillMaxWidth().height(52.dp), enabled = !busy, shape = RoundedCornerShape(12.dp)) {
                Text(if (busy) L.t("확인 중…") else L.t("비밀번호 바꾸기"), fontWeight = FontWeight.Bold)
            }
            Text(L.t("바꾸면 이 기기만 로그인과 연결이 그대로 유지됩니다. 다른 기기는 로그아웃되고 접속이 끊기니, 새 비밀번호로 다시 로그인해 주세요. 옛 비밀번호로 설정한 기기(휴대폰 기본 VPN 등)는 더 이상 접속할 수 없습니다."),
                Modifier.clip(RoundedCornerShape(12.dp)).background(Brand.warnBg).padding(12.dp),
                color = Brand.warnText, fontSize = 13.sp)
        }
    }
    // Both dismissing and confirming clear done and call onBack, leaving the screen.
    if (done) AlertDialog(
        onDismissRequest = { done = false; onBack() },
        title = passwordChangedText,
        text = reloginNotice,
        confirmButton = { TextButton(onClick = { done = false; onBack() }, content = confirmLabel) },
    )
}

/**
 * Masks input and requests a password keyboard. Edits go straight into the caller's state holder.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = true, shape = RoundedCornerShape(12.dp), visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
}
