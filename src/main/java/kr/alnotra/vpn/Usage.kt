package kr.alnotra.vpn

import android.net.TrafficStats

/** 사용량 집계와 표시용 문자열 형식. */
object Usage {
    @Volatile var boxTotals: Pair<Long, Long> = 0L to 0L   // IKEv2 외 연결의 누적 (수신, 송신) 바이트

    /** 누적 (수신, 송신) 바이트. IKEv2는 TrafficStats 전체값을 ½로 보정해 사용,
     *  그 외는 boxTotals. */
    fun counters(ikev2: Boolean): Pair<Long, Long> = if (ikev2)
        (TrafficStats.getTotalRxBytes() / 2 to TrafficStats.getTotalTxBytes() / 2)
    else boxTotals

    /**
     * 1048575 bytes is 1023.999KB, which %.0f rounds up to "1024KB" instead of switching to MB.
     */
    fun bytes(n: Long): String = when {          // 누적량(다운↓/업↑) — 1024 단위
        n >= 1024L * 1024 * 1024 -> "%.2fGB".format(n / 1073741824.0)
        n >= 1024L * 1024 -> "%.1fMB".format(n / 1048576.0)
        n >= 1024L -> "%.0fKB".format(n / 1024.0)
        else -> "${n}B"
    }
    fun speed(bps: Long): String = when {        // 실시간 속도(다운↓/업↑) — 통신망은 1000 단위
        bps >= 1000L * 1000 -> "%.1f Mbps".format(bps / 1e6)
        bps >= 1000L -> "%.0f Kbps".format(bps / 1e3)
        else -> "$bps bps"
    }
    /**
     * Hours do not wrap at 24, so 90061 seconds gives "25:01:01".
     */
    fun clock(sec: Long): String = "%02d:%02d:%02d".format(sec / 3600, (sec / 60) % 60, sec % 60)
}
