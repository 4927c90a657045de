/*
 * Stores a per-protocol deadline of now plus MS in the nuri preferences; until it passes, the
 * protocol counts as penalized and order moves it last.
 */
package kr.alnotra.vpn

import android.content.Context

object Penalty {
    /**
     * With the default of 30 minutes this is 1,800,000 ms.
     */
    val MS get() = UiCfg.int("timers", "penalty_min", 30) * 60_000L   // 읽을 때마다 UiCfg 값으로 계산
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE)

    fun active(ctx: Context, proto: String): Boolean =
        prefs(ctx).getLong("penalty_$proto", 0L) > System.currentTimeMillis()

    fun add(ctx: Context, proto: String) {
        prefs(ctx).edit().putLong("penalty_$proto", System.currentTimeMillis() + MS).apply()
    }

    fun order(ctx: Context, list: List<String>): List<String> {
        if (!UiCfg.on("penalty")) return list  // 패널티 기능 OFF 시 원래 순서
        // partition keeps the input order within each group.
        val (penalized, others) = list.partition { active(ctx, it) }
        return others + penalized
    }
}
