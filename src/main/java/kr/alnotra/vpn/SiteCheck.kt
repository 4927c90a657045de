package kr.alnotra.vpn

import android.content.Context
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject

// 사이트 접속 진단. 주요 사이트 HTTPS 응답으로 경로 차단을 감지하고 결과를 보고한다.
//   두 라운드 모두 실패하고 일부만 막혔으면 현재 서버를 페널티에 올린다.
object SiteCheck {
    /**
     * Times are in ms. Zero means never, so the first run passes both the cooldown and the hourly
     * diag limit.
     */
    private var lastRun = 0L
    private var lastDiag = 0L

    // 진단용 주요 사이트. UiCfg 목록을 쓰고, 없으면 DEF_SITES(번들 기본값).
    private val DEF_SITES = listOf("g" to "https://www.google.com/generate_204", "y" to "https://www.youtube.com/generate_204", "i" to "https://www.instagram.com/", "c" to "https://chatgpt.com/")
    private val SITES: List<Pair<String, String>>
        get() = UiCfg.sites(DEF_SITES)

    // 결과: "ok<ms>" 또는 실패 종류(dns/tmo/tls/net).
    private fun probeSite(url: String): String {
        val t = System.currentTimeMillis()
        return try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 8000
                readTimeout = 8000
                // Redirects are not followed, so any HTTP status, 3xx included, counts as
                // reachable; only exceptions count as failures.
                instanceFollowRedirects = false
            }.run { try { responseCode } finally { disconnect() } }
            "ok${System.currentTimeMillis() - t}"
        } catch (e: UnknownHostException) {
            "dns"
        } catch (e: SocketTimeoutException) {
            "tmo"
        }
        catch (e: SSLException) {
            "tls"
        } catch (e: Exception) {
            "net"
        }
    }

    // 한 라운드: 모든 사이트를 병렬 프로브. → ("g:ok420 ...", 전부 ok 여부).
    private fun probeRound(): Pair<String, Boolean> {
        val res = arrayOfNulls<String>(SITES.size)
        val ts = SITES.mapIndexed { i, site -> Thread { res[i] = probeSite(site.second) }.apply { start() } }
        // A thread still running after its wait leaves null, which is reported as tmo.
        ts.forEach { it.join(10000) }                                          // 사이트당 최대 10초 대기
        val text = SITES.indices.joinToString(" ") { "${SITES[it].first}:${res[it] ?: "tmo"}" }
        // With an empty site list, all() is true and the round passes with empty text.
        return text to res.all { it?.startsWith("ok") == true }
    }

    private fun still(name: String) = VpnState.status.value == VpnState.Status.CONNECTED && VpnState.sessionServer == name

    fun autoOn(ctx: Context) = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE).getBoolean("auto_diag", true)

    // 블로킹 감지기. 연결 후 호출되며 진단이 끝날 때까지 호출 스레드를 붙잡는다.
    // 실패 시 30초 후 한 번 더 확인하고, 결과를 보고한다.
    fun run(ctx: Context, token: String, name: String, proto: String) {
        if (!autoOn(ctx) || !UiCfg.on("site_check")) return
        val now = System.currentTimeMillis()
        // lastRun is set before the sleeps, so a run that returns early still starts the cooldown.
        if (now - lastRun < 120_000L) return           // 2분 쿨다운
        lastRun = now
        Thread.sleep(5_000)                            // 세션 안정화 대기
        if (!still(name)) return
        val (m1, ok1) = probeRound()                         // 1라운드
        var mark = m1
        var ok = ok1
        if (!ok1) {
            Thread.sleep(30_000)                        // 30초 후 재확인
            if (!still(name)) return
            val (m2, ok2) = probeRound()                      // 2라운드
            mark = "$m1 r2 $m2"
            ok = ok2
            // 여전히 실패하고 일부만 막혔으면 자동/프로토콜 모드에서 이 서버에 페널티.
            if (!ok2 && (Api.mode == "auto" || Api.mode == "proto") && SrvPenalty.partial(m2) &&
                still(name)
            ) SrvPenalty.add(ctx, name)
        }
        // The report is skipped if the session changed, the app is in the background, or the run
        // took over 75s (about 5+10+30+10s normally).
        if (!still(name) || !MainActivity.foreground || System.currentTimeMillis() - now > 75_000) return
        Api.speed(token, JSONObject().put("event", "sites").put("server", name).put("proto", proto).put("result", mark))
        if (!ok && System.currentTimeMillis() - lastDiag > 3_600_000L) {
            lastDiag = System.currentTimeMillis()
            val reason = "사이트 확인 실패: $name $proto $mark"
            Api.diag(token, Diag.mask(reason), Diag.collect(ctx, reason))
        }
    }
}
