/*
 * Samples traffic counters once a second on a daemon thread while the VPN stays connected. It
 * tracks the peak down and up rates for the current interval and the average of busy download
 * seconds. It sends these through Api.speed every ten minutes and once more when the loop ends.
 * Each start() bumps gen, so an older thread sees its stale myGen on its next check and exits.
 * Server and proto are captured before the thread starts.
 */
package kr.alnotra.vpn

/**
 * 속도 샘플링. 연결 중이면 1초마다 down/up 카운터 증가분(bit/s)으로 구간
 * 최대·평균을 뽑아 10분마다, 그리고 종료 시 Api.speed()로 전송(구간이 30초 이상일 때만).
 * 평균은 바쁜 시점(≥100kbps)만.
 */
object Speed {
    // start()마다 generation++로 이전 스레드 종료.
    @Volatile
    private var gen = 0

    fun start(token: String) {
        gen++
        val myGen = gen
        val server = VpnState.sessionServer
        val proto = VpnState.sessionProto
        // Only the exact protocol string "ikev2" makes Usage.counters read its other counter
        // source.
        val ikev2 = proto == "ikev2"
        Thread {
            var (down0, up0) = Usage.counters(ikev2)
            var last = System.currentTimeMillis()
            var flushStart = last
            var dMax = 0L; var uMax = 0L; var dSum = 0L; var busySamples = 0
            fun flush() {
                val spanSec = (System.currentTimeMillis() - flushStart) / 1000
                // Intervals under 30 seconds are not sent, but the counters below still reset.
                // Rates go out divided by 1000: busy samples of 300,000 and 500,000 bit/s give a
                // down_avg of 400.
                if (spanSec >= 30) Api.speed(token,
                    org.json.JSONObject().put("event", "speed")
                        .put("server", server).put("proto", proto)
                        .put("down_max", dMax / 1000).put("down_avg", if (busySamples > 0) dSum / busySamples / 1000 else 0L)
                        .put("up_max", uMax / 1000).put("busy", busySamples)
                        .put("secs", spanSec))
                flushStart = System.currentTimeMillis()
                dMax = 0; uMax = 0; dSum = 0; busySamples = 0
            }
            // Leaving CONNECTED and a newer start() both end the loop, and both paths reach the
            // final flush.
            while (myGen == gen && VpnState.status.value == VpnState.Status.CONNECTED) {
                try { Thread.sleep(1000) } catch (e: InterruptedException) { break }
                val c = Usage.counters(ikev2)
                // A byte delta times 8 is bits over about one second. A counter that went
                // backwards gives 0, not a negative rate.
                val down = (c.first - down0).coerceAtLeast(0) * 8
                val up = (c.second - up0).coerceAtLeast(0) * 8
                // The baseline moves before the gap check, so a discarded sample does not leak
                // into the next one.
                down0 = c.first; up0 = c.second
                val now = System.currentTimeMillis()
                // 대기·백그라운드 갭(폰 잠금 등)은 diff가 쌓여 가짜 스파이크를 만든다 → 3s 넘긴 간격은 폐기
                if (now - last > 3000) { last = now; continue }
                last = now
                if (down > dMax) dMax = down
                if (up > uMax) uMax = up
                // Only seconds at or above 100,000 bit/s feed the average. The peaks consider
                // every kept sample.
                if (down >= 100_000) { dSum += down; busySamples++ }
                if (System.currentTimeMillis() - flushStart >= 10 * 60_000) flush()
            }
            flush()
        }.apply { isDaemon = true }.start()
    }
}
