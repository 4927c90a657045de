package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// VPN 연결 시도와 연결 유지 감시를 맡는다.
class Connector(private val ctx: Context, private val token: String) {

    sealed class Result {
        data class Ok(val server: String, val proto: String) : Result()
        data class Fail(val message: String, val tooMany: Boolean = false) : Result()
        data class NeedConsent(val intent: Intent) : Result()
    }

    private var lastProbe = ""
    /**
     * Exceptions are dropped, so a failed report never disturbs connecting or watching.
     */
    private fun bg(f: () -> Unit) { Thread { try { f() } catch (_: Exception) {} }.start() }

    // plan: (서버, 시도할 방식)
    suspend fun connect(
        plan: List<Pair<JSONObject, String>>,
        onTry: (server: String, proto: String, index: Int, total: Int) -> Unit,
    ): Result {
        // prepare returns an intent only when the user has not yet allowed this app to run a VPN.
        VpnService.prepare(ctx)?.let { return Result.NeedConsent(it) } // VPN 권한이 없으면 먼저 동의를 받는다
        endSession("다른 서버로 바꿈")   // 이전에 잡힌 세션을 잊지 않고 끊는다
        var lastErr = L.t("접속할 수 있는 방식이 없습니다")
        // When external storage is unavailable, the log goes to internal files.
        val logFile = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "box.log")
        val deadline = System.currentTimeMillis() + TOTAL_MS
        // 터널은 잡혔지만 인터넷 확인에 실패한 (서버, 방식)
        val tried = ArrayList<Pair<String, String>>()
        var anyNoNetIf = false   // 박스가 폰 네트워크를 못 찾은 시도가 있었나
        for ((idx, item) in plan.withIndex()) {
            val (server, proto) = item
            val name = server.getString("name")
            val remaining = deadline - System.currentTimeMillis()
            // A try with under 3 s left cannot pass the 1.5 s settle wait plus one probe, so the
            // loop stops here.
            if (remaining < 3000) {
                lastErr = L.t("시간 안에 연결하지 못했습니다")
                break
            }
            onTry(name, proto, idx + 1, plan.size)
            stopAll()
            // This gives the stop requests from stopAll time to take effect before the next tunnel
            // starts.
            delay(800)  // 직전 VPN 정리 대기
            tunnelSeen = false
            VpnState.set(VpnState.Status.CONNECTING)
            // The log is cleared so the tail read after a failure holds only this try's lines.
            logFile.delete()
            Log.i(TAG, "try $name $proto")

            if (proto == "ikev2") {
                Ikev2.prepare(ctx, server)?.let { return Result.NeedConsent(it) }
                IkeEvents.last = ""            // 이전 시도의 IKE 이벤트 비움
                Ikev2.start(ctx)
                Log.i(TAG, "ike after start ${Ikev2.stateText(ctx)}")
            } else {
                val cfg = Profiles.build(server, proto, logFile.path, Split.cnRules(ctx))
                ctx.startForegroundService(
                    Intent(ctx, BoxService::class.java).setAction(BoxService.ACTION_START)
                        .putExtra(BoxService.EXTRA_CONFIG, cfg)
                        .putExtra(BoxService.EXTRA_LABEL, "${server.optString("title").ifEmpty { name }} · ${Profiles.protoName(proto)}")
                )
            }
            // 지금 시도 중인 방식
            VpnState.sessionProtoTrying = proto
            // IKEv2는 20초, 나머지는 STEP_MS까지 기다리되 남은 예산을 넘지 않는다
            val tryLimit = if (proto == "ikev2") 20_000L else STEP_MS
            // The remaining time is measured before the 800 ms pause. With a 40000 ms budget and
            // 10000 ms steps, three full tries leave about 7600 ms for a fourth.
            val stepLimit = minOf(tryLimit, remaining)
            if (waitOnline(stepLimit)) {
                VpnState.connectedAt = System.currentTimeMillis()
                VpnState.baseline = Usage.counters(proto == "ikev2")
                VpnState.set(VpnState.Status.CONNECTED)
                // Until the connect report returns an id, endSession takes the server and proto
                // path instead of reporting usage.
                VpnState.session = 0L      // 세션 id는 connect 보고 뒤에 채워진다
                VpnState.sessionServer = name
                VpnState.sessionProto = proto
                bg {
                    VpnState.session = Api.report(token, "connect", name, proto, useNote(proto))
                    UpdateNotice.checkAndNotify(ctx)
                    Notices.checkAndNotify(ctx, token)
                }
                // 사이트 확인은 연결 경로를 막지 않게 따로 돈다
                bg { SiteCheck.run(ctx, token, name, proto) }
                if (penaltyOn && UiCfg.on("penalty")) {
                    // 터널은 잡혔지만 인터넷 확인에 실패했던 다른 방식은 벌점으로 뒤로 미룬다
                    tried.forEach { (failedServer, failedProto) ->
                        if (failedProto != proto) {
                            Penalty.add(ctx, failedProto)
                            Log.i(TAG, "벌점 $failedProto ($failedServer) → 30분 뒤로, 대신 $proto")
                            bg { Api.report(token, "penalty", failedServer, failedProto, "인터넷 확인 실패", 0L, 0L, 0L, proto) }
                        }
                    }
                }
                return Result.Ok(name, proto)
            }
            // Only tries whose tunnel came up count for a penalty. A proto that never built a
            // tunnel is not pushed back.
            if (tunnelSeen) tried.add(name to proto)   // 터널은 섰지만 인터넷 확인 실패 — 성공 시 벌점 대상
            // 한 단계 실패 → 로그 기록 후 다음 단계(같은 서버 다음 방식 / 다음 서버 첫 방식)
            lastErr = VpnState.error.value.ifEmpty { L.t("{0} {1} 연결 안 됨", name, Profiles.protoName(proto)) }
            Log.w(TAG, "fail $name $proto: $lastErr / $lastProbe")
            val tail = if (logFile.exists()) logFile.readLines().takeLast(15) else emptyList()
            for (l in tail) Log.w(TAG, "box: $l")
            // Only the last 15 lines are searched for the missing-interface message.
            val noNetIf = tail.any { it.contains("no available network interface") }
            if (noNetIf) anyNoNetIf = true
            stopAll()
            val boxErr = VpnState.error.value.ifEmpty { L.k("{0} {1} 연결 안 됨", name, Profiles.protoName(proto)) }
            // no available network interface = 박스가 폰 네트워크를 못 찾음
            val failMsg = boxErr + if (noNetIf) " (폰 네트워크 못 찾음)" else ""
            bg { Api.report(token, "fail", name, proto, failMsg) }
            // 자동 확인이 켜져 있으면 실패 진단을 보낸다
            if (SiteCheck.autoOn(ctx)) bg {
                try { Api.diag(token, Diag.mask("연결 실패: $name $proto · $failMsg"),
                               Diag.collect(ctx, "연결 실패: $name $proto · $failMsg / $lastProbe")) }
                catch (_: Exception) {}
            }
        }
        stopAll()
        // 서버가 막힌 이유를 주면 그것으로 안내
        val info = withContext(Dispatchers.IO) { Api.blockedInfo(token) }
        // A server-given block message, when not empty, wins over both local messages.
        val msg = info?.second?.ifEmpty { null }
            ?: if (anyNoNetIf) L.t("네트워크 상태를 확인할 수 없습니다. 와이파이(또는 데이터)를 껐다 켠 뒤 다시 연결해 주세요")
               else L.t("{0} · 다른 서버를 골라 보세요", lastErr)
        VpnState.fail(msg)
        // tooMany is set only when the block reason key is "too_many".
        return Result.Fail(msg, info?.first == "too_many")
    }

    private val autoRe = ArrayDeque<Long>()   // 감시 중 자동 재접속 시각들 (10분 창 3회 한도)
    @Volatile var penaltyOn = false   // 연결 성공 시 실패했던 방식에 벌점을 줄지

    // 연결 유지 감시 — 자동 다시 연결이 필요하면 true, 감시가 끝나면 false.
    suspend fun watch(): Boolean {
        var stuck = 0
        var fails = 0
        var ticks = 0
        var prevRx = -1L
        Speed.start(token)
        // 연결 6초 뒤 한 번 끊김 사유를 조회한다
        bg {
            Thread.sleep(6_000)
            if (VpnState.status.value == VpnState.Status.CONNECTED) {
                Api.kickedWhy(
                    token, "${VpnState.sessionServer}-${Profiles.sessionProto(VpnState.sessionProto)}",
                    (System.currentTimeMillis() - VpnState.connectedAt) / 1000 + 5)?.let {
                    kickedBy = it.first; kickedTooMany = it.second
                    kickedByOther = true
                }
            }
        }
        while (true) {
            if (VpnState.status.value != VpnState.Status.CONNECTED) return false
            delay(15_000)
            // The status is checked again after the 15 s sleep, since it can change while waiting.
            if (VpnState.status.value != VpnState.Status.CONNECTED) return false
            // 세션을 잃었으면 터널을 내리고 IDLE로
            if (Api.sessionLost.value != null) {
                VpnState.session = 0L
                stopAll()
                VpnState.set(VpnState.Status.IDLE)
                return false
            }
            if (!MainActivity.foreground) {
                // 백그라운드에선 HTTP 확인 대신 트래픽 카운터가 멈춰 있는지 본다
                val rx = Usage.counters(VpnState.sessionProto == "ikev2").first
                stuck = if (rx == prevRx) stuck + 1 else 0
                prevRx = rx
                // This fires at 4, 8, 12… unchanged ticks, so blocked info is asked about every 60
                // s while the counter stays still, not on every tick.
                if (stuck >= 4 && stuck % 4 == 0) {   // ~60초마다 (15초 틱 × 4)
                    val bi = withContext(Dispatchers.IO) { Api.blockedInfo(token) }
                    if (bi != null && bi.first == "too_many") {
                        val reason = bi.second.ifEmpty { "동시접속 초과" }
                        endSession(reason)
                        stopAll()
                        VpnState.fail(reason)
                        VpnState.tooMany.value = true
                        Notices.notifyText(ctx, L.t("연결 실패"), reason)
                        return false
                    }
                }
                fails = 0
            } else {
                val done = CompletableDeferred<Boolean>()
                Thread { done.complete(probe()) }.start()
                // A timeout gives null, which counts as a failure. The probe thread keeps running
                // past the 6 s wait.
                fails = if (withTimeoutOrNull(6_000) { done.await() } == true) 0 else fails + 1
                stuck = 0
            }

            ticks++
            if (ticks % 8 == 0) bg { reportUsage("alive", "") }   // 15초 × 8 = 2분 주기
            if (ticks % 2 == 0) bg {   // 30초 주기 — 서버가 이 접속을 끊었는지 확인
                // The window is seconds since connecting plus 5. For example, 120 s connected
                // sends 125.
                val ageSec = (System.currentTimeMillis() - VpnState.connectedAt) / 1000 + 5
                Api.kickedWhy(token,
                    "${VpnState.sessionServer}-${Profiles.sessionProto(VpnState.sessionProto)}",
                    ageSec)?.let {
                    // These fields are written from a background thread; the watch loop acts on
                    // them at the next tick.
                    kickedBy = it.first; kickedTooMany = it.second   // 처리는 감시 루프가 한다
                    kickedByOther = true
                }
            }
            if (kickedByOther) {
                kickedByOther = false
                endSession("다른 기기에서 끊음")
                VpnState.session = 0L
                stopAll()
                VpnState.fail(kickedBy.ifEmpty { L.t("다른 기기에서 이 접속을 끊었습니다") })
                if (kickedTooMany) VpnState.tooMany.value = true
                kickedBy = ""
                kickedTooMany = false
                return false
            }

            // 인터넷 확인 3회(45초) 연속 실패 — 끊긴 이유를 서버에 묻는다
            if (fails == 3) {
                val k = withContext(Dispatchers.IO) { Api.kickedWhy(
                    token, "${VpnState.sessionServer}-${Profiles.sessionProto(VpnState.sessionProto)}",
                    (System.currentTimeMillis() - VpnState.connectedAt) / 1000 + 5) }
                if (k != null) {
                    endSession("다른 기기에서 끊음")
                    stopAll()
                    VpnState.fail(k.first)
                    if (k.second) VpnState.tooMany.value = true
                    return false
                }
                // 끊긴 이유가 없으면 막힌 이유를 묻는다
                val b = withContext(Dispatchers.IO) { Api.blockedInfo(token) }
                // An empty message counts as no reason, and the tunnel is kept.
                val blockMsg = b?.second?.takeIf { it.isNotEmpty() }
                val blockReason = b?.first
                if (blockReason != null && blockReason.isNotEmpty() && blockMsg != null) {
                    if (blockReason == "too_many") VpnState.tooMany.value = true
                    endSession(blockMsg)
                    stopAll()
                    VpnState.fail(blockMsg)
                    return false
                }
                Log.i(TAG, "인터넷 확인 45초 실패 — 막힌 이유 없음, 터널 유지하고 기다림")
            }

            val nudgeSec = UiCfg.int("timers", "reconnect_s", 90)
            // The threshold is at least 2 failed checks. With the default 90 s it is 90 / 15 = 6
            // checks, about 90 s; a value of 20 gives 1, which is raised to 2. Only the foreground
            // branch counts failures, because the background branch resets them every tick.
            if (fails >= maxOf(2, nudgeSec / 15)) {
                val nowMs = System.currentTimeMillis()
                // 10분 창 밖으로 밀려난 자동 재접속 기록 제거
                while (autoRe.isNotEmpty() && nowMs - autoRe.first() > 10 * 60_000)
                    autoRe.removeFirst()
                if (autoRe.size < 3) {
                    // 10분 안에 3회까지는 조용히 자동 재접속
                    autoRe.addLast(nowMs)
                    Log.i(TAG, "인터넷 확인 90초 실패 → 자동 다시 연결 (${autoRe.size}/3)")
                    endSession("연결 확인 실패 → 자동 다시 연결")
                    stopAll()
                    return true
                }
                val nudge = L.t("연결이 끊겼습니다. 다시 연결해 주세요")
                endSession("연결 끊김")
                stopAll()
                VpnState.fail(nudge)
                return false
            }
        }
    }

    // 끊김 보고 — 세션이 있으면 사용량과 함께 보내고, 없으면 연결된 상태였을 때만
    // 서버·방식으로 보낸다.
    fun endSession(reason: String) {
        val sid = VpnState.session
        // With no session id, a disconnect is sent only if the state was CONNECTED. A failed try
        // that never connected sends nothing.
        if (sid == 0L) {
            val srv = VpnState.sessionServer
            val prt = VpnState.sessionProto
            if (srv.isNotEmpty() && VpnState.status.value == VpnState.Status.CONNECTED) {
                bg { Api.report(token, "disconnect", srv, prt, reason) }
            }
            return
        }
        Thread { reportUsage("disconnect", reason) }.start()
    }

    // 사용량(바이트)을 하트비트/끊기에 붙여서 보냄
    private fun reportUsage(event: String, reason: String) {
        val sid = VpnState.session
        if (sid == 0L) return
        val cur = Usage.counters(VpnState.sessionProto == "ikev2")
        val rx = cur.first; val tx = cur.second
        val base = VpnState.baseline
        val baseRx = base.first; val baseTx = base.second
        if (event == "alive") {
            // 서버가 이 세션을 끊었다고 답하면 감시 루프에 알린다
            if (Api.alive(token, VpnState.sessionServer, VpnState.sessionProto, sid,
                          (rx - baseRx).coerceAtLeast(0), (tx - baseTx).coerceAtLeast(0))) {
                kickedByOther = true
            }
        } else {
            Api.report(token, event, VpnState.sessionServer, VpnState.sessionProto,
                       reason, sid, (rx - baseRx).coerceAtLeast(0), (tx - baseTx).coerceAtLeast(0))
            // Zeroing the id makes later alive reports for this session return early.
            if (event == "disconnect") VpnState.session = 0L   // 끊김 처리 완료
        }
    }

    @Volatile private var tunnelSeen = false   // 이번 시도 중 터널이 잡힌 적 있었나
    @Volatile private var kickedByOther = false   // 서버가 이 접속을 끊었다고 알림
    @Volatile private var kickedBy = ""           // 끊긴 이유 — 있으면 fail 메시지로 사용
    @Volatile private var kickedTooMany = false        // too_many 사유인가

    private suspend fun waitOnline(limit: Long) =
        withTimeoutOrNull(limit) {
            delay(1500)                       // 터널이 선 직후 안정화 대기
            while (true) {
                // A FAILED status ends the wait at once instead of probing until the limit.
                if (VpnState.status.value == VpnState.Status.FAILED) return@withTimeoutOrNull false
                val done = CompletableDeferred<Boolean>()
                Thread { done.complete(probe()) }.start()
                if (withTimeoutOrNull(4_000) { done.await() } == true) break
                // 확인에 실패한 동안 터널이 잡힌 적 있었나
                if (VpnState.status.value == VpnState.Status.CONNECTED_ENGINE || lastProbe.contains("vpn true")) tunnelSeen = true
                if (VpnState.sessionProtoTrying == "ikev2") Log.i(TAG, "ike ${Ikev2.stateText(ctx)} probe $lastProbe")
                delay(1500)
            }
            true
        } ?: false

    private fun useNote(proto: String) =
        // 분할 터널/중국 규칙 설정 메모 (ikev2는 없음)
        if (proto == "ikev2") "" else listOf(
            if (Split.mode(ctx) != "off" && Split.apps(ctx).isNotEmpty()) "sp=${Split.mode(ctx)}" else "",
            if (Split.cnOn(ctx)) "cn=1" else "",
        ).filter { it.isNotEmpty() }.joinToString(" ")

    // 확인 URL 중 하나라도 통과하면 온라인
    private fun probe() = UiCfg.urls("net_check", listOf("https://www.gstatic.com/generate_204"))
        .any { probeOne(it) }

    private fun probeOne(url: String): Boolean {
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 3000; c.readTimeout = 3000
            val code = c.responseCode; c.disconnect()
            // 204를 받아도 VPN이 떠 있지 않으면 통과로 보지 않는다
            val vpn = isVpnActive()
            lastProbe = "http $code vpn $vpn"
            // A 204 reached over the plain network does not count. A VPN transport must also be
            // present.
            code == 204 && vpn
        } catch (e: Exception) { lastProbe = "${e} ${if (isVpnActive()) "vpn true" else "vpn false"}"; false }
    }

    // VPN 전송 방식의 네트워크가 하나라도 있는지
    private fun isVpnActive(): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        return cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    companion object {
        const val TAG = "NuriVPN"
        const val TOTAL_MS = 40000L   // 연결 1회 총 예산
        const val STEP_MS = 10000L    // 방식 하나를 기다리는 기본 시간
    }

    fun stopAll() {
        ctx.startService(Intent(ctx, BoxService::class.java).setAction(BoxService.ACTION_STOP))
        Ikev2.stop(ctx)
    }
}
