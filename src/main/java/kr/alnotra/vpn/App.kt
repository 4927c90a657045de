/*
 * Hosts the root composable, which reads the stored token and switches between the login and main
 * screens on it. Two LaunchedEffects keyed on the activity's resumed flag limit background work:
 * one asks Updater for a new version at most hourly, and the other fetches notices at most every
 * ten minutes per language. The update dialog and the notice popup read shared flows, and the
 * popup is held back while the update dialog is up. Logging out copies a fixed set of preference
 * keys, clears the file, writes them back and nulls the token, which returns to the login screen.
 */
package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 자동(가장 빠른 서버) 선택 센티넬.
const val AUTO_SERVER = "__auto__"

/**
 * Every caller uses this one private preferences file, so the token, config and login keys all
 * live together, and the logout clear in App wipes all of them.
 */
fun prefs(ctx: Context) = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE)

// 루트 화면: 업데이트 다이얼로그, 공지 팝업, 로그인/메인 화면 전환, 로그아웃 시 일부 설정만 남기고 초기화.
@Composable
fun App(ctx: Context) {
    // The token is read from prefs only when first remembered. After that, the login callback and
    // the logout lambda change this state directly.
    var token by remember { mutableStateOf(prefs(ctx).getString("token", null)) }
    val scope = rememberCoroutineScope()
    val available by Updater.available.collectAsState()
    val showDialog by Updater.showDialog.collectAsState()
    val resumed by MainActivity.resumed.collectAsState()
    var lastCheck by remember { mutableStateOf(0L) }
    // 화면 복귀마다 업데이트 확인, 최대 1시간에 1회.
    LaunchedEffect(resumed) {
        // lastCheck starts at 0, so the first resume always checks. 3600000 ms is 1 hour.
        if (System.currentTimeMillis() - lastCheck < 3600000L) return@LaunchedEffect
        // The time is stamped before the check. If a new resumed value cancels this effect
        // mid-request, the next check still waits the full hour.
        lastCheck = System.currentTimeMillis()
        // The check runs on the IO dispatcher, and the state writes below happen back on the
        // effect's own dispatcher.
        val u = withContext(Dispatchers.IO) { Updater.check() }
        if (u != null) {
            val cur = Updater.available.value
            // 새 버전일 때만 다이얼로그를 다시 띄운다.
            if (cur == null || u.code != cur.code) Updater.showDialog.value = true
        }
        // Set even when the check returns null, so a stale update entry is cleared.
        Updater.available.value = u
    }
    // takeIf ties the dialog to both flows: an update must be known and showDialog must be true.
    available?.takeIf { showDialog }?.let { u ->
        AlertDialog(
            onDismissRequest = { Updater.showDialog.value = false },
            confirmButton = {
                val progress by Updater.progress.collectAsState()
                TextButton(onClick = { Updater.start(ctx, u) }, enabled = progress == null) {
                    // While progress is non-null the button is disabled, so a second download
                    // can't start.
                    Text(if (progress != null) L.t("받는 중 {0}%", progress) else L.t("업데이트"))
                }
            },
            dismissButton = {
                Row {
                    // The guide button appears only when the update carries a guide address, and
                    // ACTION_VIEW hands that address to whatever app can open it.
                    if (u.guide.isNotEmpty()) {
                        TextButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.guide))) }) {
                            Text(L.t("안내"))
                        }
                    }
                    TextButton(onClick = { Updater.showDialog.value = false }) { Text(L.t("닫기")) }
                }
            },
            title = { Text(L.t("새 버전 {0}", u.name)) },
            text = {
                val msg by Updater.message.collectAsState()
                Text(
                    u.notes.ifEmpty { L.t("새 버전이 나왔습니다.") } + "\n\n" +
                        (if (msg.isNotEmpty()) msg
                        else L.t("설치 중 보안 경고가 나오면 '무시하고 설치' 또는 '검사 없이 설치'(세부정보 더보기 안)를 눌러 주세요"))
                )
            }
        )
    }
    // lastNotice and lastNoticeLang are remembered state, so they reset when App leaves
    // composition, and the next effect run fetches again.
    var lastNotice by remember { mutableStateOf(0L) }
    // Reading L.lang.value here makes a language change recompose App and restart the effect below
    // with the new key.
    val noticeLang = L.lang.value
    var lastNoticeLang by remember { mutableStateOf(noticeLang) }
    // 공지 갱신: 언어가 같으면 10분에 1회.
    LaunchedEffect(resumed, token, noticeLang) {
        // token is one of the effect's keys, so logging in restarts this effect. Because
        // lastNotice is still 0 at that point, notices are fetched at once.
        val t = token ?: return@LaunchedEffect
        // A language change skips the 10-minute (600000 ms) limit, so notices are fetched again in
        // the new language.
        if (noticeLang == lastNoticeLang && System.currentTimeMillis() - lastNotice < 600000L) return@LaunchedEffect
        lastNoticeLang = noticeLang
        lastNotice = System.currentTimeMillis()
        withContext(Dispatchers.IO) { Notices.fetch(ctx, t) }
    }
    val popup by Notices.popup.collectAsState()
    // The notice popup waits while the update dialog is shown, so two dialogs never stack.
    if (token != null && !showDialog) {
        popup?.let { n ->
            AlertDialog(
                onDismissRequest = { Notices.dismissPopup(ctx) },
                confirmButton = { TextButton(onClick = { Notices.dismissPopup(ctx) }) { Text(L.t("확인")) } },
                title = { Text(n.title) },
                text = { Text(n.body) }
            )
        }
    }
    if (token == null) {
        // A successful login hands the token up, and setting it swaps to MainScreen on the next
        // recomposition.
        LoginScreen(ctx) { token = it }
    } else {
        // token is a delegated var and can't be smart-cast; the branch above guarantees it is
        // non-null here.
        MainScreen(ctx, token!!) {
            val p = prefs(ctx)
            // 로그아웃 후에도 남길 설정.
            val keep = listOf(
                "saved_user", "saved_pass", "save_login", "session_lost", "split_mode", "split_apps", "cn_direct",
                "lang", "auto_diag", "api_addrs", "ui_cfg", "notified_update", "auto_prompt_ver"
            ).associateWith { p.all[it] }
            // Values were read into keep before clear(). Absent keys hold null and match no
            // branch, so they stay absent; types other than the listed ones are dropped too.
            val e = p.edit().clear()
            // The puts go into the same editor as clear(). SharedPreferences applies clear before
            // the puts when the edit is committed, so the kept keys survive.
            for ((k, v) in keep) when (v) {
                is String -> e.putString(k, v)
                is Boolean -> e.putBoolean(k, v)
                is Int -> e.putInt(k, v)
                is Long -> e.putLong(k, v)
                is Set<*> -> e.putStringSet(k, v.filterIsInstance<String>().toSet())
            }
            // apply writes asynchronously, and the token reset below switches to LoginScreen
            // without waiting for the write.
            e.apply()
            token = null
        }
    }
}
