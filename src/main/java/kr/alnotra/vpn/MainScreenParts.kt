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

private fun MainScreen_lambda_1(state: MutableState<JSONObject>): JSONObject = state.value

private fun MainScreen_lambda_2(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}

private fun MainScreen_lambda_4(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun MainScreen_lambda_7(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_10(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_11(state: MutableState<String>, value: String) {
    state.value = value
}

private fun MainScreen_lambda_13(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_16(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_19(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_25(state: MutableState<() -> Unit>): () -> Unit = state.value

private fun MainScreen_lambda_28(state: MutableState<Job?>): Job? = state.value

private fun MainScreen_lambda_31(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_34(state: MutableState<Boolean>): Boolean = state.value

private fun MainScreen_lambda_35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MainScreen_lambda_37(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun MainScreen_lambda_40(state: MutableState<Int>): Int = state.value

private fun MainScreen_lambda_41(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun MainScreen_lambda_43(state: MutableState<Boolean>): Boolean = state.value

private fun MainScreen_lambda_44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MainScreen_lambda_46(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_49(state: MutableState<Int>): Int = state.value

private fun MainScreen_lambda_50(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun MainScreen_lambda_53(state: MutableState<Boolean>): Boolean = state.value

private fun MainScreen_lambda_54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun refresh(scope: CoroutineScope, refreshCount: MutableState<Int>, context: Context, token: String, configState: MutableState<JSONObject?>, messageState: MutableState<String>) {
    // The counter is bumped before the fetch starts, so failed attempts are counted too.
    MainScreen_lambda_50(refreshCount, MainScreen_lambda_49(refreshCount) + 1)
    scope.launch {
        try {
            val json = withContext(Dispatchers.IO) { fetchConfig(token) }
            // The config is saved before the state changes, so the stored copy matches what is
            // shown and stays usable when later fetches fail.
            prefs(context).edit().putString("config", json.toString()).apply()
            MainScreen_lambda_2(configState, json)
            MainScreen_lambda_5(messageState, "")
        } catch (e: Api.ApiError) {
            // Both 401 and 403 show the server message, but only 401 marks the session as lost.
            if (e.code == 401 || e.code == 403) {
                MainScreen_lambda_5(messageState, e.message ?: "")
                if (e.code == 401) Api.markSessionLost(e.message ?: "")
            } else MainScreen_lambda_5(messageState, e.message ?: "")
        } catch (_: Exception) { MainScreen_lambda_5(messageState, L.t("서버 목록을 받지 못했습니다 (저장된 목록 사용)")) }
    }
}

private fun MainScreen_lambda_60(state: MutableState<Long>): Long = state.value

private fun MainScreen_lambda_61(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun MainScreen_lambda_64(state: MutableState<String>): String = state.value

private fun MainScreen_lambda_78(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun MainScreen_lambda_88(state: MutableState<Boolean>): Boolean = state.value

private fun MainScreen_lambda_89(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
fun AskAutoConfirm(context: Context, dialogOpen: MutableState<Boolean>, protoState: MutableState<String>) {
    // Clearing "proto_extra" stops a leftover manual setting from applying once "auto" is chosen.
    TextButton(onClick = {
        MainScreen_lambda_89(dialogOpen, false)
        MainScreen_lambda_11(protoState, "auto")
        prefs(context).edit()
            .putString("proto", "auto")
            .putString("proto_extra", "")
            .apply()
    }) { Text(L.t("자동으로 변경")) }
}

@Composable
fun AskAutoDismiss(dialogOpen: MutableState<Boolean>) = TextButton(onClick = { MainScreen_lambda_89(dialogOpen, false) }) { Text(L.t("직접 시도")) }

@Composable
fun AskAutoText(tabState: MutableState<String>) = Text(L.t("지금은 {0}를 직접 골라 두셨습니다. 자동으로 두면 그때그때 가장 잘 되는 모드와 서버로 연결합니다. 자동으로 바꿀까요?", Profiles.tabName(MainScreen_lambda_10(tabState))))

@Composable
fun LockedConfirm(open: MutableState<Boolean>) =
    TextButton(onClick = { open.value = false }, content = ComposableSingletonsMainActivity.lambda199612308)

@Composable
fun LockedTitle(account: JSONObject?) =
    Text(if (account?.optBoolean("suspended") == true) L.t("사용이 정지된 계정입니다") else L.t("사용 기간이 끝났습니다"))

@Composable
fun LockedText(account: JSONObject?) = Text(lockedMessage(account))

@Composable
fun DevNoteText(devNote: State<Int>) = Text(Api.devNoteText(devNote.value))

@Composable
fun StopConfirm(connector: Connector, open: MutableState<Boolean>, job: MutableState<Job?>, trying: MutableState<String>) =
    TextButton(onClick = {
        open.value = false
        stopNow(connector, job, trying)
    }, content = ComposableSingletonsMainActivity.lambdaMinus2128558733)

@Composable
fun StopDismiss(open: MutableState<Boolean>) =
    TextButton(onClick = { open.value = false }, content = ComposableSingletonsMainActivity.lambda444405877)

private fun MainScreen_lambda_100(state: MutableState<Boolean>): Boolean = state.value

private fun MainScreen_lambda_101(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MainScreen_protosOf(candidates: List<String>, context: Context, tabState: MutableState<String>, item: ServerItem): List<String> {
    var prof = Profiles.protocols(item.json, candidates)
    // A fixed tab keeps the tab's own order, filtered to what the server offers, and skips the
    // split and penalty reordering. The result may be empty.
    if (MainScreen_lambda_10(tabState) != "auto") {
        return Profiles.tabsFor(MainScreen_lambda_10(tabState)).filter { it in prof }
    }
    // With split tunnelling on, IKEv2 is tried last.
    if (Split.anyOn(context)) {
        // This keeps the relative order, so [ikev2, wg, ovpn] becomes [wg, ovpn, ikev2].
        val notIke = prof.filter { it != "ikev2" }
        prof = notIke + prof.filter { it == "ikev2" }
    }
    return Penalty.order(context, prof)
}

internal fun buildPlan(item: ServerItem?, servers: List<ServerItem>, allServers: List<ServerItem>, candidates: List<String>, context: Context, tabState: MutableState<String>, serverState: MutableState<String>, pingsState: MutableState<Map<String, Int>>): List<Pair<JSONObject, String>> {
    // No selected item means an empty plan.
    return if (item == null) emptyList() else run {
        val main = MainScreen_protosOf(candidates, context, tabState, item).map { item.json to it }
        // Any server choice other than "__auto__" gets just its own protocols, with no fallback
        // servers.
        if (MainScreen_lambda_7(serverState) != "__auto__") main
        else {
            val plan = mutableListOf<Pair<JSONObject, String>>()
            plan += main
            // In auto mode another server is tried third, and a legacy server closes the plan.
            val cross = bestServer(servers.filter { it.name != item.name }, MainScreen_lambda_78(pingsState))?.let { s ->
                MainScreen_protosOf(candidates, context, tabState, s).firstOrNull()?.let { s.json to it }
            }
            // The legacy reserve is added only when the chosen server is not itself legacy. It is
            // null when no legacy server or protocol is available.
            val reserve = if (item.legacy) null else bestServer(allServers.filter { it.legacy }, MainScreen_lambda_78(pingsState))?.let { s ->
                MainScreen_protosOf(candidates, context, tabState, s).firstOrNull()?.let { s.json to it }
            }
            // With main protocols [a, b, c] the plan becomes [a, b, cross, c, reserve]. With only
            // [a] it becomes [a, cross, reserve], and either extra is dropped when null.
            plan.take(2) + listOfNotNull(cross) + plan.drop(2) + listOfNotNull(reserve)
        }
    }
}
