/*
 * Drives connecting and disconnecting from the main screen. toggle routes the power button to the
 * stop prompt, the locked notice or doConnect. doConnect builds or reuses a plan of server and
 * protocol pairs, runs it through Connector in a single coroutine held in job, and writes progress
 * and results into the caller's state holders. A consent request parks a replay in pending, and a
 * plain failure may refetch the config and retry once with the pairs that still exist. stopNow
 * cancels that job before tearing the tunnel down, and otherDevices lists other active sessions
 * under a timeout.
 */
package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// 다른 기기의 활성 세션 목록과 최대 기기 수. 시간 초과나 오류면 null.
internal suspend fun otherDevices(token: String, timeoutMs: Long)
        : Pair<List<JSONObject>, Int>? {
    // The timeout also covers the IO call. A timeout and a thrown error both end as null through
    // the elvis return.
    val j = withTimeoutOrNull(timeoutMs) {
        try {
            withContext(Dispatchers.IO) { otherDeviceSessions(token) }
        } catch (e: Exception) { null }
    } ?: return null
    // Example: three sessions, one with mine true, one with idle true and one plain, together with
    // max_devices 3, return the plain entry paired with 3.
    val arr = j.optJSONArray("sessions")
    // When "sessions" is missing the range is empty, so arr!! is never evaluated.
    val all = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
    // Own and idle sessions are excluded; max_devices defaults to 0.
    return Pair(all.filter { !it.optBoolean("mine") && !it.optBoolean("idle") },
         j.optInt("max_devices", 0))
}

internal fun doConnect(
    connector: Connector, scope: CoroutineScope,
    current: ServerItem?, autoPool: List<ServerItem>, shown: List<ServerItem>,
    recommend: List<String>, ctx: Context,
    proto: MutableState<String>, selected: MutableState<String>,
    pings: MutableState<Map<String, Int>>, job: MutableState<Job?>,
    consent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    servers: List<ServerItem>,
    trying: MutableState<String>, tryingLabel: MutableState<String>,
    pending: MutableState<(() -> Unit)?>,
    connectedServer: MutableState<String>, msg: MutableState<String>,
    token: String, cfg: MutableState<JSONObject?>,
    retryPlan: List<Pair<JSONObject, String>>? = null, retried: Boolean = false
) {
    // A retry passes its refreshed plan here. A fresh attempt asks buildPlan instead, which also
    // receives the protocol, selection and ping state.
    val plan = retryPlan ?: buildPlan(current, autoPool, shown, recommend, ctx, proto, selected, pings)
    // An empty plan returns before the running job is cancelled, so it keeps going.
    if (plan.isEmpty()) return
    // 자동 모드에서만 페널티 적용.
    connector.penaltyOn = proto.value == "auto"
    // Cancel the previous attempt so only one job updates the shared state.
    job.value?.cancel()
    // The launched job is stored at once, so stopNow and a later doConnect can cancel it.
    job.value = scope.launch {
        // 시도 중 상태 텍스트 갱신.
        when (val r = connector.connect(plan) { sv, p, i, n ->
            trying.value = p   // 시도 중인 프로토콜
            // The progress label uses the server's display title and falls back to its raw name
            // when the server is not in the list.
            val title = servers.firstOrNull { it.name == sv }?.title ?: sv
            tryingLabel.value = L.t("{0} · {1} 시도 중 ({2}/{3})",
                title, Profiles.protoName(p), i, n)
        }) {
            is Connector.Result.NeedConsent -> {
                // After consent, this replays the connect with a freshly built plan and the retry
                // flag cleared.
                pending.value = {
                    doConnect(connector, scope, current, autoPool, shown, recommend, ctx, proto,
                              selected, pings, job, consent, servers, trying, tryingLabel,
                              pending, connectedServer, msg, token, cfg)
                }
                // The connector's intent is started through the caller's launcher. This job ends
                // here, and pending holds the replay for after the result.
                consent.launch(r.intent)
            }
            is Connector.Result.Ok -> {
                // The label switches from the attempt text to the protocol that actually
                // connected.
                trying.value = r.proto
                connectedServer.value = r.server
                msg.value = ""
                // Remember what worked.
                prefs(ctx).edit().putString("last_ok_server", r.server)
                    .putString("last_ok_proto", r.proto).apply()
            }
            is Connector.Result.Fail -> {
                // The attempt label is cleared before either early return below.
                trying.value = ""
                // 동시 접속 한도 초과.
                if (r.tooMany) {
                    VpnState.tooMany.value = true
                    // A device-limit failure skips the config refresh and retry.
                    return@launch
                }
                // 전 프로토콜 실패 -> 설정을 다시 받아 주소 서명이
                // 달라졌으면 자동 1회 재시도.
                if (retried) return@launch
                // A failed or thrown config request becomes null, which ends the job without a
                // retry.
                val n = try {
                    withContext(Dispatchers.IO) { doConnectFetchConfig(token) }
                } catch (e: Exception) { null }
                // Retry only when the address signature differs from the stored config; the same
                // addresses would just fail again. A null stored config is compared through
                // addrSig as is.
                if (n != null && addrSig(n) != addrSig(cfg.value)) {
                    // The new config is saved to prefs and to state before the retry, so both the
                    // UI and later launches see the new addresses.
                    prefs(ctx).edit().putString("config", n.toString()).apply()
                    cfg.value = n
                    // Rebuild the plan in its original order against the new config, dropping
                    // pairs whose server is gone or whose protocol entry is missing or null.
                    val refreshed = plan.mapNotNull { (srv, pr) ->
                        val s2 = findServer(n, srv.getString("name"))
                        // Each step keeps its original protocol key, and a server that now lacks
                        // that key is dropped rather than tried with another protocol. Example: a
                        // plan of (A, p1) and (B, p2), where the new config has no B, becomes just
                        // A's new entry with p1.
                        if (s2 != null && s2.has(pr) && !s2.isNull(pr)) Pair(s2, pr) else null
                    }
                    // If no pair survives, the failure stands and no retry happens.
                    if (refreshed.isNotEmpty()) {
                        // retried = true caps this at one automatic retry per failed attempt.
                        doConnect(connector, scope, current, autoPool, shown, recommend, ctx, proto,
                                  selected, pings, job, consent, servers, trying, tryingLabel,
                                  pending, connectedServer, msg, token, cfg,
                                  refreshed, retried = true)
                    }
                }
            }
        }
    }
}

