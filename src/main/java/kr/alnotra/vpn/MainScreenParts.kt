/*
 * Loads the server config, builds the ordered connection plan, and supplies the buttons and texts
 * for the main screen's ask-auto, locked, dev-note and stop dialogs. refresh fetches on the IO
 * dispatcher, writes the result to prefs under "config" and then publishes it through configState,
 * reporting failures through messageState. buildPlan turns the selected server into server-JSON
 * and protocol pairs, using protosOf to order each server's protocols by tab, split tunnelling and
 * Penalty. The dialog parts share state only through the MutableState objects passed in and the
 * "proto" and "proto_extra" prefs.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns at once. The work runs in a coroutine on the caller's scope, so it is cancelled with
 * that scope, and every result arrives through the passed states.
 */
fun refresh(scope: CoroutineScope, refreshCount: MutableState<Int>, context: Context, token: String, configState: MutableState<JSONObject?>, messageState: MutableState<String>) {
    // The counter is bumped before the fetch starts, so failed attempts are counted too.
    refreshCount.value += 1
    scope.launch {
        try {
            // Only the network call moves to the IO dispatcher. The prefs write and state updates
            // after it run back on the scope's own dispatcher.
            val json = withContext(Dispatchers.IO) { fetchConfig(token) }
            // The config is saved before the state changes, so the stored copy matches what is
            // shown and stays usable when later fetches fail.
            prefs(context).edit().putString("config", json.toString()).apply()
            configState.value = json
            // An empty message on success clears any error left by an earlier failed refresh.
            messageState.value = ""
        } catch (e: Api.ApiError) {
            // Both 401 and 403 show the server message, but only 401 marks the session as lost.
            if (e.code == 401 || e.code == 403) {
                messageState.value = e.message ?: ""
                if (e.code == 401) Api.markSessionLost(e.message ?: "")
            } else messageState.value = e.message ?: ""
        } catch (_: Exception) { messageState.value = L.t("서버 목록을 받지 못했습니다 (저장된 목록 사용)") }
    }
}

@Composable
fun AskAutoConfirm(context: Context, dialogOpen: MutableState<Boolean>, protoState: MutableState<String>) {
    // Clearing "proto_extra" stops a leftover manual setting from applying once "auto" is chosen.
    TextButton(onClick = {
        dialogOpen.value = false
        protoState.value = "auto"
        prefs(context).edit()
            .putString("proto", "auto")
            .putString("proto_extra", "")
            .apply()
    }) { Text(L.t("자동으로 변경")) }
}

/**
 * Closes the dialog only, leaving the proto state and its prefs as they were.
 */
@Composable
fun AskAutoDismiss(dialogOpen: MutableState<Boolean>) = TextButton(onClick = { dialogOpen.value = false }) { Text(L.t("직접 시도")) }

/**
 * The current tab's display name fills the {0} slot of the translated sentence.
 */
@Composable
fun AskAutoText(tabState: MutableState<String>) = Text(L.t("지금은 {0}를 직접 골라 두셨습니다. 자동으로 두면 그때그때 가장 잘 되는 모드와 서버로 연결합니다. 자동으로 바꿀까요?", Profiles.tabName(tabState.value)))

@Composable
fun LockedConfirm(open: MutableState<Boolean>) =
    TextButton(onClick = { open.value = false }, content = MainScreenLabels.LockedOkLabel)

/**
 * optBoolean gives false when the key is absent, and a null account also fails the check, so both
 * cases show the expired-period title.
 */
@Composable
fun LockedTitle(account: JSONObject?) =
    Text(if (account?.optBoolean("suspended") == true) L.t("사용이 정지된 계정입니다") else L.t("사용 기간이 끝났습니다"))

@Composable
fun LockedText(account: JSONObject?) = Text(lockedMessage(account))

/**
 * Reading devNote.value here makes the text recompose whenever the note code changes.
 */
@Composable
fun DevNoteText(devNote: State<Int>) = Text(Api.devNoteText(devNote.value))

/**
 * Closes the dialog, then hands the connector, the running job and the trying text to stopNow.
 */
@Composable
fun StopConfirm(connector: Connector, open: MutableState<Boolean>, job: MutableState<Job?>, trying: MutableState<String>) =
    TextButton(onClick = {
        open.value = false
        stopNow(connector, job, trying)
    }, content = MainScreenLabels.StopConfirmLabel)

@Composable
fun StopDismiss(open: MutableState<Boolean>) =
    TextButton(onClick = { open.value = false }, content = MainScreenLabels.StopCancelLabel)

/**
 * Returns the protocols to try on one server, in order, starting from what Profiles.protocols
 * gives for its JSON and the candidates.
 */
private fun protosOf(candidates: List<String>, context: Context, tabState: MutableState<String>, item: ServerItem): List<String> {
    var prof = Profiles.protocols(item.json, candidates)
    // A fixed tab keeps the tab's own order, filtered to what the server offers, and skips the
    // split and penalty reordering. The result may be empty.
    if (tabState.value != "auto") {
        return Profiles.tabsFor(tabState.value).filter { it in prof }
    }
    // With split tunnelling on, IKEv2 is tried last.
    if (Split.anyOn(context)) {
        // This keeps the relative order, so [ikev2, wg, ovpn] becomes [wg, ovpn, ikev2].
        val notIke = prof.filter { it != "ikev2" }
        prof = notIke + prof.filter { it == "ikev2" }
    }
    // Penalty.order receives the split-adjusted list as its starting order.
    return Penalty.order(context, prof)
}

/**
 * Each pair is one step of the plan: a server's JSON and the protocol to use on it, listed in plan
 * order.
 */
internal fun buildPlan(item: ServerItem?, servers: List<ServerItem>, allServers: List<ServerItem>, candidates: List<String>, context: Context, tabState: MutableState<String>, serverState: MutableState<String>, pingsState: MutableState<Map<String, Int>>): List<Pair<JSONObject, String>> {
    // No selected item means an empty plan.
    return if (item == null) emptyList() else run {
        val main = protosOf(candidates, context, tabState, item).map { item.json to it }
        // Any server choice other than AUTO_SERVER gets just its own protocols, with no fallback
        // servers.
        if (serverState.value != AUTO_SERVER) main
        else {
            val plan = mutableListOf<Pair<JSONObject, String>>()
            plan += main
            // In auto mode another server is tried third, and a legacy server closes the plan.
            val cross = bestServer(servers.filter { it.name != item.name }, pingsState.value)?.let { s ->
                protosOf(candidates, context, tabState, s).firstOrNull()?.let { s.json to it }
            }
            // The legacy reserve is added only when the chosen server is not itself legacy. It is
            // null when no legacy server or protocol is available.
            val reserve = if (item.legacy) null else bestServer(allServers.filter { it.legacy }, pingsState.value)?.let { s ->
                protosOf(candidates, context, tabState, s).firstOrNull()?.let { s.json to it }
            }
            // With main protocols [a, b, c] the plan becomes [a, b, cross, c, reserve]. With only
            // [a] it becomes [a, cross, reserve], and either extra is dropped when null.
            plan.take(2) + listOfNotNull(cross) + plan.drop(2) + listOfNotNull(reserve)
        }
    }
}