// 전원 버튼: 연결 중이거나 연결됐으면 끊을지 묻고, 잠긴 계정이면 안내를 띄우고, 아니면 연결한다.
internal fun toggle(
    connected: Boolean, connecting: Boolean, locked: Boolean, scope: CoroutineScope,
    confirmStop: MutableState<Boolean>, connector: Connector, job: MutableState<Job?>,
    trying: MutableState<String>, showLocked: MutableState<Boolean>, ctx: Context, token: String,
    cfg: MutableState<JSONObject?>, askMax: MutableState<Int>, occupied: MutableState<List<JSONObject>?>,
    current: ServerItem, autoPool: List<ServerItem>, shown: List<ServerItem>, recommend: List<String>,
    proto: MutableState<String>, selected: MutableState<String>, pings: MutableState<Map<String, Int>>,
    consent: ManagedActivityResultLauncher<Intent, ActivityResult>, servers: List<ServerItem>,
    tryingLabel: MutableState<String>, pending: MutableState<(() -> Unit)?>,
    connectedServer: MutableState<String>, msg: MutableState<String>,
) {
    when {
        // A tap while connecting or connected only raises the confirm prompt and never starts a
        // second connection.
        connected || connecting -> confirmStop.value = true
        // locked is checked after the connected test, so a locked account that is still connected
        // gets the stop prompt first.
        locked -> showLocked.value = true
        else -> doConnect(connector, scope, current, autoPool, shown, recommend, ctx, proto, selected, pings, job,
            consent, servers, trying, tryingLabel, pending, connectedServer, msg, token, cfg)
    }
}

// 지금 연결(또는 시도)을 끊는다: 시도 취소 → 세션 끊김 보고 → 터널 정리 → 대기 상태.
internal fun stopNow(connector: Connector, job: MutableState<Job?>, trying: MutableState<String>) {
    // Cancelling first keeps the attempt coroutine from writing connection state after teardown.
    job.value?.cancel()
    job.value = null
    // The reason string is passed as a fixed literal, not through L.t.
    connector.endSession("사용자가 끊음")
    connector.stopAll()
    trying.value = ""
    // The shared status turns idle only after the tunnel has been stopped.
    VpnState.set(VpnState.Status.IDLE)
}
